/*
 * Collects parsed menu data for one son_id and school_id pair. It holds a list of date strings,
 * three string-to-string maps (sons, sons_ids, schools), and maps of MenuItems, Lunch and Dinner
 * values keyed by string. Callers create it empty and fill it in one of two ways: fetch a
 * collection with its getter and add to it, or replace the whole collection with a setter.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class ParsedMenu implements Serializable{

	private static final long serialVersionUID = -7246638066424113494L;
	private String son_id, school_id;
	/**
	 * The collections start empty rather than null, so a fresh instance can be filled through its
	 * getters straight away. Passing null to a setter removes that guarantee for the field
	 * concerned.
	 */
	private Vector<String> dates = new Vector<String>();
	private HashMap<String, String> sons = new HashMap<String, String>();
	private HashMap<String, String> sons_ids = new HashMap<String, String>();
	private HashMap<String, String> schools = new HashMap<String, String>();
	/**
	 * menus, lunchs and dinners are separate maps. Storing a Lunch in lunchs does not place it in
	 * any MenuItems held in menus, so callers keep the two in step themselves.
	 */
	private HashMap<String, MenuItems> menus = new HashMap<String, MenuItems>();	
	private HashMap<String, Lunch> lunchs = new HashMap<String,Lunch>();
	private HashMap<String, Dinner> dinners = new HashMap<String, Dinner>();
	
	
	
	/**
	 * son_id and school_id stay null until their setters are called.
	 */
	public ParsedMenu()
	{	
	}
	public HashMap<String, String> getSons() {
		return sons;
	}
	public void setSons(HashMap<String, String> sons) {
		this.sons = sons;
	}
	public HashMap<String, String> getSchools() {
		return schools;
	}
	public void setSchools(HashMap<String, String> schools) {
		this.schools = schools;
	}
	public HashMap<String, String> getSons_ids() {
		return sons_ids;
	}
	public void setSons_ids(HashMap<String, String> sons_ids) {
		this.sons_ids = sons_ids;
	}
	public HashMap<String, MenuItems> getMenus() {
		return menus;
	}
	public void setMenus(HashMap<String, MenuItems> menus) {
		this.menus = menus;
	}
	public HashMap<String, Lunch> getLunchs() {
		return lunchs;
	}
	public void setLunchs(HashMap<String, Lunch> lunchs) {
		this.lunchs = lunchs;
	}
	public HashMap<String, Dinner> getDinners() {
		return dinners;
	}
	public void setDinners(HashMap<String, Dinner> dinners) {
		this.dinners = dinners;
	}
	public String getSon_id() {
		return son_id;
	}
	public void setSon_id(String son_id) {
		this.son_id = son_id;
	}
	public String getSchool_id() {
		return school_id;
	}
	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}
	public Vector<String> getDates() {
		return dates;
	}
	public void setDates(Vector<String> dates) {
		this.dates = dates;
	}




}
