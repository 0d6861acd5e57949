/*
 * Holds the id, date range, update stamps and owner of a list together with its items;
 * serializable as a whole, so each ShoppingItem in the vector is written with it.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

/**
 * The shopping list summary shown on the home screen.
 */
public class ShoppingListHome implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String start_date;
	private String end_date;
	private String updated_at;
	private String updated_by;
	private String last_menu_updated;
	private String user_id;
	private Vector<ShoppingItem> items;

	public ShoppingListHome(String id, String start_date, String end_date, String updated_at, String updated_by, String last_menu_updated, String user_id, Vector<ShoppingItem> items) {
		this.id = id;
		this.start_date = start_date;
		this.end_date = end_date;
		this.updated_at = updated_at;
		this.updated_by = updated_by;
		this.last_menu_updated = last_menu_updated;
		this.user_id = user_id;
		this.items = items;
	}

	/**
	 * Returns the stored vector itself, so items a caller adds or removes change this summary too.
	 */
	public Vector<ShoppingItem> getItems() {
		return items;
	}

}
