// Stand-in for the Facebook SDK 3 LoggingBehavior (com.facebook.LoggingBehavior).
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
