/*
 * Serializable banner record of title, description, image url and target url, all set once by the
 * constructor and returned unchanged by the getters, with no setters.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

public class Banner implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String description;
	private String image_url;
	private String url;

	public Banner(String title, String description, String image_url, String url) {
		this.title = title;
		this.description = description;
		this.image_url = image_url;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getUrl() {
		return url;
	}

}
