// Stand-in for the Facebook SDK 3 Settings (com.facebook.Settings): logging behaviours are accepted and
// change nothing (the stand-in logs nothing).
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
