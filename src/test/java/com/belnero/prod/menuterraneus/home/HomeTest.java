/*
 * Robolectric tests of Home, the dashboard screen. Each test starts the stub server, signs a user
 * in and resets Home's static version-check flag through reflection. It then seeds the server's
 * Store inside synchronized(state), opens Home, and waits until the banner tag is visible as the
 * sign that the dashboard is drawn. Assertions read the shown texts by walking the view tree, and
 * also check the next started intent, dialogs, toasts and what the Store recorded. Helpers cover
 * the offline state, the dish row's popup actions, and push registration against rerouted server
 * endpoints.
 */
package com.belnero.prod.menuterraneus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.help.CustomWebView;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.login.Login;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.shoppinglist.DateSelection;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;

import stubserver.Menus;
import stubserver.Reply;
import stubserver.ShoppingCommands;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The server's Store. Tests read it freely but change it only while holding its lock.
	 */
	private Store state;
	private Store.User user;

	@After
	public void settle() throws Exception {
		// The handler installed by the push test is removed so it cannot fail later tests.
		AQUtility.setExceptionHandler(null);
		Driver.settle();
	}

	@Before
	public void setUp() throws Exception {
		state = Driver.server().state();
		user = Driver.signIn("Ana", "ana@example.com", "secreto1");
		firstStart();
	}

	/** Home's version check runs once per process (static flag): every test starts as the app does. */
	private static void firstStart() throws Exception {
		// update is static, so the field is set with a null instance. Setting it to true makes the
		// next Home run the version check again.
		Field update = Home.class.getDeclaredField("update");
		update.setAccessible(true);
		update.setBoolean(null, true);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Home as Helper opens it after a login. */
	private static Home open() {
		return Driver.launch(Home.class, new Intent(app(), Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	private static Home openDashboard() throws Exception {
		Home home = open();
		waitDashboard(home);
		return home;
	}

	private static void waitDashboard(Activity home) throws Exception {
		// A visible banner tag is taken as the sign that the dashboard finished drawing.
		Driver.waitUntil(() -> home.findViewById(R.id.banner_tag).getVisibility() == View.VISIBLE);
	}

	/**
	 * Collects only the TextViews that are shown, in depth-first order. Counts therefore cover
	 * visible lines only, e.g. a two-course meal card yields dish, label, dish, label = 4.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.isShown())
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/**
	 * Returns the first TextView with exactly this text in depth-first order, whether shown or
	 * not, or null when there is none.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Consumes the next started intent and asserts that it targets screen.
	 */
	private static Intent started(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static AlertDialog dialog() throws Exception {
		// Polls until a dialog is showing instead of reading it right away after the click or
		// launch.
		Driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks an entry of the dish row's quick-action grid. */
	private static void quickAction(Home home, String title) {
		// The active view opens a popup. The title is then found inside the latest popup's
		// content, and idling lets the click's work run.
		Driver.click(home, R.id.active);
		withText(shadowOf(app()).getLatestPopupWindow().getContentView(), title).performClick();
		Driver.idle();
	}

	private static View dishRow(Home home) {
		return home.findViewById(R.id.dish_rows_layout);
	}

	private static int badge(Home home) {
		// Reports which drawable resource the favorite badge was created from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) home.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The server's dish that the dish row shows. */
	private Store.Dish shownDish(Home home) {
		// Finds the dish by its displayed name; returns null if no server dish has that name.
		String name = ((TextView) dishRow(home).findViewById(R.id.dish_name)).getText().toString();
		for (Store.Dish dish : state.dishes.values())
			if (dish.name.equals(name))
				return dish;
		return null;
	}

	/**
	 * Offsets today by whole days, e.g. 1 is tomorrow, and formats the result with Store.day as
	 * the server's key for that day.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return Store.day(c.getTimeInMillis());
	}

	@Test
	public void versionCheckLastOptionalAndForced() throws Exception {
		openDashboard();
		// With the current version still in the server's list and none newer, no dialog appears.
		assertNull(ShadowDialog.getLatestDialog());

		synchronized (state) {
			// A newer listed version gives the optional dialog. Its negative button dismisses it,
			// and the dashboard then loads.
			state.versions.add("1.3.0");
		}
		firstStart();
		Home offered = open();
		AlertDialog optional = dialog();
		assertEquals(offered.getString(R.string.new_version), shadowOf(optional).getMessage().toString());
		optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitDashboard(offered);

		synchronized (state) {
			// Once the current version is gone, the dialog has no negative button. Its positive
			// button opens the store listing for the package, finishes Home, and the dashboard is
			// never drawn.
			state.versions.remove("1.2.0");
		}
		firstStart();
		Home forced = open();
		AlertDialog dialog = dialog();
		assertEquals(forced.getString(R.string.no_support), shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.idle();
		Intent store = shadowOf(forced).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.belnero.prod.menuterraneus", store.getData().getQueryParameter("id"));
		assertTrue(forced.isFinishing());
		assertNull(forced.findViewById(R.id.banner_tag));
	}

	@Test
	public void dashboardShowsNextMealListDishBannerAndAlerts() throws Exception {
		Menus.Day today;
		JSONArray pending;
		synchronized (state) {
			// Builds the menus and a week's list from them, and keeps the pending items. It then
			// changes tomorrow's dinner so the menu no longer matches the list.
			today = Menus.generate(state, user, null).get(day(0));
			ShoppingCommands.createFromMenu(state, user, day(0), day(6));
			pending = ShoppingCommands.listJson(state, user).getJSONObject("items").getJSONArray("no_purchased");
			Menus.Meal later = Menus.of(state, user).get(day(1)).dinner;
			// Toggles between ids 1 and 2, so the dish always differs from before.
			later.dish[0] = later.dish[0].equals("1") ? "2" : "1";
		}
		Home home = openDashboard();

		// From 16:00 the card shows dinner, and before that lunch; e.g. at 15:59 it shows lunch.
		boolean dinner = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16;
		Menus.Meal meal = dinner ? today.dinner : today.lunch;
		assertEquals((dinner ? "Cena" : "Comida") + " de hoy", ((TextView) home.findViewById(R.id.next_meal_tag)).getText());
		List<String> course = texts(home.findViewById(R.id.next_meal_layout));
		assertEquals(state.dishes.get(meal.dish[0]).name, course.get(0));
		assertEquals("Primer plato", course.get(1));
		assertEquals(state.dishes.get(meal.dish[1]).name, course.get(2));
		assertEquals(4, course.size());
		Driver.click(home, R.id.next_meal_layout);
		started(home, PagerMenu.class);

		List<String> items = texts(home.findViewById(R.id.shopping_list_layout));
		// Five pending names are shown, then a count line; e.g. 8 pending items give 3 in that
		// line.
		assertEquals(6, items.size());
		for (int i = 0; i < 5; i++)
			assertEquals(pending.getJSONObject(i).getJSONObject("ingredient").getString("name"), items.get(i));
		assertEquals("y " + (pending.length() - 5) + " m\u00e1s...", items.get(5));
		Driver.click(home, R.id.shopping_list_layout);
		started(home, ShoppingList.class);

		Store.Dish dish = shownDish(home);
		((View) dishRow(home).findViewById(R.id.dish_name).getParent()).performClick();
		Intent detail = started(home, DishDetail.class);
		assertEquals(dish.id, detail.getStringExtra("id"));
		assertTrue(detail.getBooleanExtra("menu", false));
		// The detail URL must carry the dish id right after the t3 parameter.
		assertTrue(detail.getStringExtra("url").contains("t3=d,9&id=" + dish.id + "&"));
		Driver.click(home, R.id.dish_tag);
		started(home, Dishes.class);

		assertEquals("Cupones para Ana", ((TextView) home.findViewById(R.id.banner_title)).getText().toString());
		Driver.click(home, R.id.banner_layout);
		assertEquals(StubServer.url("/pages/coupon"), started(home, CustomWebView.class).getStringExtra("url"));

		// The menu changed after the list was made: two alerts, the later on top; each X closes its own.
		LinearLayout root = (LinearLayout) home.findViewById(R.id.root);
		assertEquals("Tu men\u00fa ha cambiado", ((TextView) root.getChildAt(0).findViewById(R.id.alert_title)).getText());
		assertEquals("Completa tu perfil", ((TextView) root.getChildAt(1).findViewById(R.id.alert_title)).getText());
		root.getChildAt(1).findViewById(R.id.close).performClick();
		assertEquals("Tu men\u00fa ha cambiado", ((TextView) root.getChildAt(0).findViewById(R.id.alert_title)).getText());
		root.getChildAt(0).findViewById(R.id.close).performClick();
		// With both alerts closed, the alerts container is the root's first child again.
		assertEquals(R.id.alerts, root.getChildAt(0).getId());
	}

	@Test
	public void dishRowShareFavoriteAndPrecooked() throws Exception {
		Home home = openDashboard();
		Store.Dish shown = shownDish(home);
		String name = shown.name;
		// The badge stays hidden until the dish is flagged.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.favorite).getVisibility());

		quickAction(home, home.getString(R.string.qa_share));
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(name));

		quickAction(home, home.getString(R.string.qa_favorite));
		Driver.waitUntil(() -> "A\u00f1adido a favoritos".equals(Driver.toast()));
		// The flag must be stored on the server, not only shown on screen.
		assertEquals("1", user.flag(shown, "favorite"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.favorite).getVisibility());
		// Badge by flags: favorite only gives favorite_active, favorite plus precooked gives
		// fav_pre, and precooked only gives precooked.
		assertEquals(R.drawable.favorite_active, badge(home));

		quickAction(home, home.getString(R.string.qa_precooked));
		Driver.waitUntil(() -> "Marcado como precocinado".equals(Driver.toast()));
		assertEquals("1", user.flag(shown, "precooked"));
		assertEquals(R.drawable.fav_pre, badge(home));

		quickAction(home, home.getString(R.string.qa_favorite));
		Driver.waitUntil(() -> "Quitado de favoritos".equals(Driver.toast()));
		assertEquals("0", user.flag(shown, "favorite"));
		assertEquals(R.drawable.precooked, badge(home));
	}

	@Test
	public void emptyNextMealUploadsSchoolMenuAndGeneratesMenu() throws Exception {
		// A child tied to a known school lets the empty card offer to load the school menu.
		Map<String, String> son = new HashMap<String, String>();
		son.put("id", "1001");
		son.put("name", "Leo");
		son.put("school_id", state.schools.get(0).id);
		synchronized (state) {
			Menus.sons(user).add(son);
		}
		Home home = openDashboard();
		List<String> next = texts(home.findViewById(R.id.next_meal_layout));
		assertEquals(home.getString(R.string.empty_menu), next.get(0));
		assertEquals("Generar men\u00fa", next.get(1));
		assertEquals("Cargar men\u00fa escolar", next.get(2));
		List<String> list = texts(home.findViewById(R.id.shopping_list_layout));
		assertEquals(home.getString(R.string.empty_list), list.get(0));
		withText(home.findViewById(R.id.shopping_list_layout), home.getString(R.string.create_list)).performClick();
		started(home, DateSelection.class);

		withText(home.findViewById(R.id.next_meal_layout), "Cargar men\u00fa escolar").performClick();
		Driver.waitUntil(() -> "Men\u00fa escolar cargado".equals(Driver.toast()));
		// The upload is recorded under the child's id, with the school id as its value.
		assertEquals(state.schools.get(0).id, Menus.uploaded(user).get("1001"));
		started(home, PagerMenu.class);

		withText(home.findViewById(R.id.next_meal_layout), "Generar men\u00fa").performClick();
		AlertDialog generate = dialog();
		// do_option confirms generation; the dialog must then close and the menu screen open with
		// forceUpdate.
		generate.findViewById(R.id.do_option).performClick();
		Driver.waitUntil(() -> "Men\u00fa generado".equals(Driver.toast()));
		assertFalse(generate.isShowing());
		assertTrue(started(home, PagerMenu.class).getBooleanExtra("forceUpdate", false));
		Menus.Day today = Menus.of(state, user).get(day(0));
		assertTrue(today != null);

		// A fresh dashboard now shows the generated menu's first dish.
		Home again = openDashboard();
		boolean dinner = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16;
		Menus.Meal meal = dinner ? today.dinner : today.lunch;
		assertEquals(state.dishes.get(meal.dish[0]).name, texts(again.findViewById(R.id.next_meal_layout)).get(0));
	}

	/** Server rules the card rests on: a meal eaten out is skipped; a single-dish meal shows only that course. */
	@Test
	public void nextMealSkipsMealOutAndShowsSingleDish() throws Exception {
		Menus.Day today;
		synchronized (state) {
			// Lunch is marked as eaten out and dinner's pu is set to 2, so the card shows only
			// dinner's second dish at any hour.
			today = Menus.generate(state, user, null).get(day(0));
			today.lunch.out = true;
			today.dinner.pu = "2";
		}
		Home home = openDashboard();
		assertEquals("Cena de hoy", ((TextView) home.findViewById(R.id.next_meal_tag)).getText());
		List<String> course = texts(home.findViewById(R.id.next_meal_layout));
		assertEquals(2, course.size());
		assertEquals(state.dishes.get(today.dinner.dish[1]).name, course.get(0));
		assertEquals("Segundo plato", course.get(1));
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception {
		Home home = openDashboard();
		// Idling lets any peek of the drawer close before the test opens it itself.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(home.findViewById(R.id.home).isShown());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(home.findViewById(R.id.home).isShown());
		// The Home entry on Home only closes the drawer and starts nothing.
		Driver.click(home, R.id.home);
		assertFalse(home.findViewById(R.id.home).isShown());
		assertNull(shadowOf(home).getNextStartedActivity());

		int[] entries = { R.id.menu, R.id.dishes, R.id.list, R.id.help, R.id.profile };
		Class<?>[] screens = { PagerMenu.class, Dishes.class, ShoppingList.class, Help.class, PagerProfile.class };
		for (int i = 0; i < entries.length; i++) {
			shadowOf(home).clickMenuItem(android.R.id.home);
			Driver.click(home, entries[i]);
			started(home, screens[i]);
		}
		Driver.click(home, R.id.coupon);
		assertEquals(home.getString(R.string.coupon_url), started(home, CustomWebView.class).getStringExtra("url"));
		Driver.click(home, R.id.nutricionist);
		// Unlike Help, Home passes the nutritionist URL as an extra.
		assertEquals(home.getString(R.string.nutricionist_url), started(home, CustomWebView.class).getStringExtra("url"));

		goOffline();
		for (int id : new int[] { R.id.coupon, R.id.nutricionist }) {
			Driver.click(home, id);
			assertNull(shadowOf(home).getNextStartedActivity());
			assertEquals(home.getString(R.string.no_available), Driver.toast());
		}
	}

	/** Offline, Home draws the dashboard it cached online; with nothing cached it goes to the background. */
	@Test
	public void offlineUsesTheCachedDashboard() throws Exception {
		// One online visit caches the dashboard for this user, so the offline open still shows the
		// banner title.
		openDashboard();
		goOffline();
		Home cached = open();
		assertEquals("Cupones para Ana", ((TextView) cached.findViewById(R.id.banner_title)).getText().toString());

		// A different user has no cache. Offline, Home shows the no_available toast and hides the
		// banner tag.
		Driver.signIn("Eva", "eva@example.com", "secreto2");
		Home none = open();
		assertEquals(none.getString(R.string.no_available), Driver.toast());
		assertEquals(View.GONE, none.findViewById(R.id.banner_tag).getVisibility());
	}

	@Test
	public void endedSessionClearsPreferencesAndLoginStays() throws Exception {
		synchronized (state) {
			// With every session removed, Home must send the user to Login and clear the stored
			// command and email.
			state.sessions.clear();
		}
		Home home = open();
		Driver.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent login = started(home, Login.class);
		Helper helper = new Helper(app());
		assertEquals("", helper.getCmdApp());
		assertEquals("", helper.getPreferences().getString("email", ""));
		// Login launched with that intent must stay open and start nothing.
		Activity shown = Driver.launch(Login.class, login);
		assertNull(shadowOf(shown).getNextStartedActivity());
		assertFalse(shown.isFinishing());
	}

	@Test
	public void pushRegistersSubscribesAndPushedMessageShowsAsAlert() throws Exception {
		openDashboard();
		// The same preferences file the push code uses, named with Selector's simple name.
		final android.content.SharedPreferences push = app().getSharedPreferences(Selector.class.getSimpleName(), Context.MODE_PRIVATE);
		Driver.waitUntil(() -> !push.getString("recipientId", "").isEmpty() && !push.getString("registration_id", "").isEmpty());
		// The campaign's subscriber entry pairs the stored registration id with the user's email.
		String[] subscriber = state.campaigns.get(0).subscribers.get(push.getString("recipientId", ""));
		assertEquals(push.getString("registration_id", ""), subscriber[0]);
		assertEquals("ana@example.com", subscriber[1]);
		assertEquals(12, push.getInt("appVersion", 0));

		// A broadcast with the push receive action and this package stands in for an incoming push
		// message.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("title", "Nuevo men\u00fa").putExtra("message", "Ya tienes el men\u00fa de la semana");
		app().sendBroadcast(message);
		Driver.idle();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification must reopen Home with the push extra set.
		assertTrue(tap.getBooleanExtra("push", false));

		Home home = Driver.launch(Home.class, tap);
		waitDashboard(home);
		LinearLayout alerts = (LinearLayout) home.findViewById(R.id.alerts);
		assertEquals(1, alerts.getChildCount());
		assertEquals("Nuevo men\u00fa", ((TextView) alerts.findViewById(R.id.alert_title)).getText());
		assertEquals("Ya tienes el men\u00fa de la semana", ((TextView) alerts.findViewById(R.id.alert_message)).getText());
		// Opening from the tap shows the message as one alert and clears both the stored
		// notifications and the shown ones.
		assertTrue(app().getSharedPreferences("notifications", 0).getAll().isEmpty());
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		alerts.findViewById(R.id.close).performClick();
		assertEquals(0, alerts.getChildCount());
	}

	/** Home's start on a device without a push registration, up to the reply that answered counts. */
	private static void registerPush(android.content.SharedPreferences push, AtomicInteger answered) throws Exception {
		// Clearing the push preferences and the version flag makes this open behave like a first
		// start on a new device.
		push.edit().clear().commit();
		firstStart();
		int before = answered.get();
		open();
		// Waits for a new answer from a rerouted endpoint, a stored registration id, and no AQuery
		// request still running, so every handler has finished.
		Driver.waitUntil(() -> answered.get() > before && !push.getString("registration_id", "").isEmpty()
				&& AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		assertEquals("", push.getString("recipientId", ""));
	}

	/** A refused subscription, a failed campaign request, an empty campaign list: no recipient stored, no handler fails. */
	@Test
	public void pushWithoutSubscriptionOrCampaignsStoresNoRecipient() throws Exception {
		// Any exception inside an AQuery callback fails the test.
		AQUtility.setExceptionHandler((thread, e) -> {
			throw new AssertionError("AQuery handler failed", e);
		});
		android.content.SharedPreferences push = app().getSharedPreferences(Selector.class.getSimpleName(), Context.MODE_PRIVATE);
		AtomicInteger answered = new AtomicInteger();
		StubServer server = StubServer.current();
		// Routes stay replaced for the later runs, so either endpoint may raise the counter;
		// registerPush only needs it to grow.
		server.route("/subscribe/", r -> {
			answered.incrementAndGet();
			return Reply.error(403, "Suscripci\u00f3n rechazada.");
		});
		registerPush(push, answered);
		server.route("/campaigns", r -> {
			answered.incrementAndGet();
			return Reply.error(503, "Servicio no disponible.");
		});
		registerPush(push, answered);
		server.route("/campaigns", r -> {
			answered.incrementAndGet();
			return new JSONArray();
		});
		registerPush(push, answered);
	}
}
