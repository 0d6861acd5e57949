// Stand-in for the Facebook SDK 3 SessionState (com.facebook.SessionState): the states the stand-in
// Session passes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED
}
