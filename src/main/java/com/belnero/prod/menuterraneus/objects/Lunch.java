/*
 * Holds one lunch entry as a flat, serializable record. It has three dish slots, numbered 1 to 3,
 * and each slot has an id, a name, an image URL string and four category strings (cat, cat2, cat3,
 * cat4). It also holds the flags lunch_out, isHoliday and is_school_menu and the strings
 * school_id, son_id and lunch_pu. Values come in through the full constructor or the setters and
 * go out through the getters. No method checks or derives anything, so whatever the caller stores,
 * including null, is returned unchanged.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class Lunch implements Serializable{

	/**
	 * The fixed UID keeps Java serialization matching as the class changes. Adding or removing
	 * fields still lets old streams load, and missing fields take default values. Changing a
	 * field's type makes old streams unreadable.
	 */
	private static final long serialVersionUID = 748806925832485574L;
	/**
	 * The slot fields repeat in groups of three, one per dish slot. A slot that is never set stays
	 * null.
	 */
	private String lunch1_id;
	private String lunch2_id;
	private String lunch3_id;
	private String lunch1_name;
	private String lunch2_name;
	private String lunch3_name;
	private String lunch1_urlimg;
	private String lunch2_urlimg;
	private String lunch3_urlimg;
	private String lunch1_cat;
	private String lunch2_cat;
	private String lunch3_cat;
	private String lunch1_cat2;
	private String lunch2_cat2;
	private String lunch3_cat2;
	private String lunch1_cat3;
	private String lunch2_cat3;
	private String lunch3_cat3;
	private String lunch1_cat4;
	private String lunch2_cat4;
	private String lunch3_cat4;
	private String lunch_pu;
	/**
	 * These primitive flags default to false with the no-arg constructor, while the String fields
	 * default to null.
	 */
	private boolean lunch_out;
	private boolean isHoliday;
	private boolean is_school_menu;
	private String school_id;
	private String son_id;

	/**
	 * Leaves every field at its default, so values must come through the setters afterwards.
	 */
	public Lunch(){}

	/**
	 * The parameter order differs from the field order. After the four category groups come
	 * school_id, lunch_out and isHoliday, then the three image URLs, then son_id, is_school_menu
	 * and lunch_pu. Most parameters are String, so swapping two of them still compiles and
	 * silently stores values in the wrong fields. Callers must follow this exact order.
	 */
	public Lunch(String lunch1_id, String lunch2_id, String lunch3_id, String lunch1_name, String lunch2_name, String lunch3_name,
			String lunch1_cat, String lunch2_cat, String lunch3_cat, String lunch1_cat2, String lunch2_cat2, String lunch3_cat2,
			String lunch1_cat3, String lunch2_cat3, String lunch3_cat3, String lunch1_cat4, String lunch2_cat4, String lunch3_cat4, 
			String school_id, boolean lunch_out, boolean isHoliday, String lunch1_urlimg, String lunch2_urlimg, String lunch3_urlimg, 
			String son_id, boolean is_school_menu, String lunch_pu) {
		this.lunch1_id = lunch1_id;
		this.lunch2_id = lunch2_id;
		this.lunch3_id = lunch3_id;
		this.lunch1_name = lunch1_name;
		this.lunch2_name = lunch2_name;
		this.lunch3_name = lunch3_name;
		this.lunch1_urlimg = lunch1_urlimg;
		this.lunch2_urlimg = lunch2_urlimg;
		this.lunch3_urlimg = lunch3_urlimg;
		this.lunch1_cat = lunch1_cat;
		this.lunch2_cat = lunch2_cat;
		this.lunch3_cat = lunch3_cat;
		this.lunch1_cat2 = lunch1_cat2;
		this.lunch2_cat2 = lunch2_cat2;
		this.lunch3_cat2 = lunch3_cat2;
		this.lunch1_cat3 = lunch1_cat3;
		this.lunch2_cat3 = lunch2_cat3;
		this.lunch3_cat3 = lunch3_cat3;
		this.lunch1_cat4 = lunch1_cat4;
		this.lunch2_cat4 = lunch2_cat4;
		this.lunch3_cat4 = lunch3_cat4;
		this.lunch_pu = lunch_pu;
		this.lunch_out = lunch_out;
		this.isHoliday = isHoliday;
		this.is_school_menu = is_school_menu;
		this.school_id = school_id;
		this.son_id = son_id;
	}

	public String getLunch1_id() {
		return lunch1_id;
	}

	public void setLunch1_id(String lunch1_id) {
		this.lunch1_id = lunch1_id;
	}

	public String getLunch2_id() {
		return lunch2_id;
	}

	public void setLunch2_id(String lunch2_id) {
		this.lunch2_id = lunch2_id;
	}

	public String getLunch3_id() {
		return lunch3_id;
	}

	public void setLunch3_id(String lunch3_id) {
		this.lunch3_id = lunch3_id;
	}

	public String getLunch1_name() {
		return lunch1_name;
	}

	public void setLunch1_name(String lunch1_name) {
		this.lunch1_name = lunch1_name;
	}

	public String getLunch2_name() {
		return lunch2_name;
	}

	public void setLunch2_name(String lunch2_name) {
		this.lunch2_name = lunch2_name;
	}

	public String getLunch3_name() {
		return lunch3_name;
	}

	public void setLunch3_name(String lunch3_name) {
		this.lunch3_name = lunch3_name;
	}

	/**
	 * The cat2 to cat4 accessors appear here, and the plain cat accessors appear further down. All
	 * of them follow the same per-slot pattern of one getter and one setter.
	 */
	public String getLunch1_cat2() {
		return lunch1_cat2;
	}

	public void setLunch1_cat2(String lunch1_cat2) {
		this.lunch1_cat2 = lunch1_cat2;
	}

	public String getLunch2_cat2() {
		return lunch2_cat2;
	}

	public void setLunch2_cat2(String lunch2_cat2) {
		this.lunch2_cat2 = lunch2_cat2;
	}

	public String getLunch3_cat2() {
		return lunch3_cat2;
	}

	public void setLunch3_cat2(String lunch3_cat2) {
		this.lunch3_cat2 = lunch3_cat2;
	}

	public String getLunch1_cat3() {
		return lunch1_cat3;
	}

	public void setLunch1_cat3(String lunch1_cat3) {
		this.lunch1_cat3 = lunch1_cat3;
	}

	public String getLunch2_cat3() {
		return lunch2_cat3;
	}

	public void setLunch2_cat3(String lunch2_cat3) {
		this.lunch2_cat3 = lunch2_cat3;
	}

	public String getLunch3_cat3() {
		return lunch3_cat3;
	}

	public void setLunch3_cat3(String lunch3_cat3) {
		this.lunch3_cat3 = lunch3_cat3;
	}

	public String getLunch1_cat4() {
		return lunch1_cat4;
	}

	public void setLunch1_cat4(String lunch1_cat4) {
		this.lunch1_cat4 = lunch1_cat4;
	}

	public String getLunch2_cat4() {
		return lunch2_cat4;
	}

	public void setLunch2_cat4(String lunch2_cat4) {
		this.lunch2_cat4 = lunch2_cat4;
	}

	public String getLunch3_cat4() {
		return lunch3_cat4;
	}

	public void setLunch3_cat4(String lunch3_cat4) {
		this.lunch3_cat4 = lunch3_cat4;
	}

	public boolean isLunch_out() {
		return lunch_out;
	}

	public void setLunch_out(boolean lunch_out) {
		this.lunch_out = lunch_out;
	}

	/**
	 * Under JavaBeans naming this getter and setter pair exposes a property named holiday. The
	 * other boolean pairs keep the field name as the property, as in lunch_out and is_school_menu.
	 */
	public boolean isHoliday() {
		return isHoliday;
	}

	public void setHoliday(boolean isHoliday) {
		this.isHoliday = isHoliday;
	}

	public String getSchool_id() {
		return school_id;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}


	public String getLunch1_urlimg() {
		return lunch1_urlimg;
	}

	public void setLunch1_urlimg(String lunch1_urlimg) {
		this.lunch1_urlimg = lunch1_urlimg;
	}

	public String getLunch2_urlimg() {
		return lunch2_urlimg;
	}

	public void setLunch2_urlimg(String lunch2_urlimg) {
		this.lunch2_urlimg = lunch2_urlimg;
	}

	public String getLunch3_urlimg() {
		return lunch3_urlimg;
	}

	public void setLunch3_urlimg(String lunch3_urlimg) {
		this.lunch3_urlimg = lunch3_urlimg;
	}

	public String getLunch1_cat() {
		return lunch1_cat;
	}

	public void setLunch1_cat(String lunch1_cat) {
		this.lunch1_cat = lunch1_cat;
	}

	public String getLunch2_cat() {
		return lunch2_cat;
	}

	public void setLunch2_cat(String lunch2_cat) {
		this.lunch2_cat = lunch2_cat;
	}

	public String getLunch3_cat() {
		return lunch3_cat;
	}

	public void setLunch3_cat(String lunch3_cat) {
		this.lunch3_cat = lunch3_cat;
	}

	public String getSon_id() {
		return son_id;
	}

	public void setSon_id(String son_id) {
		this.son_id = son_id;
	}

	public boolean isIs_school_menu() {
		return is_school_menu;
	}

	public void setIs_school_menu(boolean is_school_menu) {
		this.is_school_menu = is_school_menu;
	}

	/**
	 * lunch_pu is only stored and returned. No method in this class reads or changes it.
	 */
	public String getLunch_pu() {
		return lunch_pu;
	}

	public void setLunch_pu(String lunch_pu) {
		this.lunch_pu = lunch_pu;
	}

}
