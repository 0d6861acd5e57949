/*
 * Constructor-filled record of a dish's server fields, all Strings except the ingredient Vector,
 * with getters for a few and setters only for the favorite and precooked flags, which can thus be
 * toggled on a Dish already held elsewhere.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

/**
 * A dish of the home screen's dish rows, with its ingredients, flags and image urls.
 */
public class Dish implements Serializable {

	/**
	 * Fixed at 1L, so serialization checks this value rather than one computed from the members;
	 * every field is a String or a Vector of Serializable Ingredient, so the whole Dish
	 * serializes.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String uuid;
	private String registered;
	private String updated;
	private String name;
	private String author;
	private String cat1;
	private String cat2;
	private String cat3;
	private String cat4;
	private String description;
	private Vector<Ingredient> ingredients;
	private String img;
	private String season;
	private String validfor;
	private String onlyweeks;
	private String frequency;
	private String active;
	private String user_id;
	private String favorite;
	private String precooked;
	private String dish_difficulty;
	private String weight;
	private String cat1_name;
	private String cat2_name;
	private String cat3_name;
	private String cat4_name;
	private String fileimg;
	private String urlimg;
	private String urlimgp;
	private String urlicon;
	private String urlview;

	/**
	 * All 32 parameters are positional and all but ingredients are Strings, so swapping two
	 * arguments compiles without error; keep call sites in this exact order.
	 */
	public Dish(String id, String uuid, String registered, String updated, String name, String author, String cat1, String cat2, String cat3, String cat4, String description, Vector<Ingredient> ingredients, String img, String season, String validfor, String onlyweeks, String frequency, String active, String user_id, String favorite, String precooked, String dish_difficulty, String weight, String cat1_name, String cat2_name, String cat3_name, String cat4_name, String fileimg, String urlimg, String urlimgp, String urlicon, String urlview) {
		this.id = id;
		this.uuid = uuid;
		this.registered = registered;
		this.updated = updated;
		this.name = name;
		this.author = author;
		this.cat1 = cat1;
		this.cat2 = cat2;
		this.cat3 = cat3;
		this.cat4 = cat4;
		this.description = description;
		this.ingredients = ingredients;
		this.img = img;
		this.season = season;
		this.validfor = validfor;
		this.onlyweeks = onlyweeks;
		this.frequency = frequency;
		this.active = active;
		this.user_id = user_id;
		this.favorite = favorite;
		this.precooked = precooked;
		this.dish_difficulty = dish_difficulty;
		this.weight = weight;
		this.cat1_name = cat1_name;
		this.cat2_name = cat2_name;
		this.cat3_name = cat3_name;
		this.cat4_name = cat4_name;
		this.fileimg = fileimg;
		this.urlimg = urlimg;
		this.urlimgp = urlimgp;
		this.urlicon = urlicon;
		this.urlview = urlview;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrlimg() {
		return urlimg;
	}

	/**
	 * Kept as a String; Helper.setFavorite shows the active icon only when such a value equals
	 * "1", so any other value, null included, reads as off.
	 */
	public String getFavorite() {
		return favorite;
	}

	public String getPrecooked() {
		return precooked;
	}

	public String getUser_id() {
		return user_id;
	}

	/**
	 * Changes this object in place, so every holder of the same reference sees the new value.
	 */
	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}

	public void setPrecooked(String precooked) {
		this.precooked = precooked;
	}

}
