/*
 * Serializable ingredient record of id, name, section and importance strings plus its dish_data
 * vector, all fixed by the constructor and read through getters.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

/**
 * The ingredient of a shopping item, with the dishes it is bought for (dish_data may be null).
 */
public class ShoppingIngredient implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String section;
	private String importance;
	private Vector<DishData> dish_data;

	public ShoppingIngredient(String id, String name, String section, String importance, Vector<DishData> dish_data) {
		this.id = id;
		this.name = name;
		this.section = section;
		this.importance = importance;
		this.dish_data = dish_data;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSection() {
		return section;
	}

	public String getImportance() {
		return importance;
	}

	/**
	 * Returns the stored Vector itself, not a copy, so a caller's edits change this object; check
	 * for null before iterating.
	 */
	public Vector<DishData> getDish_data() {
		return dish_data;
	}

}
