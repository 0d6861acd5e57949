// Stand-in for the UserVoice SDK (com.uservoice.uservoicesdk.UserVoice), a help-desk service: the
// contact form is the site's contact page, opened with ACTION_VIEW at
// https://<site>/contact?id=<id>&name=<name>&email=<email> (the user given to Config.identifyUser).
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {

	private static Config config;

	private UserVoice() {
	}

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchContactUs(Context context) {
		Uri.Builder uri = new Uri.Builder().scheme("https").authority(config.site).appendPath("contact");
		if (config.userId != null)
			uri.appendQueryParameter("id", config.userId);
		if (config.userName != null)
			uri.appendQueryParameter("name", config.userName);
		if (config.userEmail != null)
			uri.appendQueryParameter("email", config.userEmail);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
