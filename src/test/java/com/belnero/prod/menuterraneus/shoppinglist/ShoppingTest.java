/*
 * Robolectric tests that drive the shopping-list screens against a stub server, then check both
 * what the screen shows and what the server's Store holds. setUp signs a user in and generates
 * menus. Each test then builds or opens a list and acts through views, menu items and dialogs.
 * Helpers read the stored list as JSON (list, stored, names) and the screen as row names (shown,
 * row), so each check compares the two sides. Every Store access is wrapped in synchronized
 * (state()); holding that lock also keeps the server from answering, which
 * newItemTypedBeforeTheIngredientsArriveIsAdded relies on.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.androidquery.callback.AjaxCallback;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;

import stubserver.Menus;
import stubserver.ShoppingCommands;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {
	/**
	 * Groups searched by stored, in this order. Names longer than one character are arrays
	 * directly under items; the one-letter ones sit under items.common_ingredients. names uses the
	 * same length rule.
	 */
	private static final String[] GROUPS = { "no_purchased", "purchased", "a", "b", "c" };
	/**
	 * User signed in by setUp, passed to every Store, Menus and ShoppingCommands call so they act
	 * on this user's menus and list.
	 */
	private Store.User user;

	@After
	public void settle() throws Exception {
		// Runs after every test, failed ones included; searchLeftThroughItsMenuItemCanStartAgain
		// also calls it mid-test so that pending list requests are answered before it reads the
		// rows.
		Driver.settle();
	}

	@Before
	public void setUp() {
		Driver.server();
		user = Driver.signIn("Ana Ruiz", "ana@example.com", "secreto1");
		// Both Facebook session slots are set to null so neither carries over from an earlier
		// test.
		com.facebook.Session.setSignedInAccount(null);
		com.facebook.Session.setActiveSession(null);
		// Menus are generated while the Store lock is held, so the server does not answer while
		// the menu is being built; the null third argument is passed as is.
		synchronized (state()) {
			Menus.generate(state(), user, null);
		}
	}

	private static Store state() {
		// StubServer.current() is read on every call, so the helper always follows the server set
		// up by Driver.server() for the running test.
		return StubServer.current().state();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String day(int fromToday) {
		// Adds whole days in milliseconds (86400000 per day) to now and lets Store.day format the
		// result: day(0) is today, day(1) tomorrow. Tests read the day of month as the text from
		// index 8 on.
		return Store.day(System.currentTimeMillis() + fromToday * 86400000L);
	}

	/** The stored list as the app reads it, or null. */
	private JSONObject list() throws Exception {
		// Returns null when the user has no list;
		// refreshOnThePageWithoutAListShowsTheListMadeMeanwhile and
		// nextBeforeTheListHasLoadedSendsNothing rely on that.
		synchronized (state()) {
			return ShoppingCommands.listJson(state(), user);
		}
	}

	/** A list made from the menu of today and the next two days (the state a created list leaves). */
	private JSONObject madeList() throws Exception {
		synchronized (state()) {
			// Covers day(0) through day(2) inclusive, three days, then reads the result back
			// through list.
			ShoppingCommands.createFromMenu(state(), user, day(0), day(2));
		}
		return list();
	}

	/** The stored item of that name and the group holding it (no_purchased, purchased, a, b, c), or null. */
	private Object[] stored(String name) throws Exception {
		// Returns the first match as {group name, item JSON}; a name present in two groups is
		// reported under the one that comes earlier in GROUPS. With no list, list() is null and
		// this call throws instead of returning null.
		JSONObject items = list().getJSONObject("items");
		for (String group : GROUPS) {
			JSONArray array = group.length() > 1 ? items.getJSONArray(group) : items.getJSONObject("common_ingredients").getJSONArray(group);
			for (int i = 0; i < array.length(); i++)
				if (array.getJSONObject(i).getJSONObject("ingredient").getString("name").equals(name))
					return new Object[] { group, array.getJSONObject(i) };
		}
		return null;
	}

	private List<String> names(String group) throws Exception {
		JSONObject items = list().getJSONObject("items");
		// Names come out in stored order, which the screen checks compare against row by row.
		JSONArray array = group.length() > 1 ? items.getJSONArray(group) : items.getJSONObject("common_ingredients").getJSONArray(group);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			names.add(array.getJSONObject(i).getJSONObject("ingredient").getString("name"));
		return names;
	}

	/** ShoppingList as Home's card starts it, once its items page has loaded. */
	private static ShoppingList openList() throws Exception {
		// The wait is on the items fragment's progress view, so the caller's assertions run only
		// after the first load has ended.
		final ShoppingList shopping = Driver.launch(ShoppingList.class,
				new Intent(app(), ShoppingList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		Driver.waitUntil(() -> page(shopping).getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return shopping;
	}

	private static ShoppingItems page(ShoppingList shopping) {
		// Pager item 0 is the items fragment; commonItemsPageAddsToTheList takes item 1 as
		// CommonItems.
		return (ShoppingItems) ((ShoppingListPagerAdapter) ((ViewPager) shopping.findViewById(R.id.pager)).getAdapter()).getItem(0);
	}

	/** Names of the item rows shown, in order ("" for a section separator). */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// Without an adapter, before loading, the result is empty; rows whose getItem() is null
		// are headers and give "".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			CommonItem row = (CommonItem) adapter.getItem(i);
			names.add(row.getItem() == null ? "" : row.getItem().getIngredient().getName());
		}
		return names;
	}

	/** The laid-out row showing that name. */
	private static View row(ListView list, String name) {
		// A ListView creates child views only for rows that fit its height, so it is measured and
		// laid out 1000 wide and 40000 tall to make rows far down the list children too.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 40000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without an item_name view, such as separators, give null and are skipped; the
			// first row with matching text is returned.
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
			if (text != null && text.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		// The error lists the shown names so a failure tells which rows were there.
		throw new AssertionError("no row " + name + " in " + shown(list));
	}

	private static void tap(ListView list, String name) {
		View row = row(list, name);
		int position = list.getPositionForView(row);
		// The id comes from the adapter at the row's position; idle then runs whatever the click
		// posted.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Driver.idle();
	}

	private static AlertDialog dialog() {
		// Always the latest dialog shown, so after a new dialog opens, every later press and
		// lookup acts on it rather than on an earlier one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button) {
		// The button is a DialogInterface constant such as BUTTON_POSITIVE; idle lets the click's
		// handler run before the caller checks anything.
		dialog().getButton(button).performClick();
		Driver.idle();
	}

	private static String plain(String text) {
		// Lowercases, splits accented letters into base letter plus mark with NFD, then drops
		// every non-ASCII character: "Limón" becomes "limon". Search checks compare in this form
		// so accents do not matter.
		return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\P{ASCII}", "");
	}

	private static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network stands for online; a null active network stands for offline.
		NetworkInfo info = online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	/** DateSelection as that screen started it, the two cells picked, then DishSelection with its days drawn. */
	private static DishSelection pickDays(Activity from, int start, int finish) throws Exception {
		final DateSelection dates = (DateSelection) Driver.follow(from);
		Driver.waitUntil(() -> dates.findViewById(R.id.date_layout).getVisibility() == View.VISIBLE);
		// The first click picks the start; next then asks for the finish (createListFromTheMenu
		// checks the finish_date title), and the second click picks it.
		Driver.click(dates, start);
		shadowOf(dates).clickMenuItem(R.id.next);
		Driver.click(dates, finish);
		shadowOf(dates).clickMenuItem(R.id.next);
		// The landscape qualifier is set before the dish screen is created, as
		// createListFromTheMenu does.
		RuntimeEnvironment.setQualifiers("+land");
		final DishSelection dishes = (DishSelection) Driver.follow(dates);
		// Waits until at least the first day card is drawn.
		Driver.waitUntil(() -> ((LinearLayout) dishes.findViewById(R.id.menu_content)).getChildCount() > 0);
		return dishes;
	}

	/** Siguiente on DishSelection, then the ShoppingList it opens, once loaded. */
	private static ShoppingList make(final DishSelection dishes) throws Exception {
		shadowOf(dishes).clickMenuItem(R.id.next);
		// Waits for a start to be pending before follow reads it.
		Driver.waitUntil(() -> shadowOf(dishes).peekNextStartedActivity() != null);
		final ShoppingList shopping = (ShoppingList) Driver.follow(dishes);
		Driver.waitUntil(() -> page(shopping).getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return shopping;
	}

	private static View firstDay(DishSelection dishes) {
		// Card for the first picked day.
		return ((LinearLayout) dishes.findViewById(R.id.menu_content)).getChildAt(0);
	}

	@Test
	public void createListFromTheMenu() throws Exception {
		// Without a list the items page offers to make one.
		final ShoppingList empty = openList();
		// actions_layout visible is the no-list state that offers generate_list.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.actions_layout).getVisibility());
		Driver.click(empty, R.id.generate_list);
		final DateSelection dates = (DateSelection) Driver.follow(empty);
		Driver.waitUntil(() -> dates.findViewById(R.id.date_layout).getVisibility() == View.VISIBLE);
		// The first cell is today: day of month text "07" from day(0) is shown as "7" because
		// parseInt drops the leading zero.
		assertEquals(Integer.toString(Integer.parseInt(day(0).substring(8))), ((TextView) dates.findViewById(R.id.day_1)).getText());
		shadowOf(dates).clickMenuItem(R.id.next);
		// Next with nothing picked only toasts and stays on the start choice.
		assertEquals(dates.getString(R.string.no_selected_date), Driver.toast());
		Driver.click(dates, R.id.day_2);
		shadowOf(dates).clickMenuItem(R.id.next);
		// day_2, tomorrow, becomes the start and the title turns to the finish prompt.
		assertEquals(dates.getString(R.string.finish_date), String.valueOf(dates.getSupportActionBar().getTitle()));
		Driver.click(dates, R.id.day_1);
		// A finish before the start is refused with before_date; day_4 is then picked, giving
		// day(1) to day(3), three cards.
		assertEquals(dates.getString(R.string.before_date), Driver.toast());
		Driver.click(dates, R.id.day_4);
		shadowOf(dates).clickMenuItem(R.id.next);

		RuntimeEnvironment.setQualifiers("+land");
		final DishSelection dishes = (DishSelection) Driver.follow(dates);
		final LinearLayout cards = (LinearLayout) dishes.findViewById(R.id.menu_content);
		Driver.waitUntil(() -> cards.getChildCount() == 3);
		List<Menus.Day> days;
		synchronized (state()) {
			// Menu days tomorrow through day(3), both ends inclusive, in key order, so index d
			// matches card d.
			days = new ArrayList<Menus.Day>(Menus.of(state(), user).subMap(day(1), true, day(3), true).values());
		}
		assertEquals(state().dishes.get(days.get(0).lunch.dish[0]).name,
				((TextView) cards.getChildAt(0).findViewById(R.id.lunch1_dish)).getText().toString());
		// Off: the first day's first lunch dish and the second day's second dinner dish.
		cards.getChildAt(0).findViewById(R.id.lunch1).performClick();
		cards.getChildAt(1).findViewById(R.id.dinner2).performClick();
		// The wait for a started screen means the list was sent; list() is read from the server
		// after that.
		shadowOf(dishes).clickMenuItem(R.id.next);
		Driver.waitUntil(() -> shadowOf(dishes).peekNextStartedActivity() != null);

		JSONObject made = list();
		assertEquals(day(1), made.getString("start_date"));
		assertEquals(day(3), made.getString("end_date"));
		Set<String> expected = new HashSet<String>();
		// Expected dish ids: 3 days, lunch and dinner, 3 slots each, 18 slots less the two struck
		// ones. The set collapses duplicates and the empty id of an unused slot is removed below.
		for (int d = 0; d < 3; d++)
			for (String eat : new String[] { "lunch", "dinner" })
				for (int slot = 0; slot < 3; slot++)
					if (!(d == 0 && eat.equals("lunch") && slot == 0) && !(d == 1 && eat.equals("dinner") && slot == 1))
						expected.add(days.get(d).meal(eat).dish[slot]);
		expected.remove("");
		Set<String> used = new HashSet<String>();
		// The dishIds referenced by the no_purchased items must equal the expected set exactly: no
		// struck dish and no missing one.
		JSONArray items = made.getJSONObject("items").getJSONArray("no_purchased");
		for (int i = 0; i < items.length(); i++) {
			JSONArray dishData = items.getJSONObject(i).getJSONObject("ingredient").getJSONArray("dishData");
			for (int j = 0; j < dishData.length(); j++)
				used.add(dishData.getJSONObject(j).getString("dishId"));
		}
		assertEquals(expected, used);

		final ShoppingList shopping = (ShoppingList) Driver.follow(dishes);
		// More than three rows means at least one item besides the two separators and the commons
		// row.
		Driver.waitUntil(() -> shown((ListView) shopping.findViewById(R.id.shop_list)).size() > 3);
		List<String> rows = shown((ListView) shopping.findViewById(R.id.shop_list));
		// Expected screen: separator, waiting items in stored order, separator of the empty
		// purchased part, check_commons row.
		List<String> expectedRows = new ArrayList<String>(Arrays.asList(""));
		expectedRows.addAll(names("no_purchased"));
		expectedRows.addAll(Arrays.asList("", shopping.getString(R.string.check_commons)));
		assertEquals(expectedRows, rows);
		List<String> sections = Arrays.asList(shopping.getResources().getStringArray(R.array.shop_categories));
		// Stored items follow shop_categories order: each section index must be at least the one
		// before, so 0, 0, 2, 5 passes and 2, 1 fails.
		int last = 0;
		for (int i = 0; i < items.length(); i++) {
			int section = sections.indexOf(items.getJSONObject(i).getJSONObject("ingredient").getString("section"));
			assertTrue("grouped by section", section >= last);
			last = section;
		}
	}

	@Test
	public void itemsPageEditsShopsFiltersAndSearches() throws Exception {
		madeList();
		List<String> waiting = names("no_purchased");
		// Three items with separate roles: first gets a comment, second is bought, third is
		// deleted.
		String first = waiting.get(0), second = waiting.get(1), third = waiting.get(2);
		final ShoppingList shopping = openList();
		final ListView list = (ListView) shopping.findViewById(R.id.shop_list);
		// Before any mode is chosen, rows show the delete icon.
		assertEquals(View.VISIBLE, row(list, first).findViewById(R.id.delete).getVisibility());

		// Details: the dishes using the item; the comment typed in edit mode is stored.
		row(list, first).findViewById(R.id.next).performClick();
		Driver.idle();
		assertEquals(first, shadowOf(dialog()).getTitle().toString());
		JSONObject item = (JSONObject) stored(first)[1];
		// The details dialog has one child in dishes_layout per dishData entry of the stored item.
		assertEquals(item.getJSONObject("ingredient").getJSONArray("dishData").length(),
				((LinearLayout) dialog().findViewById(R.id.dishes_layout)).getChildCount());
		((EditText) dialog().findViewById(R.id.comment)).setText("los maduros");
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.waitUntil(() -> "los maduros".equals(((JSONObject) stored(first)[1]).getString("comment")));

		// Category filter, then all again.
		Spinner sections = (Spinner) page(shopping).getView().findViewById(R.id.sections);
		String section = item.getJSONObject("ingredient").getString("section");
		// Spinner positions follow shop_categories, so the section's index in that array selects
		// it; position 0 is used below to show all again.
		sections.setSelection(Arrays.asList(shopping.getResources().getStringArray(R.array.shop_categories)).indexOf(section));
		Driver.idle();
		// Every non-separator row shown belongs to the chosen section.
		for (String name : shown(list))
			if (!name.isEmpty())
				assertEquals(section, ((JSONObject) stored(name)[1]).getJSONObject("ingredient").getString("section"));
		assertTrue(shown(list).contains(first));
		sections.setSelection(0);
		Driver.idle();
		assertTrue(shown(list).contains(third));

		// Shop mode: no delete icons; a tap moves the item to the purchased part, also on the server.
		Driver.click(shopping, R.id.shop_mode);
		// INVISIBLE, not GONE, so the row keeps its layout.
		assertEquals(View.INVISIBLE, row(list, second).findViewById(R.id.delete).getVisibility());
		tap(list, second);
		Driver.waitUntil(() -> "purchased".equals(stored(second)[0]));
		// A position after the last separator is the purchased part.
		Driver.waitUntil(() -> shown(list).indexOf(second) > shown(list).lastIndexOf(""));

		// Refresh: the list comes again from t3=l,7.
		shadowOf(shopping).clickMenuItem(R.id.refresh);
		// Waits for that marker in the server log, left by the refresh request.
		Driver.waitUntil(() -> state().log.toString().contains("t3=l,7"));
		// Expected after refresh: separator, waiting items, separator, purchased items including
		// second, commons row.
		final List<String> refreshed = new ArrayList<String>(Arrays.asList(""));
		refreshed.addAll(names("no_purchased"));
		refreshed.add("");
		refreshed.addAll(names("purchased"));
		refreshed.add(shopping.getString(R.string.check_commons));
		Driver.waitUntil(() -> shown(list).equals(refreshed));
		assertTrue(refreshed.indexOf(second) > refreshed.lastIndexOf(""));

		// Edit mode with a search going on: the found row is the one deleted, after confirmation.
		Driver.click(shopping, R.id.edit_mode);
		// Menu item 0 opens the search; searchLeftThroughItsMenuItemCanStartAgain closes it with
		// the same item.
		shadowOf(shopping).clickMenuItem(0);
		SearchView search = (SearchView) field(page(shopping), "searchView");
		// The query is the first three characters of third's accent-free lowercase name, e.g.
		// "Limón" gives "lim"; each shown row must contain it in the same form.
		final String query = plain(third).substring(0, 3);
		String thirdSection = ((JSONObject) stored(third)[1]).getJSONObject("ingredient").getString("section");
		search.setQuery(query, false);
		// No separator rows while a search is showing.
		Driver.waitUntil(() -> !shown(list).contains(""));
		for (String name : shown(list))
			assertTrue(plain(name).contains(query));
		row(list, third).findViewById(R.id.delete).performClick();
		Driver.idle();
		assertEquals(shopping.getString(R.string.delete_item), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.waitUntil(() -> stored(third) == null);
		assertFalse(shown(list).contains(third));
		assertEquals("no_purchased", stored(first)[0]);
		// Two fewer waiting items: second was bought and third deleted.
		assertEquals(waiting.size() - 2, names("no_purchased").size());

		// The search emptied shows every row again; neither that nor a section change brings the deleted row back.
		search.setQuery("", false);
		Driver.waitUntil(() -> shown(list).contains(""));
		assertTrue(shown(list).contains(first));
		assertFalse(shown(list).contains(third));
		// The deleted item's own section is the filter most likely to show it again.
		sections.setSelection(Arrays.asList(shopping.getResources().getStringArray(R.array.shop_categories)).indexOf(thirdSection));
		Driver.idle();
		assertFalse(shown(list).contains(third));
	}

	private static Object field(Object of, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's exact class, not inherited
		// ones, and throws NoSuchFieldException otherwise; setAccessible allows reading private
		// fields.
		Field field = of.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	@Test
	public void commonItemsPageAddsToTheList() throws Exception {
		madeList();
		final ShoppingList shopping = openList();
		((ViewPager) shopping.findViewById(R.id.pager)).setCurrentItem(1);
		final ListView commons = (ListView) shopping.findViewById(R.id.common_list);
		List<String> a = names("a"), b = names("b"), c = names("c");
		// The count is three header rows plus the items of groups a, b and c.
		Driver.waitUntil(() -> commons.getAdapter() != null && commons.getAdapter().getCount() == 3 + a.size() + b.size() + c.size());
		// Headers sit at 0, 1 + a.size() and 2 + a.size() + b.size(): with 4 a items and 2 b
		// items, at 0, 5 and 8.
		assertEquals(shopping.getString(R.string.a_common), ((CommonItem) commons.getAdapter().getItem(0)).getTitle());
		assertEquals(shopping.getString(R.string.b_common), ((CommonItem) commons.getAdapter().getItem(1 + a.size())).getTitle());
		assertEquals(shopping.getString(R.string.c_common), ((CommonItem) commons.getAdapter().getItem(2 + a.size() + b.size())).getTitle());
		// a's rows follow its header in stored order.
		assertEquals(a, shown(commons).subList(1, 1 + a.size()));

		row(commons, b.get(0)).findViewById(R.id.next).performClick();
		Driver.idle();
		assertEquals(b.get(0), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_NEGATIVE);

		// Adding toasts common_added, moves the item to no_purchased on the server and drops its
		// row from this page.
		row(commons, a.get(0)).findViewById(R.id.add).performClick();
		Driver.idle();
		assertEquals(shopping.getString(R.string.common_added), Driver.toast());
		Driver.waitUntil(() -> "no_purchased".equals(stored(a.get(0))[0]));
		assertFalse(shown(commons).contains(a.get(0)));

		// Neither an emptied search nor a section change brings the added row back.
		final List<String> rest = shown(commons);
		CommonItems page = (CommonItems) ((ShoppingListPagerAdapter) ((ViewPager) shopping.findViewById(R.id.pager)).getAdapter()).getItem(1);
		shadowOf(shopping).clickMenuItem(0);
		SearchView search = (SearchView) field(page, "searchView");
		// "zzz" matches no row, so the list empties.
		search.setQuery("zzz", false);
		Driver.waitUntil(() -> shown(commons).isEmpty());
		search.setQuery("", false);
		Driver.waitUntil(() -> shown(commons).equals(rest));
		String section = ((JSONObject) stored(a.get(0))[1]).getJSONObject("ingredient").getString("section");
		((Spinner) page.getView().findViewById(R.id.sections)).setSelection(
				Arrays.asList(shopping.getResources().getStringArray(R.array.shop_categories)).indexOf(section));
		Driver.idle();
		assertFalse(shown(commons).contains(a.get(0)));
	}

	@Test
	public void newItemDialogAddsKnownAndFreeTextItems() throws Exception {
		madeList();
		// A known ingredient: the first name in group b.
		final String known = names("b").get(0);
		final ShoppingList shopping = openList();

		shadowOf(shopping).clickMenuItem(R.id.new_dish);
		Driver.waitUntil(() -> ((AutoCompleteTextView) dialog().findViewById(R.id.name)).getAdapter() != null);
		// The name suggestions hold every ingredient in the Store.
		assertEquals(state().ingredients.size(), ((AutoCompleteTextView) dialog().findViewById(R.id.name)).getAdapter().getCount());
		// OK with an empty name is refused with name_section_empty.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(shopping.getString(R.string.name_section_empty), Driver.toast());

		shadowOf(shopping).clickMenuItem(R.id.new_dish);
		Driver.waitUntil(() -> ((AutoCompleteTextView) dialog().findViewById(R.id.name)).getAdapter() != null);
		((AutoCompleteTextView) dialog().findViewById(R.id.name)).setText(known);
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.waitUntil(() -> "no_purchased".equals(stored(known)[0]));
		// A known name is stored with user_ingredient "0"; typed free text gets "1" below.
		assertEquals("0", ((JSONObject) stored(known)[1]).getString("user_ingredient"));
		// The tests continue on the ShoppingList that follow returns after an add.
		final ShoppingList again = (ShoppingList) Driver.follow(shopping);

		shadowOf(again).clickMenuItem(R.id.new_dish);
		Driver.waitUntil(() -> ((AutoCompleteTextView) dialog().findViewById(R.id.name)).getAdapter() != null);
		((AutoCompleteTextView) dialog().findViewById(R.id.name)).setText("Pan de molde");
		((Spinner) dialog().findViewById(R.id.section)).setSelection(5);
		((EditText) dialog().findViewById(R.id.comment)).setText("integral");
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.waitUntil(() -> stored("Pan de molde") != null);
		JSONObject added = (JSONObject) stored("Pan de molde")[1];
		assertEquals("1", added.getString("user_ingredient"));
		// Spinner position 5 is stored as shop_categories[5].
		assertEquals(again.getResources().getStringArray(R.array.shop_categories)[5], added.getJSONObject("ingredient").getString("section"));
		assertEquals("integral", added.getString("comment"));
		final ShoppingList last = (ShoppingList) Driver.follow(again);
		Driver.waitUntil(() -> shown((ListView) last.findViewById(R.id.shop_list)).contains("Pan de molde"));
		assertTrue(shown((ListView) last.findViewById(R.id.shop_list)).contains(known));
	}

	@Test
	public void newListKeepsTheCheckedItems() throws Exception {
		String oldId = madeList().getString("id");
		List<String> waiting = names("no_purchased");
		final ShoppingList shopping = openList();
		shopping.findViewById(R.id.new_list).performClick();
		Driver.idle();
		ListView choices = dialog().getListView();
		// One choice per waiting item plus one more; position waiting.size() starts checked.
		assertEquals(waiting.size() + 1, choices.getCount());
		assertTrue(choices.isItemChecked(waiting.size()));
		// Clicking position 2 drops waiting item 1 in the expectation below, so here choice p
		// stands for waiting item p - 1.
		choices.performItemClick(null, 2, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		// A changed id means a new list replaced the old one; its purchased part starts empty.
		Driver.waitUntil(() -> !list().getString("id").equals(oldId));
		List<String> kept = new ArrayList<String>(waiting);
		kept.remove(1);
		Driver.waitUntil(() -> names("no_purchased").size() == kept.size());
		assertEquals(new HashSet<String>(kept), new HashSet<String>(names("no_purchased")));
		assertTrue(names("purchased").isEmpty());
		final ShoppingList fresh = (ShoppingList) Driver.follow(shopping);
		Driver.waitUntil(() -> shown((ListView) fresh.findViewById(R.id.shop_list)).containsAll(kept));
	}

	@Test
	public void changedMenuAsksOnceToModifyTheList() throws Exception {
		String id = madeList().getString("id");
		// Right after creation the list is not marked as needing a menu update.
		assertFalse(list().getBoolean("calendarUpdated"));
		// The dates were picked once before, with the menu as it was then.
		final DateSelection before = Driver.launch(DateSelection.class, new Intent(app(), DateSelection.class));
		Driver.waitUntil(() -> before.findViewById(R.id.date_layout).getVisibility() == View.VISIBLE);
		String changed;
		synchronized (state()) {
			Menus.Meal lunch = Menus.of(state(), user).get(day(1)).lunch;
			// Swapping between "1" and "2" always changes the dish; touch then marks the menu
			// changed.
			lunch.dish[0] = lunch.dish[0].equals("1") ? "2" : "1";
			changed = state().dishes.get(lunch.dish[0]).name;
			Menus.touch(state(), user);
		}
		assertTrue(list().getBoolean("calendarUpdated"));
		ShoppingList shopping = openList();
		// Opening the list asks with menu_change; the positive button leads to the date choice.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shopping.getString(R.string.menu_change), shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.idle();
		DishSelection dishes = pickDays(shopping, R.id.day_2, R.id.day_2);
		// The dish screen shows the new dish for day(1), the day_2 cell.
		assertEquals(changed, ((TextView) firstDay(dishes).findViewById(R.id.lunch1_dish)).getText().toString());

		// After the reset any dialog from the next open would be the latest; null means it is not
		// asked twice, and the same id means the list was kept.
		ShadowDialog.reset();
		openList();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(id, list().getString("id"));
	}

	@Test
	public void offlineChangesGoWithTheNextChange() throws Exception {
		madeList();
		List<String> waiting = names("no_purchased");
		final ShoppingList shopping = openList();
		final ListView list = (ListView) shopping.findViewById(R.id.shop_list);
		Driver.click(shopping, R.id.shop_mode);

		// Offline, a tap moves the row on screen while the server keeps no_purchased, and the
		// change waits as one entry in updatedItems.
		setOnline(false);
		tap(list, waiting.get(0));
		Driver.waitUntil(() -> shown(list).indexOf(waiting.get(0)) > shown(list).lastIndexOf(""));
		assertEquals("no_purchased", stored(waiting.get(0))[0]);
		assertEquals(1, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app()).getString("updatedItems", "[]")).length());

		// Back online, the next tap sends the queued change with its own and the queue ends as
		// "[]".
		setOnline(true);
		tap(list, waiting.get(1));
		Driver.waitUntil(() -> "purchased".equals(stored(waiting.get(1))[0]));
		assertEquals("purchased", stored(waiting.get(0))[0]);
		Driver.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getString("updatedItems", "").equals("[]"));
	}

	@Test
	public void failedSendKeepsTheQueue() throws Exception {
		madeList();
		List<String> waiting = names("no_purchased");
		final ShoppingList shopping = openList();
		final ListView list = (ListView) shopping.findViewById(R.id.shop_list);
		Driver.click(shopping, R.id.shop_mode);
		// The token the app keeps under cmd_app; removing it from the server's sessions makes the
		// server no longer know this session.
		String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("cmd_app", "");
		synchronized (state()) {
			state().sessions.remove(token);
		}
		tap(list, waiting.get(0));
		// Waits until a POST was logged and no AQuery callback is active, so the failed answer has
		// been handled; the queue keeps its one entry.
		Driver.waitUntil(() -> state().log.toString().contains("POST") && AjaxCallback.getActiveCount() == 0);
		Driver.idle();
		assertEquals(1, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app()).getString("updatedItems", "[]")).length());
		synchronized (state()) {
			// With the session restored, the next tap sends the queued change as well.
			state().sessions.put(token, user);
		}
		tap(list, waiting.get(1));
		Driver.waitUntil(() -> "purchased".equals(stored(waiting.get(1))[0]));
		assertEquals("purchased", stored(waiting.get(0))[0]);
	}

	@Test
	public void newListAfterAListFromTheMenuHoldsOnlyTheKeptItems() throws Exception {
		madeList();
		ShoppingList shopping = openList();
		Driver.click(shopping, R.id.modify_list);
		// day_2 to day_3 is tomorrow and the day after; the new list's waiting items are read from
		// the server.
		ShoppingList made = make(pickDays(shopping, R.id.day_2, R.id.day_3));
		final String madeId = list().getString("id");
		List<String> waiting = names("no_purchased");
		Driver.click(made, R.id.new_list);
		ListView choices = dialog().getListView();
		// After clicks at positions 0, 1 and 2 the assertion expects only the first two waiting
		// items kept.
		choices.performItemClick(null, 0, 0);
		choices.performItemClick(null, 1, 0);
		choices.performItemClick(null, 2, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		Driver.waitUntil(() -> !list().getString("id").equals(madeId));
		assertEquals(new HashSet<String>(waiting.subList(0, 2)), new HashSet<String>(names("no_purchased")));
	}

	@Test
	public void modifyingTheListKeepsItsStruckLunchAndDinnerDishes() throws Exception {
		madeList();
		ShoppingList shopping = openList();
		Driver.click(shopping, R.id.modify_list);
		DishSelection dishes = pickDays(shopping, R.id.day_2, R.id.day_2);
		// Strikes lunch1 and dinner1 of day(1) before making the list.
		firstDay(dishes).findViewById(R.id.lunch1).performClick();
		firstDay(dishes).findViewById(R.id.dinner1).performClick();
		ShoppingList made = make(dishes);

		Driver.click(made, R.id.modify_list);
		DishSelection again = pickDays(made, R.id.day_2, R.id.day_2);
		// Modifying again draws both dishes with STRIKE_THRU_TEXT_FLAG set.
		for (int dish : new int[] { R.id.lunch1_dish, R.id.dinner1_dish })
			assertTrue((((TextView) firstDay(again).findViewById(dish)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		make(again);
		Menus.Day day;
		synchronized (state()) {
			day = Menus.of(state(), user).get(day(1));
		}
		// Struck dishes are stored under dishes_info.dishes.deactivated, keyed by day, each meal
		// an array holding exactly the one struck dish id.
		JSONObject struck = list().getJSONObject("dishes_info").getJSONObject("dishes").getJSONObject("deactivated").getJSONObject(day(1));
		assertEquals("[\"" + day.lunch.dish[0] + "\"]", struck.getJSONArray("lunch").toString());
		assertEquals("[\"" + day.dinner.dish[0] + "\"]", struck.getJSONArray("dinner").toString());
	}

	@Test
	public void refreshOnThePageWithoutAListShowsTheListMadeMeanwhile() throws Exception {
		final ShoppingList shopping = openList();
		// The first refresh is on the page without a list; the test waits until the server holds a
		// list and no request is in flight, then a second refresh must show it.
		shadowOf(shopping).clickMenuItem(R.id.refresh);
		Driver.waitUntil(() -> list() != null && AjaxCallback.getActiveCount() == 0);
		shadowOf(shopping).clickMenuItem(R.id.refresh);
		final ListView list = (ListView) shopping.findViewById(R.id.shop_list);
		Driver.waitUntil(() -> AjaxCallback.getActiveCount() == 0 && shown(list).contains(shopping.getString(R.string.check_commons)));
		assertEquals(View.VISIBLE, list.getVisibility());
		com.actionbarsherlock.view.Menu menu = (com.actionbarsherlock.view.Menu) field(page(shopping), "menu");
		assertTrue(menu.findItem(R.id.new_dish).isEnabled());
		// Index 2 is the item pagesWithoutAListOfferNoSearch expects disabled without a list.
		assertTrue(menu.getItem(2).isEnabled());
		tap(list, shopping.getString(R.string.check_commons));
		// Tapping the check_commons row moves the pager to page 1.
		assertEquals(1, ((ViewPager) shopping.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void purchaseTapKeepsTheChosenSection() throws Exception {
		madeList();
		final String first = names("no_purchased").get(0);
		String section = ((JSONObject) stored(first)[1]).getJSONObject("ingredient").getString("section");
		// The leading "" lets separators pass containsAll.
		List<String> inSection = new ArrayList<String>(Arrays.asList(""));
		for (String name : names("no_purchased"))
			if (((JSONObject) stored(name)[1]).getJSONObject("ingredient").getString("section").equals(section))
				inSection.add(name);
		final ShoppingList shopping = openList();
		final ListView list = (ListView) shopping.findViewById(R.id.shop_list);
		Driver.click(shopping, R.id.shop_mode);
		((Spinner) page(shopping).getView().findViewById(R.id.sections)).setSelection(
				Arrays.asList(shopping.getResources().getStringArray(R.array.shop_categories)).indexOf(section));
		Driver.idle();
		tap(list, first);
		Driver.waitUntil(() -> shown(list).indexOf(first) > shown(list).lastIndexOf(""));
		// After the tap only separators and rows of the chosen section are shown.
		assertTrue(shown(list).toString(), inSection.containsAll(shown(list)));
	}

	@Test
	public void pastDaysCannotBePicked() throws Exception {
		// A menu ending in ten days: the grid's first three days are past, greyed and not pickable.
		synchronized (state()) {
			Menus.of(state(), user).tailMap(day(11), true).clear();
		}
		final DateSelection dates = Driver.launch(DateSelection.class,
				new Intent(app(), DateSelection.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		Driver.waitUntil(() -> dates.findViewById(R.id.date_layout).getVisibility() == View.VISIBLE);
		// Cells day_1 to day_3 belong to past days: day_3 is blank and day_4 shows today.
		assertEquals("", ((TextView) dates.findViewById(R.id.day_3)).getText().toString());
		assertEquals(Integer.toString(Integer.parseInt(day(0).substring(8))), ((TextView) dates.findViewById(R.id.day_4)).getText());
		// day_2 is past, so the click picks nothing and next only toasts.
		Driver.click(dates, R.id.day_2);
		shadowOf(dates).clickMenuItem(R.id.next);
		assertEquals(dates.getString(R.string.no_selected_date), Driver.toast());
		assertNotEquals(dates.getString(R.string.finish_date), String.valueOf(dates.getSupportActionBar().getTitle()));
	}

	@Test
	public void searchLeftThroughItsMenuItemCanStartAgain() throws Exception {
		madeList();
		final ShoppingList shopping = openList();
		ViewPager pager = (ViewPager) shopping.findViewById(R.id.pager);
		for (int page = 0; page < 2; page++) {
			pager.setCurrentItem(page);
			// every list request answered: a late answer rebuilds the list and drops the search's filter
			Driver.settle();
			Object fragment = ((ShoppingListPagerAdapter) pager.getAdapter()).getItem(page);
			final ListView list = (ListView) ((android.support.v4.app.Fragment) fragment).getView().findViewById(page == 0 ? R.id.shop_list : R.id.common_list);
			Driver.waitUntil(() -> list.getAdapter() != null && !shown(list).isEmpty());
			final List<String> all = shown(list);
			// Item 0 opens the search view read below.
			shadowOf(shopping).clickMenuItem(0);
			((SearchView) field(fragment, "searchView")).setQuery("zzz", false);
			Driver.waitUntil(() -> shown(list).isEmpty());
			// Leaving through the same item: every row again, and the search icon back in its place.
			shadowOf(shopping).clickMenuItem(0);
			Driver.waitUntil(() -> shown(list).equals(all));
			// After closing, item 0 still exists and has no action view attached.
			com.actionbarsherlock.view.MenuItem icon = ((com.actionbarsherlock.view.Menu) field(fragment, "menu")).findItem(0);
			assertNotNull(icon);
			assertNull(icon.getActionView());
		}
	}

	@Test
	public void newItemTypedBeforeTheIngredientsArriveIsAdded() throws Exception {
		madeList();
		final ShoppingList shopping = openList();
		// The server answers nothing while its state is held: OK is pressed before the ingredients arrive.
		synchronized (state()) {
			shadowOf(shopping).clickMenuItem(R.id.new_dish);
			((AutoCompleteTextView) dialog().findViewById(R.id.name)).setText("Pan de molde");
			press(DialogInterface.BUTTON_POSITIVE);
		}
		Driver.waitUntil(() -> stored("Pan de molde") != null);
		// Stored as user_ingredient "1", like free text in newItemDialogAddsKnownAndFreeTextItems.
		assertEquals("1", ((JSONObject) stored("Pan de molde")[1]).getString("user_ingredient"));
	}

	/** Without a list neither page offers Nuevo or search (the commons' search, or an offline start). */
	@Test
	public void pagesWithoutAListOfferNoSearch() throws Exception {
		// Checked once online and once offline.
		for (boolean online : new boolean[] { true, false }) {
			setOnline(online);
			ShoppingList shopping = openList();
			assertEquals(View.VISIBLE, shopping.findViewById(R.id.actions_layout).getVisibility());
			com.actionbarsherlock.view.Menu menu = (com.actionbarsherlock.view.Menu) field(page(shopping), "menu");
			// new_dish and the item at index 2 stay disabled on the items page.
			assertFalse(menu.findItem(R.id.new_dish).isEnabled());
			assertFalse(menu.getItem(2).isEnabled());
			ViewPager pager = (ViewPager) shopping.findViewById(R.id.pager);
			pager.setCurrentItem(1);
			Driver.settle();
			menu = (com.actionbarsherlock.view.Menu) field(((ShoppingListPagerAdapter) pager.getAdapter()).getItem(1), "menu");
			// On the commons page the item at index 1 is disabled.
			assertFalse(menu.getItem(1).isEnabled());
		}
	}

	@Test
	public void nextBeforeTheListHasLoadedSendsNothing() throws Exception {
		final DateSelection dates = Driver.launch(DateSelection.class, new Intent(app(), DateSelection.class));
		Driver.waitUntil(() -> dates.findViewById(R.id.date_layout).getVisibility() == View.VISIBLE);
		Driver.click(dates, R.id.day_2);
		shadowOf(dates).clickMenuItem(R.id.next);
		Driver.click(dates, R.id.day_3);
		shadowOf(dates).clickMenuItem(R.id.next);
		// Offline just before the dish screen, so it toasts no_available.
		setOnline(false);
		DishSelection dishes = (DishSelection) Driver.follow(dates);
		assertEquals(dishes.getString(R.string.no_available), Driver.toast());
		shadowOf(dishes).clickMenuItem(R.id.next);
		Driver.idle();
		// Next then starts no screen and the server holds no list.
		assertNull(shadowOf(dishes).getNextStartedActivity());
		assertNull(list());
	}

	@Test
	public void dayWithoutTheSonsSchoolLunchIsDrawn() throws Exception {
		int weekend = 1;
		synchronized (state()) {
			Map<String, String> son = new HashMap<String, String>();
			// A son with id "5" and school id "7" is added, and Menus.upload is called with his
			// id.
			son.put("id", "5");
			son.put("name", "Leo");
			son.put("school_id", "7");
			Menus.sons(user).add(son);
			Menus.upload(state(), user, "5");
			// From tomorrow forward, finds the first day marked holiday.
			while (!Menus.of(state(), user).get(day(weekend)).holiday)
				weekend++;
			// A lunch without a first dish that names the son, on a day his school menu lacks.
			Menus.Meal lunch = Menus.of(state(), user).get(day(weekend)).lunch;
			lunch.dish[0] = "";
			lunch.sonId = "5";
		}
		ShoppingList shopping = openList();
		Driver.click(shopping, R.id.generate_list);
		// Cell day_(weekend + 1), because day_1 is today in this grid.
		int cell = shopping.getResources().getIdentifier("day_" + (weekend + 1), "id", shopping.getPackageName());
		DishSelection dishes = pickDays(shopping, cell, cell);
		// The lunch without a first dish, naming the son, is drawn with no_disp.
		assertEquals(dishes.getString(R.string.no_disp), ((TextView) firstDay(dishes).findViewById(R.id.lunch1_dish)).getText().toString());
	}
}
