/*
 * Keeps a shopping list split into several item vectors (a_, b_ and c_common_ingredients,
 * no_purchased, purchased), the dish summary and a vector of strings under remove_item. Every
 * getter hands back the stored reference, so a caller that edits a vector edits this object; the
 * only setter replaces dishes_info.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

/**
 * A shopping list as ShoppingListParser reads it; the collections may be null.
 */
public class ShoppingListObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String start_date;
	private String end_date;
	private String updated_at;
	private String last_menu_updated;
	private DishesInfo dishes_info;
	private Vector<ShoppingItem> a_common_ingredients;
	private Vector<ShoppingItem> b_common_ingredients;
	private Vector<ShoppingItem> c_common_ingredients;
	private Vector<ShoppingItem> no_purchased;
	private Vector<ShoppingItem> purchased;
	private Vector<String> remove_item;
	/**
	 * A primitive, so unlike every other field here it can never be null.
	 */
	private boolean calendar_updated;

	/**
	 * Stores each argument as passed; none is checked or copied, so null vectors stay null and
	 * callers must test them before iterating.
	 */
	public ShoppingListObject(String id, String start_date, String end_date, String updated_at, String last_menu_updated, DishesInfo dishes_info, Vector<ShoppingItem> a_common_ingredients, Vector<ShoppingItem> b_common_ingredients, Vector<ShoppingItem> c_common_ingredients, Vector<ShoppingItem> no_purchased, Vector<ShoppingItem> purchased, Vector<String> remove_item, boolean calendar_updated) {
		this.id = id;
		this.start_date = start_date;
		this.end_date = end_date;
		this.updated_at = updated_at;
		this.last_menu_updated = last_menu_updated;
		this.dishes_info = dishes_info;
		this.a_common_ingredients = a_common_ingredients;
		this.b_common_ingredients = b_common_ingredients;
		this.c_common_ingredients = c_common_ingredients;
		this.no_purchased = no_purchased;
		this.purchased = purchased;
		this.remove_item = remove_item;
		this.calendar_updated = calendar_updated;
	}

	public String getId() {
		return id;
	}

	public DishesInfo getDishes_info() {
		return dishes_info;
	}

	public Vector<ShoppingItem> getA_common_ingredients() {
		return a_common_ingredients;
	}

	public Vector<ShoppingItem> getB_common_ingredients() {
		return b_common_ingredients;
	}

	public Vector<ShoppingItem> getC_common_ingredients() {
		return c_common_ingredients;
	}

	public Vector<ShoppingItem> getNo_purchased() {
		return no_purchased;
	}

	public Vector<ShoppingItem> getPurchased() {
		return purchased;
	}

	public boolean isCalendar_updated() {
		return calendar_updated;
	}

	/**
	 * Replaces the dish summary; no other field has a setter.
	 */
	public void setDishes_info(DishesInfo dishes_info) {
		this.dishes_info = dishes_info;
	}

}
