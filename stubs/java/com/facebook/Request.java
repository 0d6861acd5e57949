// Stand-in for the Facebook SDK 3 Request (com.facebook.Request): the "me" request answers, on the main
// looper, with the account the session signed in (see Session.setSignedInAccount), limited to the
// requested "fields" when given; a session that is not open gets a null user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> account = session == null ? null : session.getAccount();
				GraphUser user = null;
				if (account != null) {
					Map<String, Object> fields = new HashMap<String, Object>(account);
					String wanted = parameters.getString("fields");
					if (wanted != null)
						fields.keySet().retainAll(java.util.Arrays.asList(wanted.split(",")));
					user = new User(fields);
				}
				if (callback != null)
					callback.onCompleted(user, new Response());
			}
		});
	}

	private static class User implements GraphUser {
		private final Map<String, Object> fields;

		User(Map<String, Object> fields) {
			this.fields = fields;
		}

		@Override
		public Object getProperty(String name) {
			return fields.get(name);
		}

		@Override
		public String getName() {
			Object name = fields.get("name");
			return name == null ? null : name.toString();
		}

		@Override
		public String getBirthday() {
			Object birthday = fields.get("birthday");
			return birthday == null ? null : birthday.toString();
		}
	}
}
