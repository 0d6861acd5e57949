package com.belnero.prod.menuterraneus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import com.androidquery.callback.AjaxCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Shared setup of the job tests: the stand-in server, starting activities as the app starts them, waiting for AQuery. */
public final class Driver {
	private Driver() {}

	/** A fresh stand-in server (fresh state from the seed) on the port of R.string.base_url. */
	public static StubServer server() {
		return StubServer.start();
	}

	/** An account on the server, signed in on this device as Helper.parseAuthentication leaves a login. */
	public static Store.User signIn(String name, String email, String pass) {
		Store state = StubServer.current().state();
		Store.User user;
		String token;
		synchronized (state) {
			user = state.addUser(name, email, pass, "ES", "28001", "1980-05-20");
			token = state.login(user);
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cmd_app", token).putString("user_id", user.id).putString("user_name", name)
				.putString("email", email).putString("lang", "es").commit();
		return user;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (AQuery answers arrive from its worker threads). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			Boolean ok = null;
			try {
				ok = condition.call();
			} catch (RuntimeException e) {
				ok = false;
			}
			if (Boolean.TRUE.equals(ok)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** After a test: AQuery's running requests end and their handlers run while this test's activities stand. */
	public static void settle() throws Exception {
		waitUntil(() -> AjaxCallback.getActiveCount() == 0);
		idle();
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that the given one asked for, with its intent. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
		return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
