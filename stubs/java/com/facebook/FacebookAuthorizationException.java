// Stand-in for the Facebook SDK 3 FacebookAuthorizationException: sign-in was refused. The stand-in
// Session never raises it; the callers test for it.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
