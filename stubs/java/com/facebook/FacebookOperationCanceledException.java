// Stand-in for the Facebook SDK 3 FacebookOperationCanceledException: sign-in was cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
