/*
 * Bundles a vector of SchoolCalendar objects with three String-to-String maps so they travel
 * together as one serializable value, and HomeObject keeps one of these in its school_calendars
 * field. The constructor and setters keep the references they receive, and the getters return
 * those same objects, so changes made through a returned map or vector show up in this instance.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Inside this package the simple name Calendar means this class, not java.util.Calendar;
 * HomeObject relies on that, since it imports only java.util.Vector.
 */
public class Calendar implements Serializable {
	
	private static final long serialVersionUID = 9063679868957766366L;
	private Vector<SchoolCalendar> school_calendars;
	private HashMap<String,String> sons;
	private HashMap<String,String> sons_ids;
	private HashMap<String,String> schools_ids;
	
	
	public Calendar(Vector<SchoolCalendar> calendars, HashMap<String,String> sons, 
			HashMap<String,String> sons_ids, HashMap<String,String> schools_ids) {
		this.school_calendars = calendars;
		this.sons = sons;
		this.sons_ids = sons_ids;
		this.schools_ids = schools_ids;
	}

	public Vector<SchoolCalendar> getSchool_calendars() {
		return school_calendars;
	}

	public void setSchool_calendars(Vector<SchoolCalendar> school_calendars) {
		this.school_calendars = school_calendars;
	}

	public HashMap<String,String> getSons() {
		return sons;
	}

	public void setSons(HashMap<String,String> sons) {
		this.sons = sons;
	}

	public HashMap<String,String> getSons_ids() {
		return sons_ids;
	}

	public void setSons_ids(HashMap<String,String> sons_ids) {
		this.sons_ids = sons_ids;
	}

	public HashMap<String,String> getSchools_ids() {
		return schools_ids;
	}

	public void setSchools_ids(HashMap<String,String> schools_ids) {
		this.schools_ids = schools_ids;
	}
	
	
}
