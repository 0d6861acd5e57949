package com.belnero.prod.menuterraneus.woopra;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

/**
 * Sends events to the tracking endpoint: one GET per event, on its own thread, with the site
 * (host), the event name (event), the event's properties (ce_KEY) and the visitor's properties
 * (cv_KEY) as query parameters. Failures are ignored. The endpoint is set by the app from
 * R.string.tracking_url (setTrackingUrl); until then nothing is sent.
 */
public class WoopraTracker {

	private static WoopraTracker instance;
	private static String trackingUrl;
	private String domain;
	private Properties visitorProperties = new Properties();

	public static synchronized WoopraTracker getInstance() {
		if (instance == null)
			instance = new WoopraTracker();
		return instance;
	}

	public static void setTrackingUrl(String url) {
		trackingUrl = url;
	}

	public void setup(String domain) {
		this.domain = domain;
	}

	public void addVisitorProperties(Properties properties) {
		visitorProperties.putAll(properties);
	}

	public void trackEvent(WoopraEvent event) {
		if (trackingUrl == null)
			return;
		StringBuilder query = new StringBuilder("host=").append(encode(domain)).append("&event=").append(encode(event.getName()));
		appendProperties(query, "ce_", event.getProperties());
		appendProperties(query, "cv_", visitorProperties);
		final String url = trackingUrl + "?" + query;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					// tracking is best effort
				}
			}
		}).start();
	}

	private void appendProperties(StringBuilder query, String prefix, Properties properties) {
		for (Map.Entry<Object, Object> entry : properties.entrySet())
			query.append('&').append(prefix).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
	}

	private String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

}
