/*
 * Serializable title and description pair, set once by the constructor and read through getters;
 * with no setters, the values never change after construction.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class NotificationObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String description;

	public NotificationObject(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

}
