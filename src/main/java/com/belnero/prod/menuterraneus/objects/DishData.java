/*
 * Describes one dish entry by id, name, quantity and a repeated-dish marker, all kept as Strings,
 * so quantity arrives unparsed and the repeated marker is whatever text the caller supplies.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class DishData implements Serializable  {

	private static final long serialVersionUID = -8346961891019561810L;
	private String dish_id;	
	private String dish_name;
	private String quantity;
	/**
	 * Stored as a String rather than a boolean, so tests against it must match the caller's exact
	 * text and must allow for null.
	 */
	private String repeated_dish;
	
	public DishData(String dish_id, String dish_name, String quantity, String repeated_dish) {
		this.dish_id = dish_id;
		this.dish_name = dish_name;
		this.quantity = quantity;
		this.repeated_dish = repeated_dish;
	}

	public String getDish_id() {
		return dish_id;
	}

	public void setDish_id(String dish_id) {
		this.dish_id = dish_id;
	}

	public String getDish_name() {
		return dish_name;
	}

	public void setDish_name(String dish_name) {
		this.dish_name = dish_name;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getRepeated_dish() {
		return repeated_dish;
	}

	public void setRepeated_dish(String repeated_dish) {
		this.repeated_dish = repeated_dish;
	}
	
	
}
