/*
 * Holds a button's display name, a class tag and an action string as a serializable value; each
 * accessor reads or replaces one field with no checks, so null or empty values pass through
 * unchanged.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class ActionButton implements Serializable  {

	private static final long serialVersionUID = 4415899258890421953L;
	private String class_tag;
	private String name;
	private String action;
	
	/**
	 * Argument order is name, class tag, action, which differs from field order; all three are
	 * Strings, so a swapped call still compiles.
	 */
	public ActionButton(String name, String class_tag, String action) {
		this.name = name;
		this.class_tag = class_tag;
		this.action = action;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getClass_tag() {
		return class_tag;
	}
	public void setClass_tag(String class_tag) {
		this.class_tag = class_tag;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	
}
