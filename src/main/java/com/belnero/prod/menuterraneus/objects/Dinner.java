/*
 * Carries up to three dinner dishes for one meal, each with its own id, name, image url and four
 * category strings, plus a shared school id, a pu string and three flags. It is a plain
 * serializable bean: state is filled either all at once by the long constructor or field by field
 * through setters after the empty constructor, and nothing checks or links the values. The three
 * dish slots are independent, so a slot that is never set stays null.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class Dinner  implements Serializable{
	
	/**
	 * With serialVersionUID fixed explicitly, adding or removing fields keeps previously
	 * serialized Dinner objects readable; changing this number makes them fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1509038896538203616L;
	/**
	 * Only dinner3_id has the explicit null initializer, but Java gives every uninitialised String
	 * field null anyway, so all three ids start out null.
	 */
	private String dinner1_id,dinner2_id,dinner3_id = null;
    private String dinner1_name, dinner2_name, dinner3_name;
    private String dinner1_urlimg, dinner2_urlimg, dinner3_urlimg;
    /**
     * cat through cat4 give each dish four separate category slots; no code here requires them to
     * be filled in order.
     */
    private String dinner1_cat,  dinner2_cat, dinner3_cat;
    private String dinner1_cat2,  dinner2_cat2, dinner3_cat2;
    private String dinner1_cat3,  dinner2_cat3, dinner3_cat3;
    private String dinner1_cat4,  dinner2_cat4, dinner3_cat4;
    private String dinner_pu;
    /**
     * These three booleans stay false when the empty constructor is used.
     */
    private boolean dinner_out;
    private boolean isHoliday;
    private boolean is_school_menu;
    
    private String school_id;
    
	
    /**
     * Leaves every String null and every flag false, so any field read before its setter runs
     * returns those defaults.
     */
    public Dinner() {
    	
    }
    
    /**
     * Parameters are grouped by kind rather than in field order: ids, names, the four category
     * groups, then school_id, dinner_out and isHoliday, then the three image urls, is_school_menu
     * and dinner_pu last. Because most of them are Strings, swapping two of them still compiles
     * and silently stores values in the wrong fields.
     */
    public Dinner(String dinner1_id, String dinner2_id, String dinner3_id, 
    		String dinner1_name, String dinner2_name, String dinner3_name,
    		String dinner1_cat, String dinner2_cat, String dinner3_cat, 
    		String dinner1_cat2, String dinner2_cat2, String dinner3_cat2, 
    		String dinner1_cat3, String dinner2_cat3, String dinner3_cat3, 
    		String dinner1_cat4, String dinner2_cat4, String dinner3_cat4, 
    		String school_id, boolean dinner_out, boolean isHoliday,
    		String dinner1_urlimg, String dinner2_urlimg, String dinner3_urlimg, boolean is_school_menu, String dinner_pu) {
    	this.dinner1_id = dinner1_id;
		this.dinner2_id = dinner2_id;
		this.dinner3_id = dinner3_id; 
	    this.dinner1_name = dinner1_name;
	    this.dinner2_name = dinner2_name;
	    this.dinner3_name = dinner3_name;
	    this.dinner1_urlimg = dinner1_urlimg;
	    this.dinner2_urlimg = dinner2_urlimg; 
	    this.dinner3_urlimg = dinner3_urlimg;
		this.dinner1_cat = dinner1_cat;
		this.dinner2_cat =  dinner2_cat; 
		this.dinner3_cat = dinner3_cat;
		this.dinner1_cat2 =  dinner1_cat2;
		this.dinner2_cat2 =  dinner2_cat2;
		this.dinner3_cat2 =  dinner3_cat2;
		this.dinner1_cat3 = dinner1_cat3;
		this.dinner2_cat3 = dinner2_cat3;
		this.dinner3_cat3 = dinner3_cat3;
		this.dinner1_cat4 = dinner1_cat4;
		this.dinner2_cat4 = dinner2_cat4;
		this.dinner3_cat4 = dinner3_cat4;
		this.dinner_pu = dinner_pu;
		this.dinner_out = dinner_out;
		this.isHoliday = isHoliday;
		this.is_school_menu = is_school_menu;
		this.school_id = school_id;
    }

	public String getDinner1_id() {
		return dinner1_id;
	}

	public void setDinner1_id(String dinner1_id) {
		this.dinner1_id = dinner1_id;
	}

	public String getDinner2_id() {
		return dinner2_id;
	}

	public void setDinner2_id(String dinner2_id) {
		this.dinner2_id = dinner2_id;
	}

	public String getDinner3_id() {
		return dinner3_id;
	}

	public void setDinner3_id(String dinner3_id) {
		this.dinner3_id = dinner3_id;
	}

	public String getDinner1_name() {
		return dinner1_name;
	}

	public void setDinner1_name(String dinner1_name) {
		this.dinner1_name = dinner1_name;
	}

	public String getDinner2_name() {
		return dinner2_name;
	}

	public void setDinner2_name(String dinner2_name) {
		this.dinner2_name = dinner2_name;
	}

	public String getDinner3_name() {
		return dinner3_name;
	}

	public void setDinner3_name(String dinner3_name) {
		this.dinner3_name = dinner3_name;
	}

	public String getDinner1_cat2() {
		return dinner1_cat2;
	}

	public void setDinner1_cat2(String dinner1_cat2) {
		this.dinner1_cat2 = dinner1_cat2;
	}

	public String getDinner2_cat2() {
		return dinner2_cat2;
	}

	public void setDinner2_cat2(String dinner2_cat2) {
		this.dinner2_cat2 = dinner2_cat2;
	}

	public String getDinner3_cat2() {
		return dinner3_cat2;
	}

	public void setDinner3_cat2(String dinner3_cat2) {
		this.dinner3_cat2 = dinner3_cat2;
	}

	public String getDinner1_cat3() {
		return dinner1_cat3;
	}

	public void setDinner1_cat3(String dinner1_cat3) {
		this.dinner1_cat3 = dinner1_cat3;
	}

	public String getDinner2_cat3() {
		return dinner2_cat3;
	}

	public void setDinner2_cat3(String dinner2_cat3) {
		this.dinner2_cat3 = dinner2_cat3;
	}

	public String getDinner3_cat3() {
		return dinner3_cat3;
	}

	public void setDinner3_cat3(String dinner3_cat3) {
		this.dinner3_cat3 = dinner3_cat3;
	}

	public String getDinner1_cat4() {
		return dinner1_cat4;
	}

	public void setDinner1_cat4(String dinner1_cat4) {
		this.dinner1_cat4 = dinner1_cat4;
	}

	public String getDinner2_cat4() {
		return dinner2_cat4;
	}

	public void setDinner2_cat4(String dinner2_cat4) {
		this.dinner2_cat4 = dinner2_cat4;
	}

	public String getDinner3_cat4() {
		return dinner3_cat4;
	}

	public void setDinner3_cat4(String dinner3_cat4) {
		this.dinner3_cat4 = dinner3_cat4;
	}

	public boolean isDinner_out() {
		return dinner_out;
	}

	public void setDinner_out(boolean dinner_out) {
		this.dinner_out = dinner_out;
	}

	/**
	 * The accessors are named isHoliday and setHoliday, so bean-style introspection sees a
	 * property called holiday rather than the field name isHoliday.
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

	public String getDinner1_urlimg() {
		return dinner1_urlimg;
	}

	public void setDinner1_urlimg(String dinner1_urlimg) {
		this.dinner1_urlimg = dinner1_urlimg;
	}

	public String getDinner2_urlimg() {
		return dinner2_urlimg;
	}

	public void setDinner2_urlimg(String dinner2_urlimg) {
		this.dinner2_urlimg = dinner2_urlimg;
	}

	public String getDinner3_urlimg() {
		return dinner3_urlimg;
	}

	public void setDinner3_urlimg(String dinner3_urlimg) {
		this.dinner3_urlimg = dinner3_urlimg;
	}

	public String getDinner1_cat() {
		return dinner1_cat;
	}

	public void setDinner1_cat(String dinner1_cat) {
		this.dinner1_cat = dinner1_cat;
	}

	public String getDinner2_cat() {
		return dinner2_cat;
	}

	public void setDinner2_cat(String dinner2_cat) {
		this.dinner2_cat = dinner2_cat;
	}

	public String getDinner3_cat() {
		return dinner3_cat;
	}

	public void setDinner3_cat(String dinner3_cat) {
		this.dinner3_cat = dinner3_cat;
	}

	/**
	 * The field name already starts with is_, so the getter reads isIs_school_menu; renaming
	 * either side changes the bean property name.
	 */
	public boolean isIs_school_menu() {
		return is_school_menu;
	}

	public void setIs_school_menu(boolean is_school_menu) {
		this.is_school_menu = is_school_menu;
	}

	/**
	 * dinner_pu is the last constructor parameter and is stored as given; nothing here interprets
	 * its content.
	 */
	public String getDinner_pu() {
		return dinner_pu;
	}

	public void setDinner_pu(String dinner_pu) {
		this.dinner_pu = dinner_pu;
	}
	
   
    
    

}
