/*
 * Sends one tracking event per call. It first attaches the user's name and email, read from the
 * helper's preferences, as visitor properties on the shared WoopraTracker instance. It then sets
 * the tracking site and tracks an event carrying the view name and the action type.
 */
package com.belnero.prod.menuterraneus.helper;

import com.belnero.prod.menuterraneus.woopra.WoopraEvent;
import com.belnero.prod.menuterraneus.woopra.WoopraTracker;

import java.util.Properties;

public class WoopraManager {

	private Helper appHelper;

	public WoopraManager(Helper helper){
		appHelper = helper;
	}

	public void sendEvent(String viewName, String actionType) {
		Properties props = new Properties();
		props.setProperty("name", appHelper.getPreferences().getString("user_name", "default"));
		props.setProperty("email",  appHelper.getPreferences().getString("email", "email"));
		WoopraTracker.getInstance().addVisitorProperties(props);
		WoopraTracker.getInstance().setup("tracking-site.example");

		WoopraEvent event = new WoopraEvent("Menuterraneus");
		event.addEventProperty("view", viewName);
		event.addEventProperty("title", actionType);
		WoopraTracker.getInstance().trackEvent(event);
	}

}
