/*
 * Pairs a dinner map and a lunch map, both keyed by string, and offers a single lookup into each
 * by the key passed as date.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.HashMap;

public class MenuItems implements Serializable{

	private static final long serialVersionUID = -5496070741099260098L;
	private HashMap<String, Dinner> dinners;
	private HashMap<String, Lunch> lunchs;

	public MenuItems() {}
	public MenuItems(HashMap<String, Dinner> dinners, HashMap<String, Lunch> lunchs) {
		super();
		this.dinners = dinners;
		this.lunchs = lunchs;
	}
	public HashMap<String, Dinner> getDinners() {
		return dinners;
	}
	public void setDinners(HashMap<String, Dinner> dinners) {
		this.dinners = dinners;
	}
	public HashMap<String, Lunch> getLunchs() {
		return lunchs;
	}
	public void setLunchs(HashMap<String, Lunch> lunchs) {
		this.lunchs = lunchs;
	}
	/**
	 * Requires a dinners map from setDinners or the two-map constructor, because the no-arg
	 * constructor leaves it null. Returns null for a key that has no entry.
	 */
	public Dinner getDinner (String date){
		return this.dinners.get(date);	
	}
	/**
	 * The same rule applies to lunchs: a map must be set first, and an unknown key gives null.
	 */
	public Lunch getLunch (String date){
		return this.lunchs.get(date);
	}

}
