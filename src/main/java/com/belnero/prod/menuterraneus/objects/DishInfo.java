/*
 * Pairs two vectors of strings, one for lunch and one for dinner, as a serializable value that
 * serves as the value type of all four DishesInfo maps; the vectors are held by reference, so
 * outside changes show here.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

public class DishInfo implements Serializable{
	
	private static final long serialVersionUID = -1882164250915119441L;
	private Vector<String> lunch;
	private Vector<String> dinner;

	public DishInfo(Vector<String> lunch,Vector<String> dinner) {
		this.lunch = lunch;
		this.dinner = dinner;
	}
	
	public Vector<String> getLunch() {
		return lunch;
	}
	public void setLunch(Vector<String> lunch) {
		this.lunch = lunch;
	}
	public Vector<String> getDinner() {
		return dinner;
	}
	public void setDinner(Vector<String> dinner) {
		this.dinner = dinner;
	}
	
	
	

}
