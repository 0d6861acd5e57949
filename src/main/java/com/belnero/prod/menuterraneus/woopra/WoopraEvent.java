package com.belnero.prod.menuterraneus.woopra;

import java.util.Properties;

/**
 * A named event with its own properties, sent by WoopraTracker.trackEvent.
 */
public class WoopraEvent {

	private String name;
	private Properties properties = new Properties();

	public WoopraEvent(String name) {
		this.name = name;
	}

	public void addEventProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getName() {
		return name;
	}

	public Properties getProperties() {
		return properties;
	}

}
