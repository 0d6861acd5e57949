/*
 * Drives the Register activity, opened through Login's register link, against the stub server. The
 * tests cover the form's local checks and their order, the server refusing a taken email, and a
 * sign-up that logs in and opens PagerProfile with its welcome dialog. They also cover country
 * lists that arrive without data, a sign-up request that fails, the terms dialog, and a Facebook
 * sign-up after a cancel. It reuses LoginTest's launch, Facebook and country-dialog helpers and
 * resets the same Facebook state in setUp. Form input goes through type, pick and create, the last
 * of which returns the toast a create click shows.
 */
package com.belnero.prod.menuterraneus.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Stub server data, renewed in each setUp; assertions read the created users and sessions from
	 * it.
	 */
	private Store state;

	@After
	public void settle() throws Exception {
		AQUtility.setExceptionHandler(null);
		Driver.settle();
	}

	@Before
	public void setUp() {
		state = Driver.server().state();
		Session.setSignedInAccount(null);
		Session.setActiveSession(null);
	}

	/** The app's start with the tour switched off, then Login's "register" link. */
	static Activity openRegister() throws Exception {
		Activity login = LoginTest.startLogin();
		Driver.click(login, R.id.register);
		// The register click starts Register from Login; follow launches that intent, and the
		// assertion checks that it is Register.
		Activity register = Driver.follow(login);
		assertTrue(register instanceof Register);
		return register;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void pick(Spinner spinner, String name) {
		// Selects each item whose text equals the name, so with duplicates the last match stays
		// selected; a missing name leaves the selection unchanged.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (name.equals(spinner.getAdapter().getItem(i)))
				spinner.setSelection(i);
		// Idling lets the spinner's selection listener run before the next step reads the form.
		Driver.idle();
	}

	/** Create's click: the toast shown for the form as it is, and the overlay gone again. */
	private static String create(Activity register) {
		// Resetting first means a toast left over from an earlier click cannot be returned as this
		// click's result.
		ShadowToast.reset();
		Driver.click(register, R.id.create_account);
		// The form's checks run within the click, so the overlay is already hidden when a check
		// refuses the form.
		assertEquals(View.GONE, register.findViewById(R.id.progress).getVisibility());
		return Driver.toast();
	}

	@Test
	public void formChecksThenAccountCreatedLoggedInAndProfileOpens() throws Exception {
		Activity register = openRegister();
		Spinner country = (Spinner) register.findViewById(R.id.country);
		Driver.waitUntil(() -> country.getAdapter() != null && country.getAdapter().getCount() == 4);
		// The first entry is a prompt, so a fresh form has no country chosen until pick is called.
		assertEquals("Selecciona tu pa\u00eds", country.getSelectedItem());

		// Each click fixes only the field the last toast named, which checks the order: name,
		// missing password, short password, email, country, terms, zip code.
		assertEquals(register.getString(R.string.no_name_register), create(register));
		type(register, R.id.name, "Lucia");
		assertEquals(register.getString(R.string.no_password), create(register));
		type(register, R.id.password, "12345");
		// "12345" (five characters) is refused as short, while the eight-character "secreto1"
		// below passes.
		assertEquals(register.getString(R.string.short_password), create(register));
		type(register, R.id.password, "secreto1");
		type(register, R.id.email, "lucia.example.com");
		assertEquals(register.getString(R.string.no_email), create(register));
		type(register, R.id.email, "ana@example.com");
		assertEquals(register.getString(R.string.no_country), create(register));
		pick(country, "Espa\u00f1a");
		assertEquals(register.getString(R.string.no_terms), create(register));
		((CheckBox) register.findViewById(R.id.terms_check)).setChecked(true);
		assertEquals(register.getString(R.string.no_zip_code), create(register));
		type(register, R.id.zipcode, "28004");
		// None of the refused clicks created an account on the server.
		assertTrue(state.users.isEmpty());

		// The server's own check: the email is taken.
		synchronized (state) {
			// Seeding the same email makes the server's own check refuse the now-valid form.
			state.addUser("Ana", "ana@example.com", "otraclave", "ES", "28001", "");
		}
		Driver.click(register, R.id.create_account);
		Driver.waitUntil(() -> "Ya existe una cuenta con el email ana@example.com.".equals(Driver.toast()));
		assertEquals(View.GONE, register.findViewById(R.id.progress).getVisibility());

		// Trailing spaces: registration sends email and password trimmed, so the login after it must too.
		type(register, R.id.email, "lucia@example.com ");
		type(register, R.id.password, "secreto1 ");
		Driver.click(register, R.id.create_account);
		Driver.waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(PagerProfile.class.getName(), next.getComponent().getClassName());
		// Profile opens on page 0 with showDialog set; the launch below checks that this intent
		// shows the menu-options dialog.
		assertEquals(0, next.getIntExtra("selected_page", -1));
		assertTrue(next.getBooleanExtra("showDialog", false));
		assertEquals(register.getString(R.string.welcome_message) + " Lucia", Driver.toast());

		Store.User user = state.userByEmail("lucia@example.com");
		assertEquals("Lucia", user.name);
		// The trailing space typed into the password is not stored.
		assertEquals("secreto1", user.pass);
		assertEquals("ES", user.country);
		assertEquals("28004", user.cp);
		String cmdApp = new Helper(register).getCmdApp();
		// The saved token maps to the new user, so registration also logged the user in.
		assertEquals(user, state.sessions.get(cmdApp));

		Activity profile = Driver.launch(PagerProfile.class, next);
		// The dialog is shown asynchronously after the launch, hence the wait before reading its
		// message.
		Driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(profile.getString(R.string.configure_menu_options), message.getText().toString());
	}

	/** The country list answers an error without "data", or "data" without the list: create asks for a country instead of failing. */
	@Test
	public void createWithoutTheCountryListAsksForACountry() throws Exception {
		LoginTest.failOnHandlerError();
		// Two reply shapes for the country list: an error status without "data", and "data" whose
		// form parameters lack the list.
		for (JSONObject reply : new JSONObject[] {
				StubServer.obj("status", StubServer.obj("code", "ERROR", "msg", "Servicio no disponible.")),
				StubServer.obj("data", StubServer.obj("formparams", StubServer.obj())) }) {
			AtomicBoolean asked = new AtomicBoolean();
			// A fresh command and a fresh Register for each shape; asked tells the wait when the
			// list request was served.
			StubServer.current().command("u,1", r -> {
				asked.set(true);
				return reply;
			});
			Activity register = openRegister();
			Driver.waitUntil(() -> asked.get() && AjaxCallback.getActiveCount() == 0);
			Driver.idle();
			type(register, R.id.name, "Lucia");
			type(register, R.id.password, "secreto1");
			type(register, R.id.email, "lucia@example.com");
			((CheckBox) register.findViewById(R.id.terms_check)).setChecked(true);
			// The zip code is never typed, yet the toast asks for a country, since that check
			// comes before the zip code one.
			assertEquals(register.getString(R.string.no_country), create(register));
		}
	}

	/** The sign-up request fails: the overlay goes and the form can be sent again. */
	@Test
	public void failedSignUpRequestHidesTheOverlay() throws Exception {
		AtomicBoolean sent = new AtomicBoolean();
		// "u,2" answers the sign-up click here with an HTTP 500 error.
		StubServer.current().command("u,2", r -> {
			sent.set(true);
			return Reply.error(500, "Error interno.");
		});
		Activity register = openRegister();
		Spinner country = (Spinner) register.findViewById(R.id.country);
		Driver.waitUntil(() -> country.getAdapter() != null && country.getAdapter().getCount() == 4);
		type(register, R.id.name, "Lucia");
		type(register, R.id.password, "secreto1");
		type(register, R.id.email, "lucia@example.com");
		type(register, R.id.zipcode, "28004");
		pick(country, "Espa\u00f1a");
		((CheckBox) register.findViewById(R.id.terms_check)).setChecked(true);
		Driver.click(register, R.id.create_account);
		// Waiting for the request and for no active AjaxCallback ensures the failure callback has
		// run before the overlay is checked.
		Driver.waitUntil(() -> sent.get() && AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		assertEquals(View.GONE, register.findViewById(R.id.progress).getVisibility());
		// The failed request created no account.
		assertTrue(state.users.isEmpty());
	}

	@Test
	public void termsLinkShowsTheTermsText() throws Exception {
		Activity register = openRegister();
		Driver.click(register, R.id.terms);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView terms = (TextView) dialog.findViewById(R.id.terms);
		// The terms dialog's text starts with the terms heading and a newline.
		assertTrue(terms.getText().toString().startsWith("Condiciones de uso de Menuterraneus\n"));
	}

	@Test
	public void facebookSignUpAfterACancelWithoutBirthdayAsksCountryThenLogsIn() throws Exception {
		Activity register = openRegister();
		Driver.click(register, R.id.facebook);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginTest.signedInOnFacebook("Rui Costa", "rui@example.com", null, "pt_PT");
		Driver.click(register, R.id.facebook);
		// The locale "pt_PT" preselects "Portugal"; the zip "1000-001" is stored exactly as typed.
		Intent next = LoginTest.answerCountryDialog(register, "Portugal", "1000-001");
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		Store.User user = state.userByEmail("rui@example.com");
		assertTrue(user.facebook);
		assertEquals("PT", user.country);
		assertEquals("1000-001", user.cp);
		// Without a Facebook birthday, the account's birth date is stored as an empty string.
		assertEquals("", user.birth);
	}
}
