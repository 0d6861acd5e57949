/*
 * Carries one shopping-list line as strings plus its ShoppingIngredient, serializable as a whole,
 * so the ingredient object has to be serializable too for an item to be written. After
 * construction only purchased and comment can change; the id, origin, removal and ingredient
 * flags, updated_at and the ingredient stay as given.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

/**
 * One line of a shopping list; the flags are the server's "0"/"1" strings.
 */
public class ShoppingItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String from_menu;
	private String from_category;
	private String purchased;
	private String removed;
	private String user_ingredient;
	private String common_ingredient;
	private String precooked;
	private String comment;
	private String updated_at;
	private ShoppingIngredient ingredient;

	/**
	 * Keeps every argument as passed, with no checks, so any field, the ingredient included, can
	 * be null.
	 */
	public ShoppingItem(String id, String from_menu, String from_category, String purchased, String removed, String user_ingredient, String common_ingredient, String precooked, String comment, String updated_at, ShoppingIngredient ingredient) {
		this.id = id;
		this.from_menu = from_menu;
		this.from_category = from_category;
		this.purchased = purchased;
		this.removed = removed;
		this.user_ingredient = user_ingredient;
		this.common_ingredient = common_ingredient;
		this.precooked = precooked;
		this.comment = comment;
		this.updated_at = updated_at;
		this.ingredient = ingredient;
	}

	public String getId() {
		return id;
	}

	public String getPurchased() {
		return purchased;
	}

	public String getRemoved() {
		return removed;
	}

	public String getCommon_ingredient() {
		return common_ingredient;
	}

	public String getUser_ingredient() {
		return user_ingredient;
	}

	public String getComment() {
		return comment;
	}

	public ShoppingIngredient getIngredient() {
		return ingredient;
	}

	/**
	 * Overwrites the flag as given; nothing checks it against the strings the class comment names.
	 */
	public void setPurchased(String purchased) {
		this.purchased = purchased;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
