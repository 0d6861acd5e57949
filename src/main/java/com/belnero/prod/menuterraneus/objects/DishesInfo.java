/*
 * Groups four maps from String keys to DishInfo, separating activated and deactivated entries for
 * dishes and for categories, with each entry splitting into lunch and dinner lists. It only stores
 * and hands back the maps: nothing keeps a key from appearing in both the activated and the
 * deactivated map of the same kind, and no lookup logic lives here.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.HashMap;

public class DishesInfo implements Serializable {
	
	private static final long serialVersionUID = -7390015944240987915L;
	private HashMap<String,DishInfo> activated_dishes;
	private HashMap<String,DishInfo> deactivated_dishes;
	private HashMap<String,DishInfo> activated_categories;
	private HashMap<String,DishInfo> deactivated_categories;
	
	/**
	 * Argument order is activated dishes, deactivated dishes, activated categories, deactivated
	 * categories; all four share one type, so a misordered call compiles.
	 */
	public DishesInfo(HashMap<String,DishInfo> activated_dishes,HashMap<String,DishInfo> deactivated_dishes,
			HashMap<String,DishInfo> activated_categories,HashMap<String,DishInfo> deactivated_categories) {
		this.activated_dishes = activated_dishes;
		this.deactivated_dishes = deactivated_dishes;
		this.activated_categories = activated_categories;
		this.deactivated_categories = deactivated_categories;
	}

	public HashMap<String,DishInfo> getActivated_dishes() {
		return activated_dishes;
	}

	public void setActivated_dishes(HashMap<String,DishInfo> activated_dishes) {
		this.activated_dishes = activated_dishes;
	}

	public HashMap<String,DishInfo> getDeactivated_dishes() {
		return deactivated_dishes;
	}

	public void setDeactivated_dishes(HashMap<String,DishInfo> deactivated_dishes) {
		this.deactivated_dishes = deactivated_dishes;
	}

	public HashMap<String,DishInfo> getActivated_categories() {
		return activated_categories;
	}

	public void setActivated_categories(HashMap<String,DishInfo> activated_categories) {
		this.activated_categories = activated_categories;
	}

	public HashMap<String,DishInfo> getDeactivated_categories() {
		return deactivated_categories;
	}

	public void setDeactivated_categories(HashMap<String,DishInfo> deactivated_categories) {
		this.deactivated_categories = deactivated_categories;
	}
	

}
