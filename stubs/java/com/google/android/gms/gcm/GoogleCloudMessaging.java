// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): a device
// service; register answers a newly generated registration id (no messages are ever delivered).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return INSTANCE;
	}

	public String register(String... senderIds) throws IOException {
		return "stand-in-" + UUID.randomUUID().toString().replace("-", "");
	}
}
