/*
 * Serializable triple of name, cat and img strings, set once by the constructor and read back
 * unchanged through its three getters.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class NextMenu implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String cat;
	private String img;

	public NextMenu(String name, String cat, String img) {
		this.name = name;
		this.cat = cat;
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public String getCat() {
		return cat;
	}

	public String getImg() {
		return img;
	}

}
