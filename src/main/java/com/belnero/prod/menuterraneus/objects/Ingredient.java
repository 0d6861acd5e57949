package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

/**
 * One ingredient line of a dish. The no-arg constructor leaves every field "", because
 * callers test the values with equals("").
 */
public class Ingredient implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id = "";
	private String quantity = "";
	private String measure = "";
	private String ingredient = "";

	public Ingredient() {
	}

	public Ingredient(String id, String quantity, String measure, String ingredient) {
		this.id = id;
		this.quantity = quantity;
		this.measure = measure;
		this.ingredient = ingredient;
	}

	public String getIngredient() {
		return ingredient;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getMeasure() {
		return measure;
	}

}
