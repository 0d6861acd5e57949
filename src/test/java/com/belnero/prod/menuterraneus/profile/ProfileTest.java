/*
 * Robolectric tests for the profile pager, PagerProfile, and the AddSon and SchoolSearch screens
 * it starts, run against an in-process stub server whose Store holds the signed-in user's data.
 * Each test opens the pager, works one of its five pages through their views, waits for the toast
 * that ends the exchange, and then checks the Store, the preferences or the next started intent.
 * The page indexes run 0 menu options, 1 own profile, 2 couple, 3 sons, 4 password, the order the
 * drawer test checks. When a test changes the Store directly, it does so while holding the Store's
 * lock.
 */
package com.belnero.prod.menuterraneus.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;

import stubserver.Menus;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Robolectric's application, used to build intents, resolve string resources and reach the
	 * default shared preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set in setUp before every test. Tests seed data through it and read back what the server
	 * stored.
	 */
	private Store st;
	/**
	 * The account signed in by setUp. Tests compare its fields and areas with what the screens
	 * saved.
	 */
	private Store.User user;

	/**
	 * Runs after every test. search() calls the same Driver.settle before a spinner pick so that a
	 * school list still loading cannot replace the chosen one.
	 */
	@After
	public void settle() throws Exception {
		Driver.settle();
	}

	@Before
	public void setUp() {
		st = Driver.server().state();
		// Clears both the Facebook signed-in account and the active session, so a session left by
		// an earlier test cannot reach this one.
		com.facebook.Session.setSignedInAccount(null);
		com.facebook.Session.setActiveSession(null);
		// The own-profile test expects this account to show zip 28001, birth date 20-05-1980 and
		// country España. The password tests rely on secret1 being its current password.
		user = Driver.signIn("Ana", "ana@example.com", "secret1");
	}

	/** The intent of Home's drawer entry "profile". */
	private Intent fromHome() {
		// Carries no selected_page extra. Tests that need a given page read it through page()
		// instead.
		return new Intent(app, PagerProfile.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	private static PagerProfile open(Intent intent) throws Exception {
		final PagerProfile profile = Driver.launch(PagerProfile.class, intent);
		// Waits for page 4, the last one, to have a view. Only then do callers reach into any
		// page.
		Driver.waitUntil(() -> page(profile, 4) != null);
		return profile;
	}

	private static ViewPager pager(Activity profile) {
		return (ViewPager) profile.findViewById(R.id.pager);
	}

	private static View page(PagerProfile profile, int i) {
		// Asks the adapter for the fragment at index i and returns its view. The result is null
		// until that fragment has built one, which is what open() polls on.
		return ((FragmentStatePagerAdapter) pager(profile).getAdapter()).getItem(i).getView();
	}

	/** AddSon from the sons page's add button, once it has loaded. */
	private static AddSon newSon(PagerProfile profile) throws Exception {
		// Index 3 is the sons page. Driver.follow hands back the activity the click started, cast
		// here to AddSon.
		page(profile, 3).findViewById(R.id.add_son).performClick();
		final AddSon add = (AddSon) Driver.follow(profile);
		// The add button becoming enabled is the test's sign that AddSon has finished loading.
		// Typing before that point could be overwritten.
		Driver.waitUntil(() -> add.findViewById(R.id.add).isEnabled());
		return add;
	}

	private static TextView text(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	private static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	/**
	 * Throws ClassCastException if the id is not a checkable view. Callers pass radio buttons and
	 * check boxes.
	 */
	private static boolean checked(View parent, int id) {
		return ((CompoundButton) parent.findViewById(id)).isChecked();
	}

	private static void pick(Spinner spinner, String item) {
		// Selects every item that matches, so with duplicates the last one wins. With no match the
		// selection stays as it was.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (item.equals(spinner.getAdapter().getItem(i)))
				spinner.setSelection(i);
		// Runs the posted work, such as the spinner's selection listener, before the caller checks
		// its effect.
		Driver.idle();
	}

	private static void waitToast(String text) throws Exception {
		// Polls for toasts that follow a server answer. Toasts from checks done on the device
		// appear at once, so tests read those with Driver.toast() right after the click.
		Driver.waitUntil(() -> text.equals(Driver.toast()));
	}

	/** Taps the birth date field and sets the date in the dialog it opens (month 1..12). */
	private static void pickDate(View field, int year, int month, int day) {
		// A bare ACTION_DOWN at (0,0) is enough to open the date dialog. A performClick is not
		// used here.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Driver.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.idle();
	}

	private Intent nextIntent() {
		// Robolectric's shadow removes the intent it returns, so each call yields the next unread
		// start, or null once none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	private List<Map<String, String>> sons() {
		// The user's server-side list of son records, each one a map of string fields.
		return user.area("sons", ArrayList::new);
	}

	private Map<String, String> profileState() {
		// The user's server-side profile map: couple_email, couple_name, no_sons and
		// default_son_id.
		return user.area("profile", LinkedHashMap::new);
	}

	/**
	 * Builds a son record the way the server stores it, with a fresh id from the Store, school
	 * level "1" and lunch_at_home "0". It appends the record to the list and returns the same map.
	 * Callers hold the Store's lock.
	 */
	private Map<String, String> son(String name, String birth, String schoolId, String school) {
		Map<String, String> son = new LinkedHashMap<String, String>();
		son.put("id", st.nextId("son"));
		son.put("name", name);
		son.put("birth", birth);
		son.put("school_id", schoolId);
		son.put("school_id_name", school);
		son.put("school_level", "1");
		son.put("lunch_at_home", "0");
		sons().add(son);
		return son;
	}

	/** The server's answer to a login with these credentials, as the app posts it. */
	private static String login(String email, String pass) throws Exception {
		// Posts the same form the app sends for a login, so the test can see which password the
		// server now accepts.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/api?").openConnection();
		c.setDoOutput(true);
		String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&pass=" + pass + "&api-auth=login&app-key-order=1&app-key-emp="
				+ StubServer.md5(email + ":" + pass);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole response body a single token.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void menuOptionsAreSavedSteerTheMenuAndLoadAgain() throws Exception {
		// Register's end opens page 0 with the "configure your menu" message
		PagerProfile profile = open(new Intent(app, PagerProfile.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("selected_page", 0).putExtra("showDialog", true));
		assertEquals(0, pager(profile).getCurrentItem());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.configure_menu_options), shadowOf(dialog).getMessage().toString());
		View page = page(profile, 0);
		// The defaults are normal skill, normal diet and a weekday menu. The three clicks below
		// pick the other choice in each group.
		assertTrue(checked(page, R.id.normal_skill) && checked(page, R.id.diet_normal) && checked(page, R.id.diary_menu));
		page.findViewById(R.id.basic_skill).performClick();
		page.findViewById(R.id.diet_light).performClick();
		page.findViewById(R.id.no_diary_menu).performClick();
		assertFalse(checked(page, R.id.normal_skill) || checked(page, R.id.diet_normal) || checked(page, R.id.diary_menu));
		page.findViewById(R.id.unique_dish).performClick();
		LinearLayout days = (LinearLayout) page.findViewById(R.id.unique_dish_container);
		// Indexes 2 to 9 are the eight day rows: 2 is the "all" row, 3 Monday and so on up to 9
		// Sunday.
		assertEquals(2 + 8, days.getChildCount());
		days.getChildAt(2).findViewById(R.id.dinner).performClick(); // "all" dinners
		days.getChildAt(3).findViewById(R.id.lunch).performClick(); // Monday lunch
		page.findViewById(R.id.save).performClick();
		waitToast("Opciones del men\u00fa guardadas correctamente.");

		Map<String, String> options = user.area("menu_options", LinkedHashMap::new);
		// The saved keys are Basico for basic skill, activity 0 for the light diet and
		// weekdays_menu No. 1_comida is Monday lunch, 2_comida Tuesday lunch, and every n_cena is
		// set to 1 by the single "all" dinners click.
		assertEquals("Basico", options.get("cooking_skills"));
		assertEquals("0", options.get("activity"));
		assertEquals("No", options.get("weekdays_menu"));
		assertEquals("1", options.get("pu_weekdays"));
		assertEquals("1", options.get("1_comida"));
		assertEquals("0", options.get("2_comida"));
		for (int day = 1; day <= 7; day++)
			assertEquals("1", options.get(day + "_cena"));
		// a menu generated afterwards follows them: single dish on Monday lunch and every dinner,
		// weekday lunches out
		synchronized (st) {
			Calendar c = Calendar.getInstance();
			for (Menus.Day day : Menus.generate(st, user, null).values()) {
				// day.date is parsed as yyyy-MM-dd so its weekday can be compared with the options
				// saved above.
				c.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day.date));
				int weekday = c.get(Calendar.DAY_OF_WEEK);
				assertEquals(day.date, weekday == Calendar.MONDAY ? "1" : "0", day.lunch.pu);
				assertEquals("1", day.dinner.pu);
				assertEquals(weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY, day.lunch.out);
			}
		}

		// A fresh pager must read the options back from the server. Child 9, Sunday's row, shows
		// the dinner that the "all" row set.
		page = page(open(fromHome()), 0);
		assertTrue(checked(page, R.id.basic_skill) && checked(page, R.id.diet_light) && checked(page, R.id.no_diary_menu));
		assertTrue(checked(page, R.id.unique_dish));
		days = (LinearLayout) page.findViewById(R.id.unique_dish_container);
		assertTrue(checked(days.getChildAt(3), R.id.lunch) && checked(days.getChildAt(9), R.id.dinner));
		assertFalse(checked(days.getChildAt(4), R.id.lunch));
	}

	@Test
	public void ownProfileChecksItsFieldsAndSaves() throws Exception {
		View page = page(open(fromHome()), 1);
		TextView name = text(page, R.id.name), birth = text(page, R.id.birth_date), email = text(page, R.id.email),
				zip = text(page, R.id.zipcode);
		Spinner country = (Spinner) page.findViewById(R.id.country);
		assertEquals("Ana", name.getText().toString());
		// The date is shown as dd-MM-yyyy, while the Store keeps yyyy-MM-dd, as the asserts at the
		// end show.
		assertEquals("20-05-1980", birth.getText().toString());
		assertEquals("ana@example.com", email.getText().toString());
		assertEquals("28001", zip.getText().toString());
		assertEquals("Espa\u00f1a", country.getSelectedItem());

		// The checks run in order (empty name, then bad email, then empty zip), and each one stops
		// the save with its own toast before any request is sent.
		name.setText("");
		page.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.no_own_name), Driver.toast());
		name.setText("Ana Mar\u00eda");
		email.setText("ana.example.com");
		page.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.no_own_email), Driver.toast());
		email.setText("ana.maria@example.com");
		zip.setText("");
		page.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.no_zip_code), Driver.toast());
		// A zip code with a dash is accepted as entered and reaches user.cp unchanged.
		zip.setText("4000-001");
		pickDate(birth, 1981, 3, 4);
		assertEquals("04-03-1981", birth.getText().toString());
		pick(country, "Portugal");
		page.findViewById(R.id.save).performClick();
		waitToast("Tus datos se han guardado correctamente.");

		assertEquals("Ana Mar\u00eda", user.name);
		assertEquals("ana.maria@example.com", user.email);
		assertEquals("4000-001", user.cp);
		// The spinner label Portugal is saved as the code PT.
		assertEquals("PT", user.country);
		assertEquals("1981-03-04", user.birth);
	}

	@Test
	public void partnerIsInvitedAndDeleted() throws Exception {
		// The first open fills the cache. The second open, on the next line, is the one under
		// test.
		open(fromHome()); // a second visit reads the profile through AQuery's file cache
		View page = page(open(fromHome()), 2);
		Button send = (Button) page.findViewById(R.id.send);
		// The send button's label shows the state of the page: couple while there is no partner,
		// delete_couple once one is invited.
		assertEquals(app.getString(R.string.couple), send.getText().toString());
		text(page, R.id.name).setText("Luis");
		// An email without @ is refused on the device with no_values, and nothing is sent.
		text(page, R.id.email).setText("luis");
		send.performClick();
		assertEquals(app.getString(R.string.no_values), Driver.toast());
		text(page, R.id.email).setText("luis@example.com");
		send.performClick();
		waitToast(app.getString(R.string.send_ok));
		assertEquals(app.getString(R.string.delete_couple), send.getText().toString());
		assertEquals("luis@example.com", profileState().get("couple_email"));
		assertEquals("Luis", profileState().get("couple_name"));

		// After the change, one open reads the new profile from the server and the next one reads
		// it from the cache. The partner's name must survive both.
		open(fromHome()); // changed here: from the server
		page = page(open(fromHome()), 2); // then from the cache again
		send = (Button) page.findViewById(R.id.send);
		assertEquals("Luis", text(page, R.id.name).getText().toString());
		// In the delete_couple state the same button deletes the partner. It then returns to
		// couple, clears the email field and removes couple_email on the server.
		send.performClick();
		waitToast(app.getString(R.string.deleted_couple));
		assertEquals(app.getString(R.string.couple), send.getText().toString());
		assertEquals("", text(page, R.id.email).getText().toString());
		assertNull(profileState().get("couple_email"));
	}

	@Test
	public void sonsPageListsSetsDefaultAndNoChildren() throws Exception {
		// no children yet: the page offers to say so
		View page = page(open(fromHome()), 3);
		LinearLayout rows = (LinearLayout) page.findViewById(R.id.scroll_content);
		// With no sons the list holds a single row whose action button offers to save "no
		// children".
		Button none = (Button) rows.getChildAt(0).findViewById(R.id.action_button);
		assertEquals("No tengo hijos", none.getText().toString());
		none.performClick();
		waitToast("Guardado: no tienes hijos.");
		// Saving "no children" removes that row and stores no_sons as "1".
		assertEquals(0, rows.getChildCount());
		assertEquals("1", profileState().get("no_sons"));

		Map<String, String> leo, mia;
		// Seeds two sons with Leo as the default, so the reopened page must show both and check
		// only Leo.
		synchronized (st) {
			leo = son("Leo", "2016-03-07", "1", "CEIP Miguel de Cervantes");
			mia = son("Mia", "2018-11-30", "6", "Escola Pia");
			profileState().put("default_son_id", leo.get("id"));
		}
		PagerProfile profile = open(fromHome());
		rows = (LinearLayout) page(profile, 3).findViewById(R.id.scroll_content);
		assertEquals(2, rows.getChildCount());
		View first = rows.getChildAt(0), second = rows.getChildAt(1);
		assertEquals("Leo", text(first, R.id.son_name).getText().toString());
		// The birth date 2016-03-07 is shown as 07-03-2016.
		assertEquals("07-03-2016", text(first, R.id.son_birth_date).getText().toString());
		assertEquals("CEIP Miguel de Cervantes", text(first, R.id.school_name).getText().toString());
		assertTrue(checked(first, R.id.default_son) && !checked(second, R.id.default_son));

		// add opens AddSon with the zip code and the default son's school; edit with the son
		page(profile, 3).findViewById(R.id.add_son).performClick();
		Intent add = nextIntent();
		assertEquals(AddSon.class.getName(), add.getComponent().getClassName());
		// Add passes the user's zip code and the default son's school id. Edit passes the whole
		// Son, which is matched here by its id.
		assertEquals("28001", add.getStringExtra("zipcode"));
		assertEquals("1", add.getStringExtra("school_id"));
		second.findViewById(R.id.edit_son).performClick();
		Intent edit = nextIntent();
		assertEquals(mia.get("id"), ((Son) edit.getSerializableExtra("son")).getSon_id());

		// Checking another son's default box makes it the default on the server and unchecks the
		// previous one on the page.
		second.findViewById(R.id.default_son).performClick();
		waitToast("Hijo por defecto cambiado correctamente.");
		assertFalse(checked(first, R.id.default_son));
		assertEquals(mia.get("id"), profileState().get("default_son_id"));
	}

	@Test
	public void sonIsAddedUpdatedAndDeleted() throws Exception {
		PagerProfile profile = open(fromHome());
		AddSon add = newSon(profile);
		// Madrid is preselected before the test touches the province spinner.
		assertEquals("Madrid", ((Spinner) add.findViewById(R.id.province)).getSelectedItem());
		// The required fields are checked in order: name, then school, then birth date. Each one
		// blocks the add with its own toast.
		Driver.click(add, R.id.add);
		assertEquals(app.getString(R.string.no_son_name), Driver.toast());
		text(add, R.id.name).setText("Leo");
		Driver.click(add, R.id.add);
		assertEquals(app.getString(R.string.no_school), Driver.toast());
		text(add, R.id.school).setText("CEIP Miguel de Cervantes");
		Driver.click(add, R.id.add);
		assertEquals(app.getString(R.string.no_birth_date), Driver.toast());
		pickDate(add.findViewById(R.id.birth_date), 2016, 3, 7);
		// The level label Primaria is stored as school_level "1".
		pick((Spinner) add.findViewById(R.id.school_level), "Primaria");
		Driver.click(add, R.id.add);
		waitToast("Hijo a\u00f1adido correctamente.");
		assertEquals(1, sons().size());
		Map<String, String> leo = sons().get(0);
		assertEquals("Leo", leo.get("name"));
		assertEquals("2016-03-07", leo.get("birth"));
		assertEquals("1", leo.get("school_id"));
		assertEquals("1", leo.get("school_level"));
		// The first son added becomes the default.
		assertEquals(leo.get("id"), profileState().get("default_son_id"));

		// back on the sons page, edit: new name and lunch at home
		Intent back = nextIntent();
		// The default of 1 passed here makes the assert fail if AddSon sent no selected_page at
		// all.
		assertEquals(3, back.getIntExtra("selected_page", 1));
		profile = open(back);
		assertEquals(3, pager(profile).getCurrentItem());
		View row = ((LinearLayout) page(profile, 3).findViewById(R.id.scroll_content)).getChildAt(0);
		assertEquals("Leo", text(row, R.id.son_name).getText().toString());
		row.findViewById(R.id.edit_son).performClick();
		final AddSon edit = (AddSon) Driver.follow(profile);
		Driver.waitUntil(() -> edit.findViewById(R.id.add).isEnabled());
		// In edit mode the school is prefilled and the delete button carries the delete_son label.
		assertEquals("CEIP Miguel de Cervantes", text(edit, R.id.school).getText().toString());
		assertEquals(app.getString(R.string.delete_son), text(edit, R.id.delete).getText().toString());
		text(edit, R.id.name).setText("Leonardo");
		Driver.click(edit, R.id.at_home_check);
		Driver.click(edit, R.id.add);
		waitToast("Hijo actualizado correctamente.");
		assertEquals(1, sons().size());
		// leo is still the map read from the Store earlier. The server updated that map in place,
		// so the new values show up through it.
		assertEquals("Leonardo", leo.get("name"));
		assertEquals("1", leo.get("lunch_at_home"));

		// delete asks first
		Driver.click(edit, R.id.delete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.delete_son_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("Hijo eliminado correctamente.");
		assertTrue(sons().isEmpty());
		profile = open(nextIntent());
		assertEquals(3, pager(profile).getCurrentItem());
		LinearLayout rows = (LinearLayout) page(profile, 3).findViewById(R.id.scroll_content);
		// Once the last son is deleted, the sons page offers "No tengo hijos" again.
		assertEquals("No tengo hijos", text(rows.getChildAt(0), R.id.action_button).getText().toString());
	}

	/** From AddSon's search icon; returns the AddSon that SchoolSearch's save starts, once its schools loaded. */
	private static AddSon search(AddSon add, String province, String type) throws Exception {
		// With a null province, the search saves the school it preselects from the zip code's
		// province. Otherwise it filters by province and type down to a single school before
		// saving.
		Driver.click(add, R.id.search_school);
		SchoolSearch search = (SchoolSearch) Driver.follow(add);
		final Spinner locality = (Spinner) search.findViewById(R.id.locality), school = (Spinner) search.findViewById(R.id.school);
		Driver.waitUntil(() -> school.getAdapter() != null);
		if (province != null) {
			// a school list still on its way would replace the one each pick asks for
			Driver.settle();
			pick((Spinner) search.findViewById(R.id.province), province);
			// A province pick is complete once the locality shows that province and the school
			// list holds two entries. The type pick then narrows it to one.
			Driver.waitUntil(() -> province.equals(locality.getSelectedItem()) && school.getAdapter().getCount() == 2);
			Driver.settle();
			pick((Spinner) search.findViewById(R.id.school_type), type);
			Driver.waitUntil(() -> school.getAdapter().getCount() == 1);
		}
		Driver.click(search, R.id.save);
		// Save starts a new AddSon rather than returning to the old one. The caller must use the
		// returned screen.
		final AddSon back = (AddSon) Driver.follow(search);
		Driver.waitUntil(() -> back.findViewById(R.id.add).isEnabled());
		return back;
	}

	@Test
	public void schoolSearchBringsTheChosenSchoolBack() throws Exception {
		PagerProfile profile = open(fromHome());
		AddSon add = newSon(profile);
		text(add, R.id.name).setText("Leo");
		// the zip code's province, first locality
		AddSon back = search(add, null, null);
		// Values typed before the search, such as the name, come back filled in on the new AddSon.
		assertEquals("Leo", text(back, R.id.name).getText().toString());
		assertEquals("CEIP Antonio de Nebrija", text(back, R.id.school).getText().toString());
		// with a birth date, another province and a type filter
		pickDate(back.findViewById(R.id.birth_date), 2017, 9, 1);
		// Barcelona filtered by Concertado leaves Escola Pia, the school with id 6, as the son()
		// seed in the sons test uses.
		back = search(back, "Barcelona", "Concertado");
		assertEquals("Barcelona", ((Spinner) back.findViewById(R.id.province)).getSelectedItem());
		assertEquals("Leo", text(back, R.id.name).getText().toString());
		assertEquals("01-09-2017", text(back, R.id.birth_date).getText().toString());
		assertEquals("Escola Pia", text(back, R.id.school).getText().toString());
		Driver.click(back, R.id.add);
		waitToast("Hijo a\u00f1adido correctamente.");
		assertEquals(1, sons().size());
		assertEquals("Leo", sons().get(0).get("name"));
		assertEquals("2017-09-01", sons().get(0).get("birth"));
		assertEquals("6", sons().get(0).get("school_id"));
	}

	@Test
	public void passwordChangeLogsInAgainWithTheNewOne() throws Exception {
		// The session token before the change. The waits below look for a different, non-empty
		// cmd_app.
		String oldSession = new com.belnero.prod.menuterraneus.helper.Helper(app).getCmdApp();
		View page = page(open(fromHome()), 4);
		text(page, R.id.actual_password).setText("secret1");
		text(page, R.id.new_password).setText("newpass1");
		// Mismatched new passwords are refused on the device with no_same_pass, and nothing is
		// sent.
		text(page, R.id.check_new_password).setText("newpass2");
		page.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.no_same_pass), Driver.toast());
		text(page, R.id.check_new_password).setText("newpass1");
		page.findViewById(R.id.save).performClick();
		waitToast("Contrase\u00f1a cambiada correctamente.");
		final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// After the change the app logs in again. It is done once the stored cmd_app is non-empty,
		// differs from the old token and maps to this user in the Store's sessions.
		Driver.waitUntil(() -> !prefs.getString("cmd_app", "").isEmpty() && !prefs.getString("cmd_app", "").equals(oldSession));
		assertEquals(user, st.sessions.get(prefs.getString("cmd_app", "")));
		assertEquals("", text(page, R.id.new_password).getText().toString());
		assertEquals("newpass1", user.pass);
		// Posting both passwords through login() shows the server now rejects the old one and
		// accepts the new one.
		assertTrue(login("ana@example.com", "secret1").contains("\"success\":\"false\""));
		assertTrue(login("ana@example.com", "newpass1").contains("\"success\":\"true\""));
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception {
		PagerProfile profile = open(fromHome());
		View menu = find(profile.getWindow().getDecorView());
		int[] pages = { R.id.menu_options, R.id.own_profile, R.id.couple, R.id.sons, R.id.password };
		// Going from the last entry down means each click after the first has to move the pager
		// away from the page just shown.
		for (int i = pages.length - 1; i >= 0; i--) {
			menu.findViewById(pages[i]).performClick();
			assertEquals(i, pager(profile).getCurrentItem());
		}
		// The home button opens the drawer. The profile entry only closes it, since this screen is
		// already open, and starts no activity.
		shadowOf(profile).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, ((View) menu.getParent()).getVisibility());
		menu.findViewById(R.id.profile).performClick();
		assertEquals(View.GONE, ((View) menu.getParent()).getVisibility());
		assertNull(nextIntent());
		// Each row holds a drawer entry, the activity class it starts relative to the app package,
		// and a url string resource, or 0 when there is no url extra to check.
		Object[][] screens = { { R.id.home, "home.Home", 0 }, { R.id.menu, "menu.PagerMenu", 0 }, { R.id.dishes, "dishes.Dishes", 0 },
				{ R.id.list, "shoppinglist.ShoppingList", 0 }, { R.id.help, "help.Help", 0 },
				{ R.id.coupon, "help.CustomWebView", R.string.coupon_url },
				{ R.id.nutricionist, "help.CustomWebView", R.string.nutricionist_url } };
		for (Object[] screen : screens) {
			menu.findViewById((Integer) screen[0]).performClick();
			Intent next = nextIntent();
			assertEquals("com.belnero.prod.menuterraneus." + screen[1], next.getComponent().getClassName());
			if ((Integer) screen[2] != 0)
				assertEquals(app.getString((Integer) screen[2]), next.getStringExtra("url"));
		}
	}

	/**
	 * Depth-first search for the first MenuScrollView under view. Returns null if there is none.
	 */
	private static View find(View view) {
		if (view instanceof MenuScrollView)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void serverWarningsShowAndChangeNothing() throws Exception {
		synchronized (st) {
			// A second account whose email is then typed into Ana's profile.
			st.addUser("Eva", "eva@example.com", "secret2", "ES", "28002", "");
		}
		PagerProfile profile = open(fromHome());
		text(page(profile, 1), R.id.email).setText("eva@example.com");
		page(profile, 1).findViewById(R.id.save).performClick();
		waitToast("Ya existe una cuenta con el email eva@example.com.");
		assertEquals("ana@example.com", user.email);
		// The default true means a missing key would fail this assert. The refusal must have
		// stored profileUpdated as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("profileUpdated", true));

		text(page(profile, 2), R.id.name).setText("Yo");
		// A partner email equal to the user's own is refused by the server, and the button keeps
		// its couple label.
		text(page(profile, 2), R.id.email).setText("ana@example.com");
		page(profile, 2).findViewById(R.id.send).performClick();
		waitToast("El email de tu pareja no puede ser el tuyo.");
		assertNull(profileState().get("couple_email"));
		assertEquals(app.getString(R.string.couple), text(page(profile, 2), R.id.send).getText().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("profileUpdated", true));

		// A wrong current password is refused by the server, and the stored password stays
		// secret1.
		text(page(profile, 4), R.id.actual_password).setText("wrong");
		text(page(profile, 4), R.id.new_password).setText("newpass1");
		text(page(profile, 4), R.id.check_new_password).setText("newpass1");
		page(profile, 4).findViewById(R.id.save).performClick();
		waitToast("La contrase\u00f1a actual no es correcta.");
		assertEquals("secret1", user.pass);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("profileUpdated", true));
	}

	@Test
	public void endedSessionClosesTheProfile() throws Exception {
		// Stores this session token before launch. The pager is expected to finish on its own and
		// show no_available.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cmd_app", "ended").commit();
		final PagerProfile profile = Driver.launch(PagerProfile.class, fromHome());
		Driver.waitUntil(() -> profile.isFinishing());
		assertEquals(app.getString(R.string.no_available), Driver.toast());
	}

	@Test
	public void profileSavedWithoutBirthDateKeepsItEmptyAndTheNewEmailLogsInAfterAPasswordChange() throws Exception {
		synchronized (st) {
			// An empty birth date, which the save below must keep empty.
			user.birth = "";
		}
		PagerProfile profile = open(fromHome());
		text(page(profile, 1), R.id.email).setText("ana.maria@example.com");
		page(profile, 1).findViewById(R.id.save).performClick();
		waitToast("Tus datos se han guardado correctamente.");
		assertEquals("", user.birth);
		final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Read after the email change, so the wait below sees the login that the password change
		// makes under the new email.
		String oldSession = prefs.getString("cmd_app", "");
		View page = page(profile, 4);
		text(page, R.id.actual_password).setText("secret1");
		text(page, R.id.new_password).setText("newpass1");
		text(page, R.id.check_new_password).setText("newpass1");
		page.findViewById(R.id.save).performClick();
		Driver.waitUntil(() -> !prefs.getString("cmd_app", "").isEmpty() && !prefs.getString("cmd_app", "").equals(oldSession));
		assertEquals(user, st.sessions.get(prefs.getString("cmd_app", "")));
	}

	/** What a frame drawn a second later does to the pages (Robolectric's default graphics draw none). */
	private static void frame(PagerProfile profile) {
		// Advances the main looper by one second, then runs computeScroll so the pager's scroller
		// moves as a drawn frame would move it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager(profile).computeScroll();
	}

	@Test
	public void drawerPageEntryShowsThatPage() throws Exception {
		PagerProfile profile = open(fromHome());
		frame(profile);
		shadowOf(profile).clickMenuItem(android.R.id.home);
		frame(profile);
		Driver.click(profile, R.id.menu_options);
		frame(profile);
		int[] at = new int[2];
		page(profile, 0).getLocationOnScreen(at);
		// Checking the on-screen x position, not just getCurrentItem, shows that page 0 was
		// scrolled into view.
		assertEquals(0, at[0]);
	}

	@Test
	public void provincePickedForANewSonLeavesTheSchoolEmpty() throws Exception {
		PagerProfile profile = open(fromHome());
		AddSon add = newSon(profile);
		text(add, R.id.name).setText("Leo");
		pickDate(add.findViewById(R.id.birth_date), 2016, 3, 7);
		// Picking a province loads its school suggestions. The wait ends once the last suggestion
		// is Escola La Salle.
		pick((Spinner) add.findViewById(R.id.province), "Barcelona");
		final AutoCompleteTextView school = (AutoCompleteTextView) add.findViewById(R.id.school);
		Driver.waitUntil(() -> "Escola La Salle".equals(school.getAdapter().getItem(school.getAdapter().getCount() - 1)));
		// The school field stays empty after the province change.
		assertEquals("", school.getText().toString());
	}

	@Test
	public void savesSwitchToTheLanguageTheServerAnswers() throws Exception {
		// the device last stored Catalan; the account is in Spanish on the server
		final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Set again before each save, so that each save on its own must switch both the preference
		// and the default Locale to the "es" the server answers.
		prefs.edit().putString("lang", "ca").commit();
		PagerProfile profile = open(fromHome());
		page(profile, 0).findViewById(R.id.save).performClick();
		waitToast("Opciones del men\u00fa guardadas correctamente.");
		assertEquals("es", prefs.getString("lang", ""));
		assertEquals("es", Locale.getDefault().getLanguage());
		prefs.edit().putString("lang", "ca").commit();
		page(profile, 1).findViewById(R.id.save).performClick();
		waitToast("Tus datos se han guardado correctamente.");
		assertEquals("es", prefs.getString("lang", ""));
		assertEquals("es", Locale.getDefault().getLanguage());
	}

	@Test
	public void profileLoadsWhenTheUpdateStampRequestFails() throws Exception {
		// Swaps the stub's handler for that command for one that returns null. The own-profile
		// page must still load the user's name.
		StubServer.current().command("u,20", r -> null);
		View page = page(open(fromHome()), 1);
		assertEquals("Ana", text(page, R.id.name).getText().toString());
	}

	@Test
	public void noChildrenTappedAgainAfterARefusalIsSaved() throws Exception {
		View page = page(open(fromHome()), 3);
		// The same button is kept and tapped twice. A refused save must leave it in place and
		// usable.
		Button none = (Button) ((LinearLayout) page.findViewById(R.id.scroll_content)).getChildAt(0).findViewById(R.id.action_button);
		// a son added meanwhile on another device: the server refuses until he is deleted again
		Map<String, String> leo;
		synchronized (st) {
			// Added behind the page's back, so the first tap is refused with "Tienes hijos en tu
			// perfil." and no_sons is not stored.
			leo = son("Leo", "2016-03-07", "1", "CEIP Miguel de Cervantes");
		}
		none.performClick();
		waitToast("Tienes hijos en tu perfil.");
		synchronized (st) {
			sons().remove(leo);
		}
		none.performClick();
		waitToast("Guardado: no tienes hijos.");
		assertEquals("1", profileState().get("no_sons"));
	}

	@Test
	public void sonNameWithAnAmpersandIsSentWhole() throws Exception {
		AddSon add = newSon(open(fromHome()));
		// The name must reach the server whole, ampersand included.
		text(add, R.id.name).setText("Leo & Mia");
		text(add, R.id.school).setText("CEIP Miguel de Cervantes");
		pickDate(add.findViewById(R.id.birth_date), 2016, 3, 7);
		Driver.click(add, R.id.add);
		waitToast("Hijo a\u00f1adido correctamente.");
		assertEquals("Leo & Mia", sons().get(0).get("name"));
	}

	@Test
	public void schoolSearchSavedWithoutSchoolsAsksForOne() throws Exception {
		// a zip code in a province the server has no schools for
		synchronized (st) {
			// A zip code whose province has no schools on the server.
			user.cp = "41001";
		}
		AddSon add = newSon(open(fromHome()));
		Driver.click(add, R.id.search_school);
		SchoolSearch search = (SchoolSearch) Driver.follow(add);
		final Spinner locality = (Spinner) search.findViewById(R.id.locality);
		// The locality adapter being set is the test's sign that SchoolSearch has loaded.
		Driver.waitUntil(() -> locality.getAdapter() != null);
		Driver.click(search, R.id.save);
		assertEquals(app.getString(R.string.no_school), Driver.toast());
		// Saving with no school shows no_school, and the search screen stays open.
		assertFalse(search.isFinishing());
	}
}
