/*
 * Carries the data for one upcoming meal. That data is five label strings (type, title, out_lbl,
 * empty, title_inside), a string-keyed map of NextMenu entries, a Vector of Action items, and the
 * dinner_pu and lunch_pu strings. The only constructor sets everything at once, and setters can
 * swap single fields later. Nothing is computed.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class NextMeal implements Serializable{ 

	private static final long serialVersionUID = 5045696191935928754L;
	private String type;
	private String title;
	private String out_lbl;
	private String empty;
	private String title_inside;
	/**
	 * The map is held by reference, and so is the actions list. Every NextMenu and Action inside
	 * must be serializable, or writing a NextMeal fails with NotSerializableException.
	 */
	private HashMap<String, NextMenu> menu;		
	private Vector<Action> actions;
	private String dinner_pu;
	private String lunch_pu;
	
	
	
	/**
	 * dinner_pu comes before lunch_pu in the parameter list, which is the reverse of the setter
	 * order below. Both are plain Strings, so mixing them up still compiles.
	 */
	public NextMeal(String type, String title, String out_lbl, String empty, String title_inside,  HashMap<String, NextMenu> menu,
			Vector<Action> actions, String dinner_pu, String lunch_pu) {
		super();
		this.type = type;
		this.title = title;
		this.out_lbl = out_lbl;
		this.empty = empty;
		this.title_inside = title_inside;
		this.menu = menu;
		this.actions = actions;
		this.dinner_pu = dinner_pu;
		this.lunch_pu = lunch_pu;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOut_lbl() {
		return out_lbl;
	}

	public void setOut_lbl(String out_lbl) {
		this.out_lbl = out_lbl;
	}

	public String getEmpty() {
		return empty;
	}

	public void setEmpty(String empty) {
		this.empty = empty;
	}

	public String getTitle_inside() {
		return title_inside;
	}

	public void setTitle_inside(String title_inside) {
		this.title_inside = title_inside;
	}

	public Vector<Action> getActions() {
		return actions;
	}

	public void setActions(Vector<Action> actions) {
		this.actions = actions;
	}

	public HashMap<String, NextMenu> getMenu() {
		return menu;
	}

	public void setMenu(HashMap<String, NextMenu> menu) {
		this.menu = menu;
	}
	
	
	public void setLunch_pu(String lunch_pu) {
		this.lunch_pu = lunch_pu;
	}

	public String getLunch_pu() {
		return lunch_pu;
	}

	public void setDinner_pu(String dinner_pu) {
		this.dinner_pu = dinner_pu;
	}

	public String getDinner_pu() {
		return dinner_pu;
	}
	
}
