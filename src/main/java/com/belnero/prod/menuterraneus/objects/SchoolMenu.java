/*
 * Holds one school menu row entirely as strings. The row has id, school_id and cday, three dishes
 * each with three extra category values (cat2 to cat4), the markers isholiday, fully_filled and
 * validated, and user_id and school_level. The only constructor takes all twenty values in field
 * order, and the getters and setters pass them through without conversion or checks. Unlike in
 * Lunch, the flags here are Strings, so their meaning depends on the text the caller writes.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class SchoolMenu implements Serializable{

	private static final long serialVersionUID = 5496832602851291186L;
	private String id; //idschool_menu_item
	private String school_id;
	private String cday;//fecha en el menu
	/**
	 * Dish slots 1 to 3 each hold a dish string plus cat2, cat3 and cat4. There is no plain cat
	 * field per dish, as there is in Lunch.
	 */
	private String dish_1;
	private String dish_2;
	private String dish_3;
	private String dish_1_cat2;
	private String dish_1_cat3;
	private String dish_1_cat4;
	private String dish_2_cat2;
	private String dish_2_cat3;
	private String dish_2_cat4;
	private String dish_3_cat2;
	private String dish_3_cat3;
	private String dish_3_cat4;
	/**
	 * These three markers are stored as text, not boolean. Reading one as a flag needs an explicit
	 * string comparison, and a marker is null if the caller passed null.
	 */
	private String isholiday;
	private String fully_filled;
	private String validated;
	private String user_id;
	private String school_level;

	/**
	 * Every parameter is a String in the same order as the fields, so the compiler cannot catch
	 * two swapped arguments. Call sites must keep this exact order, which differs from the order
	 * used by the Lunch constructor.
	 */
	public SchoolMenu(String id, String school_id, String cday, String dish_1,
			String dish_2, String dish_3, String dish_1_cat2, String dish_1_cat3,
			String dish_1_cat4, String dish_2_cat2, String dish_2_cat3,
			String dish_2_cat4, String dish_3_cat2, String dish_3_cat3,
			String dish_3_cat4, String isholiday, String fully_filled,
			String validated, String user_id, String school_level) {
		super();
		this.id = id;
		this.school_id = school_id;
		this.cday = cday;
		this.dish_1 = dish_1;
		this.dish_2 = dish_2;
		this.dish_3 = dish_3;
		this.dish_1_cat2 = dish_1_cat2;
		this.dish_1_cat3 = dish_1_cat3;
		this.dish_1_cat4 = dish_1_cat4;
		this.dish_2_cat2 = dish_2_cat2;
		this.dish_2_cat3 = dish_2_cat3;
		this.dish_2_cat4 = dish_2_cat4;
		this.dish_3_cat2 = dish_3_cat2;
		this.dish_3_cat3 = dish_3_cat3;
		this.dish_3_cat4 = dish_3_cat4;
		this.isholiday = isholiday;
		this.fully_filled = fully_filled;
		this.validated = validated;
		this.user_id = user_id;
		this.school_level = school_level;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSchool_id() {
		return school_id;
	}
	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}
	public String getCday() {
		return cday;
	}
	public void setCday(String cday) {
		this.cday = cday;
	}
	public String getDish_1() {
		return dish_1;
	}
	public void setDish_1(String dish_1) {
		this.dish_1 = dish_1;
	}
	public String getDish_2() {
		return dish_2;
	}
	public void setDish_2(String dish_2) {
		this.dish_2 = dish_2;
	}
	public String getDish_3() {
		return dish_3;
	}
	public void setDish_3(String dish_3) {
		this.dish_3 = dish_3;
	}
	public String getDish_1_cat2() {
		return dish_1_cat2;
	}
	public void setDish_1_cat2(String dish_1_cat2) {
		this.dish_1_cat2 = dish_1_cat2;
	}
	public String getDish_1_cat3() {
		return dish_1_cat3;
	}
	public void setDish_1_cat3(String dish_1_cat3) {
		this.dish_1_cat3 = dish_1_cat3;
	}
	public String getDish_1_cat4() {
		return dish_1_cat4;
	}
	public void setDish_1_cat4(String dish_1_cat4) {
		this.dish_1_cat4 = dish_1_cat4;
	}
	public String getDish_2_cat2() {
		return dish_2_cat2;
	}
	public void setDish_2_cat2(String dish_2_cat2) {
		this.dish_2_cat2 = dish_2_cat2;
	}
	public String getDish_2_cat3() {
		return dish_2_cat3;
	}
	public void setDish_2_cat3(String dish_2_cat3) {
		this.dish_2_cat3 = dish_2_cat3;
	}
	public String getDish_2_cat4() {
		return dish_2_cat4;
	}
	public void setDish_2_cat4(String dish_2_cat4) {
		this.dish_2_cat4 = dish_2_cat4;
	}
	public String getDish_3_cat2() {
		return dish_3_cat2;
	}
	public void setDish_3_cat2(String dish_3_cat2) {
		this.dish_3_cat2 = dish_3_cat2;
	}
	public String getDish_3_cat3() {
		return dish_3_cat3;
	}
	public void setDish_3_cat3(String dish_3_cat3) {
		this.dish_3_cat3 = dish_3_cat3;
	}
	public String getDish_3_cat4() {
		return dish_3_cat4;
	}
	public void setDish_3_cat4(String dish_3_cat4) {
		this.dish_3_cat4 = dish_3_cat4;
	}
	/**
	 * Returns the stored text exactly as set. No parsing into a boolean happens here.
	 */
	public String getIsholiday() {
		return isholiday;
	}
	public void setIsholiday(String isholiday) {
		this.isholiday = isholiday;
	}
	public String getFully_filled() {
		return fully_filled;
	}
	public void setFully_filled(String fully_filled) {
		this.fully_filled = fully_filled;
	}
	public String getValidated() {
		return validated;
	}
	public void setValidated(String validated) {
		this.validated = validated;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getSchool_level() {
		return school_level;
	}
	public void setSchool_level(String school_level) {
		this.school_level = school_level;
	}
}
