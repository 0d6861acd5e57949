// Stand-in for the Facebook SDK 3 Session (com.facebook.Session), a sign-in service. No Facebook is
// reached: the account a session signs in is set from outside, by a test or the start, with
//   Session.setSignedInAccount(Map<String, ?> account)
// whose keys are Graph user fields: "id", "name", "email", "birthday" (MM/dd/yyyy), "locale" (e.g.
// "es_ES"), and optionally "access_token" (otherwise one is generated). null clears it. Nothing is
// built in. openForRead reports, on the main looper, OPENED with that account, or, with no account
// set, CLOSED_LOGIN_FAILED with a FacebookOperationCanceledException (the user cancelled).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

	private static Map<String, Object> signedInAccount;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Map<String, Object> account;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		// Permissions are not checked: the set account gives every field it has.
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static synchronized void setSignedInAccount(Map<String, ?> account) {
		signedInAccount = account == null ? null : new HashMap<String, Object>(account);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForRead(final OpenRequest request) {
		final Map<String, Object> signed;
		synchronized (Session.class) {
			signed = signedInAccount;
		}
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				if (signed != null) {
					account = signed;
					Object token = signed.get("access_token");
					accessToken = token != null ? token.toString() : "stand-in-" + UUID.randomUUID();
					state = SessionState.OPENED;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new FacebookOperationCanceledException("User canceled log in.");
				}
				if (request.callback != null)
					request.callback.call(Session.this, state, exception);
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SessionState getState() {
		return state;
	}

	// Only a failed sign-in closes a session here.
	public boolean isClosed() {
		return state == SessionState.CLOSED_LOGIN_FAILED;
	}

	// Sign-in needs no other activity here, so there is no result to take.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	Map<String, Object> getAccount() {
		return state == SessionState.OPENED ? account : null;
	}
}
