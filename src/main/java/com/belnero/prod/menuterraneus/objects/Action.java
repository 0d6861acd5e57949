/*
 * Serializable record of a url, name and class tag, set once by the constructor; getName returns
 * the name as given.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class Action implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;
	private String name;
	private String class_tag;

	public Action(String url, String name, String class_tag) {
		this.url = url;
		this.name = name;
		this.class_tag = class_tag;
	}

	public String getName() {
		return name;
	}

}
