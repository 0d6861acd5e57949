/*
 * Groups the texts and action-button lists for three kinds of menu message (empty, school and
 * familiar), plus an adminview string, into one serializable value. The only constructor builds it
 * in one step. After that, each field can be read or replaced through its getter and setter, with
 * no checks.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

public class MenuMessages implements Serializable{

	private static final long serialVersionUID = 8458840687285725134L;
	
	private String empty_menu_title;
	/**
	 * The Vector is held by reference, and the getter returns this same list. Adding or removing
	 * buttons through it therefore changes this object. For serialization to succeed, every
	 * ActionButton in the list must itself be serializable.
	 */
	private Vector<ActionButton> empty_menu_actions;
	private String familiar_menu_title;
	private String school_menu_message;
	private Vector<ActionButton> school_menu_actions;
	private String familiar_menu_message;
	private Vector<ActionButton> familiar_menu_actions;
	private String adminview;
	
	/**
	 * Takes all eight values. There is no no-arg constructor, so code that needs a blank instance
	 * must pass nulls explicitly. The parameter order mixes titles, messages and action lists
	 * rather than grouping them by message kind.
	 */
	public MenuMessages(String empty_menu_title, Vector<ActionButton> empty_menu_actions, String familiar_menu_title,
			String school_menu_message, Vector<ActionButton> school_menu_actions, String familiar_menu_message,
			Vector<ActionButton> familiar_menu_actions, String adminview) {
		super();
		this.empty_menu_title = empty_menu_title;
		this.empty_menu_actions = empty_menu_actions;
		this.familiar_menu_title = familiar_menu_title;
		this.school_menu_message = school_menu_message;
		this.school_menu_actions = school_menu_actions;
		this.familiar_menu_message = familiar_menu_message;
		this.familiar_menu_actions = familiar_menu_actions;
		this.adminview = adminview;
	}
	public String getEmpty_menu_title() {
		return empty_menu_title;
	}
	public void setEmpty_menu_title(String empty_menu_title) {
		this.empty_menu_title = empty_menu_title;
	}
	public Vector<ActionButton> getEmpty_menu_actions() {
		return empty_menu_actions;
	}
	public void setEmpty_menu_actions(Vector<ActionButton> empty_menu_actions) {
		this.empty_menu_actions = empty_menu_actions;
	}
	public String getFamiliar_menu_title() {
		return familiar_menu_title;
	}
	public void setFamiliar_menu_title(String familiar_menu_title) {
		this.familiar_menu_title = familiar_menu_title;
	}
	public String getSchool_menu_message() {
		return school_menu_message;
	}
	public void setSchool_menu_message(String school_menu_message) {
		this.school_menu_message = school_menu_message;
	}
	public Vector<ActionButton> getSchool_menu_actions() {
		return school_menu_actions;
	}
	public void setSchool_menu_actions(Vector<ActionButton> school_menu_actions) {
		this.school_menu_actions = school_menu_actions;
	}
	public String getFamiliar_menu_message() {
		return familiar_menu_message;
	}
	public void setFamiliar_menu_message(String familiar_menu_message) {
		this.familiar_menu_message = familiar_menu_message;
	}
	public Vector<ActionButton> getFamiliar_menu_actions() {
		return familiar_menu_actions;
	}
	public void setFamiliar_menu_actions(Vector<ActionButton> familiar_menu_actions) {
		this.familiar_menu_actions = familiar_menu_actions;
	}
	public String getAdminview() {
		return adminview;
	}
	public void setAdminview(String adminview) {
		this.adminview = adminview;
	}	

}
