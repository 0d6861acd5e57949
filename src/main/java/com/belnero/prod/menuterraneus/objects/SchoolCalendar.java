/*
 * Pairs one Son with a Vector of SchoolMenu rows. The list is set only by the constructor, and the
 * getter returns that same Vector, so edits made through it stay in this object.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

public class SchoolCalendar implements Serializable{
	
	private static final long serialVersionUID = 499143158996584485L;
	private Son son;
	private Vector<SchoolMenu> school_menu;
	
	
	public SchoolCalendar(Son son, Vector<SchoolMenu> school_menu)
	{
		super();
		this.son = son;
		this.school_menu = school_menu;
	}


	public Son getSon() {
		return son;
	}


	public void setSon(Son son) {
		this.son = son;
	}


	public Vector<SchoolMenu> getSchool_menu() {
		return school_menu;
	}	
}
