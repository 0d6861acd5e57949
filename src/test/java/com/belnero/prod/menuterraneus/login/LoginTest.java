/*
 * Drives the Login activity under Robolectric against the stub server, checking each outcome
 * through toasts, started intents, saved preferences and the server's Store. Each test seeds
 * accounts in the Store, starts the app from its launcher intent, then clicks views. It then
 * checks which activity is started, which toast shows, whether the progress overlay is gone, and
 * which account the server maps the saved session token to. setUp clears any Facebook account and
 * active session, so no test inherits a sign-in. startLogin, signedInOnFacebook,
 * answerCountryDialog and failOnHandlerError are package-visible statics that RegisterTest reuses.
 */
package com.belnero.prod.menuterraneus.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.tour.PagerTour;
import com.facebook.Session;

import stubserver.Command;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The stub server's data, fetched again in each setUp; assertions read users, sessions and
	 * reminders from it.
	 */
	private Store state;

	@After
	public void settle() throws Exception {
		// Drops the handler failOnHandlerError may have installed, so it cannot fail a later test
		// that does not ask for it.
		AQUtility.setExceptionHandler(null);
		Driver.settle();
	}

	/** AQuery catches a handler's exception and reports it: from now on it fails the test as it would crash a plain handler. */
	static void failOnHandlerError() {
		// Rethrowing as an AssertionError that wraps the handler's exception surfaces the original
		// cause in the test report.
		AQUtility.setExceptionHandler((thread, e) -> {
			throw new AssertionError("AQuery handler failed", e);
		});
	}

	@Before
	public void setUp() {
		state = Driver.server().state();
		// Both the signed-in account and the active session are cleared, so a Facebook tap cancels
		// unless the test sets an account itself.
		Session.setSignedInAccount(null);
		Session.setActiveSession(null);
	}

	/** The app's start (the launcher's PagerTour) with the tour switched off: it opens Login. */
	static Activity startLogin() throws Exception {
		// With show_tour saved as false before the launch, PagerTour forwards straight on, and the
		// assertion below checks that the next activity is Login.
		new Helper(RuntimeEnvironment.getApplication()).savePreferencesValue("show_tour", false);
		// Uses the package's launcher intent, so the start goes through the same entry a user
		// takes from the home screen.
		Activity tour = Driver.launch(PagerTour.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Activity login = Driver.follow(tour);
		assertTrue(login instanceof Login);
		return login;
	}

	private Store.User account(String name, String email, String pass) {
		synchronized (state) {
			// Every account seeded here gets country "ES" and zip "28001"; the Store call's return
			// is the user that later assertions compare against.
			return state.addUser(name, email, pass, "ES", "28001", "");
		}
	}

	private static Intent startedFrom(final Activity activity) throws Exception {
		// The next activity is started only after an asynchronous reply, hence the wait;
		// getNextStartedActivity then consumes it, so a later peek sees only newer starts.
		Driver.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** FacebookLoginDialog: waits for its countries, checks the one the locale preselects, answers and returns what opens next. */
	static Intent answerCountryDialog(Activity from, String preselected, String zip) throws Exception {
		Driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner country = (Spinner) dialog.findViewById(R.id.country);
		// The country list arrives asynchronously; the helper waits until the adapter holds the
		// four entries the tests expect before reading the preselection.
		Driver.waitUntil(() -> country.getAdapter() != null && country.getAdapter().getCount() == 4);
		// The preselected name follows the Facebook locale: "es_ES" gives "España" and "pt_PT"
		// gives "Portugal" in the tests that call this.
		assertEquals(preselected, country.getSelectedItem());
		((EditText) dialog.findViewById(R.id.zipcode_value)).setText(zip);
		// The positive button sends the chosen country and zip; the started activity, returned
		// below, shows where sign-in led.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return startedFrom(from);
	}

	private static void facebook(Activity login, String name, String email, String birthday, String locale) {
		signedInOnFacebook(name, email, birthday, locale);
		// Clearing the active session before the tap makes the click start a new sign-in with the
		// account set just above.
		Session.setActiveSession(null);
		Driver.click(login, R.id.facebook);
	}

	/** The account the stand-in Facebook sign-in gives from now on. */
	static void signedInOnFacebook(String name, String email, String birthday, String locale) {
		Map<String, Object> account = new HashMap<String, Object>();
		// The id is "1" plus the name's length: "Ana" gives "13" and "Pedro Gil" gives "19", so
		// names of equal length share an id.
		account.put("id", "1" + name.length());
		account.put("name", name);
		// Email and birthday are left out of the map when null, which lets tests cover the
		// missing-email refusal and the empty stored birth date.
		if (email != null)
			account.put("email", email);
		if (birthday != null)
			account.put("birthday", birthday);
		account.put("locale", locale);
		Session.setSignedInAccount(account);
	}

	@Test
	public void cancelledFacebookWrongPasswordShowsServerErrorRightOneOpensHomeAndSessionSkipsLogin() throws Exception {
		account("Ana", "ana@example.com", "secreto1");
		final Activity login = startLogin();
		// no Facebook account signs in: the sign-in is cancelled and the overlay leaves the form usable
		Driver.click(login, R.id.facebook);
		// With no Facebook account set, the tap is a cancelled sign-in; the overlay must be gone,
		// or the email form below could not be used.
		assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
		((EditText) login.findViewById(R.id.email)).setText(" ana@example.com ");
		((EditText) login.findViewById(R.id.password)).setText("malaclave");
		Driver.click(login, R.id.login);
		// The spaces around the email are kept in the field, yet the reply is the server's
		// wrong-credentials message rather than a local email-format refusal.
		Driver.waitUntil(() -> "Email o contrase\u00f1a incorrectos.".equals(Driver.toast()));
		assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
		assertNull(shadowOf(login).peekNextStartedActivity());
		// An empty token means no session was saved after the refused login.
		assertEquals("", new Helper(login).getCmdApp());

		((EditText) login.findViewById(R.id.password)).setText("secreto1");
		Driver.click(login, R.id.login);
		assertEquals(Home.class.getName(), startedFrom(login).getComponent().getClassName());
		Helper helper = new Helper(login);
		// The saved token is the key under which the server's sessions map holds Ana, so a correct
		// login stores the server's session.
		assertEquals(state.userByEmail("ana@example.com"), state.sessions.get(helper.getCmdApp()));
		assertEquals("Ana", helper.getPreferences().getString("user_name", ""));

		Activity again = startLogin();
		// A second start finds the saved session and goes straight to Home; the intent is read
		// without waiting, so that redirect happens during the launch itself.
		assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookTappedAgainAfterACancelSignsIn() throws Exception {
		account("Ana", "ana@example.com", "secreto1");
		Activity login = startLogin();
		Driver.click(login, R.id.facebook);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first tap, with no account, showed a dialog that its positive button dismissed;
		// setting an account now checks that the second tap still signs in.
		signedInOnFacebook("Ana", "ana@example.com", null, "es_ES");
		Driver.click(login, R.id.facebook);
		assertEquals(Home.class.getName(), startedFrom(login).getComponent().getClassName());
	}

	@Test
	public void facebookNoEmailKnownAccountAndNewAccountWithCountryDialog() throws Exception {
		Store.User ana = account("Ana", "ana@example.com", "secreto1");
		Activity login = startLogin();

		facebook(login, "Sin Correo", null, null, "es_ES");
		// A Facebook account without an email is refused on the device: it shows the no_email_fb
		// toast, hides the overlay and starts nothing.
		assertEquals(login.getString(R.string.no_email_fb), Driver.toast());
		assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
		assertNull(shadowOf(login).peekNextStartedActivity());

		facebook(login, "Ana", "ana@example.com", "03/25/1980", "es_ES");
		assertEquals(Home.class.getName(), startedFrom(login).getComponent().getClassName());
		// An email that already has an account is linked to Facebook and logged in directly, with
		// no country dialog.
		assertTrue(ana.facebook);
		assertEquals(ana, state.sessions.get(new Helper(login).getCmdApp()));

		// The saved preferences are cleared before the next account signs in, so its token is
		// checked on its own.
		new Helper(login).clearPreferences();
		facebook(login, "Pedro Gil", "pedro@example.com", "11/02/1990", "es_ES");
		assertEquals(Home.class.getName(), answerCountryDialog(login, "Espa\u00f1a", "08001").getComponent().getClassName());
		Store.User pedro = state.userByEmail("pedro@example.com");
		assertEquals("Pedro Gil", pedro.name);
		assertEquals("ES", pedro.country);
		assertEquals("08001", pedro.cp);
		// Facebook's birthday is month/day/year: "11/02/1990" is stored as "1990-11-02", and
		// "03/25/1980" above only parses with the month first.
		assertEquals("1990-11-02", pedro.birth);
		assertEquals(pedro, state.sessions.get(new Helper(login).getCmdApp()));
	}

	@Test
	public void resetPasswordChecksTheEmailThenShowsTheServersMessage() throws Exception {
		account("Ana", "ana@example.com", "secreto1");
		Activity login = startLogin();
		Driver.click(login, R.id.reset_pass);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText email = (EditText) dialog.findViewById(R.id.email);
		// Both an empty email and one without "@" are refused with the valid_email toast, before
		// any request is sent.
		for (String bad : new String[] { "", "ana.example.com" }) {
			email.setText(bad);
			dialog.findViewById(R.id.regenerate).performClick();
			assertEquals(login.getString(R.string.valid_email), Driver.toast());
		}
		// An empty reminders list proves that neither refused address reached the server.
		assertTrue(state.reminders.isEmpty());

		email.setText("ana@example.com");
		dialog.findViewById(R.id.regenerate).performClick();
		// The dialog closes only after the server answers; the toast then carries the server's own
		// text with the address filled in.
		Driver.waitUntil(() -> !dialog.isShowing());
		assertEquals("Te hemos enviado a ana@example.com un email para recuperar tu contrase\u00f1a.", Driver.toast());
		assertEquals("ana@example.com", state.reminders.get(0));
		assertFalse(dialog.isShowing());
	}

	/** Error replies without "data", or without the country list in it, leave the password dialog open and Facebook's country dialog without countries. */
	@Test
	public void errorRepliesWithoutDataLeaveTheDialogsUsable() throws Exception {
		failOnHandlerError();
		AtomicInteger answered = new AtomicInteger();
		// One command answers both requests below with an error status and no "data"; the counter
		// tells the waits when each reply was served.
		Command error = r -> {
			answered.incrementAndGet();
			return StubServer.obj("status", StubServer.obj("code", "ERROR", "msg", "Servicio no disponible."));
		};
		// The counts below show which key answers what: "h,4" serves the password reset, and "u,1"
		// serves the country list of the Facebook dialog.
		StubServer.current().command("h,4", error);
		StubServer.current().command("u,1", error);
		Activity login = startLogin();
		Driver.click(login, R.id.reset_pass);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.email)).setText("ana@example.com");
		dialog.findViewById(R.id.regenerate).performClick();
		// Waiting for the reply count and for no active AjaxCallback ensures the callback has run;
		// idle then drains the main looper before the dialog is checked.
		Driver.waitUntil(() -> answered.get() == 1 && AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		assertTrue(dialog.isShowing());
		dialog.dismiss();

		facebook(login, "Pedro Gil", "pedro@example.com", null, "es_ES");
		Driver.waitUntil(() -> answered.get() == 2 && AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(countries.isShowing());
		// A null adapter means the error reply left the spinner empty rather than failing the
		// handler, which failOnHandlerError would report.
		assertNull(((Spinner) countries.findViewById(R.id.country)).getAdapter());
		countries.dismiss();

		// The second reply shape has a "data" object but no country list in it; the dialog must
		// stay usable in the same way.
		StubServer.current().command("u,1", r -> {
			answered.incrementAndGet();
			return StubServer.obj("data", StubServer.obj());
		});
		facebook(login, "Pedro Gil", "pedro@example.com", null, "es_ES");
		Driver.waitUntil(() -> answered.get() == 3 && AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		countries = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(countries.isShowing());
		assertNull(((Spinner) countries.findViewById(R.id.country)).getAdapter());
	}
}
