/*
 * Drives PagerMenu and the screens it starts (DishChange, MenuEvaluation, DateSelection,
 * DishDetail) against the stub server, as a user signed in in setUp. Tests build menus, sons and
 * school menus directly in the server's Store through Menus, always inside synchronized(st). They
 * launch PagerMenu and wait for its pager adapter, and move the pager to a date by that date's
 * position in the key order of Menus.of. Actions that send a change make the app start PagerMenu
 * again, which restarted waits for and follows. The offline tests remove the active network and
 * edit or delete the cached "menu_saved" file to control what the screen falls back to.
 */
package com.belnero.prod.menuterraneus.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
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
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.shoppinglist.DateSelection;

import stubserver.Menus;
import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	// PagerMenu's item ids
	private static final int TODAY = 2, GENERATE = 4, LIST = 6, OUT = 7, EVALUATION = 9;

	/**
	 * st is the server Store the assertions read; user is the account signed in by setUp, whose
	 * menus Menus reads and edits.
	 */
	private Store st;
	private Store.User user;
	/**
	 * Day keys of the menu map, in yyyy-MM-dd form, recomputed in every setUp.
	 */
	private String today, tomorrow;

	@After
	public void settle() throws Exception {
		Driver.settle();
	}

	@Before
	public void setUp() {
		Driver.server();
		user = Driver.signIn("Ana Ruiz", "ana@example.com", "secreto1");
		st = StubServer.current().state();
		today = Store.day(System.currentTimeMillis());
		// Tomorrow is printed as yyyy-MM-dd so it can be looked up among the keys days() returns.
		tomorrow = DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime().plusDays(1));
	}

	/** PagerMenu started with the intent Home's drawer builds. */
	private static PagerMenu start() {
		// FLAG_ACTIVITY_CLEAR_TOP matches the intent Home's drawer builds, so the launch behaves
		// like the drawer's.
		return Driver.launch(PagerMenu.class, new Intent(RuntimeEnvironment.getApplication(), PagerMenu.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** PagerMenu as Home's drawer starts it, once its pages are there. */
	private static PagerMenu openMenu() throws Exception {
		return loaded(start());
	}

	private static PagerMenu loaded(final Activity activity) throws Exception {
		// The pager has an adapter only once the menu reply has been parsed into pages, so it
		// marks a loaded screen.
		Driver.waitUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
		return (PagerMenu) activity;
	}

	/** The PagerMenu the activity restarts once the request it sent is answered. */
	private static PagerMenu restarted(final Activity from) throws Exception {
		// A change request ends with a new start of PagerMenu; following it and waiting for its
		// pages gives the refreshed screen.
		Driver.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return loaded(Driver.follow(from));
	}

	private static ViewPager pager(Activity menu) {
		return (ViewPager) menu.findViewById(R.id.pager);
	}

	/** The day page shown for the date (the pager moved to it). */
	private View page(PagerMenu menu, String date) {
		ViewPager pager = pager(menu);
		// The pager's pages are taken to be in the same order as the days() map, so a date's index
		// in that map is its page number.
		pager.setCurrentItem(new ArrayList<String>(days().keySet()).indexOf(date));
		Driver.idle();
		// The adapter's item for the current position is the day's fragment, whose view holds the
		// rows the tests read.
		return ((MenuEntryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Map<String, Menus.Day> days() {
		synchronized (st) {
			// Menus.of maps each day's date to its Day for this user; callers read it outside the
			// lock, and changes go through the Day objects it returns.
			return Menus.of(st, user);
		}
	}

	private String dishName(String id) {
		return st.dishes.get(id).name;
	}

	private void generate() {
		synchronized (st) {
			Menus.generate(st, user, "");
		}
	}

	/** A son at the first seed school, as the profile's s,4 stores him. */
	private String addSon(String name) {
		synchronized (st) {
			Map<String, String> son = new LinkedHashMap<String, String>();
			// The son gets the next id the Store hands out for sons; tests parse it as the
			// options-menu item id for picking him.
			son.put("id", st.nextId("son"));
			son.put("name", name);
			son.put("school_id", st.schools.get(0).id);
			son.put("lunch_at_home", "0");
			Menus.sons(user).add(son);
			return son.get("id");
		}
	}

	/** A generated family menu, and the son Lucas with his school's menu uploaded. */
	private String lucasWithHisSchoolMenu() {
		generate();
		String son = addSon("Lucas");
		synchronized (st) {
			// Uploading the school menu for the son makes his lunches come from the first seed
			// school's calendar.
			Menus.upload(st, user, son);
		}
		return son;
	}

	/** The first school day on the calendar from today on. */
	private String schoolDay() {
		synchronized (st) {
			// The dates are yyyy-MM-dd strings, so comparing them as strings orders them by date;
			// the first key not before today is returned.
			for (String date : Menus.schoolMenu(st, st.schools.get(0).id).keySet())
				if (date.compareTo(today) >= 0)
					return date;
		}
		// Fails the test when no school day falls on or after today.
		throw new AssertionError("no school day");
	}

	/** Clicks the quick action of that title in the popup the row's change icon opens. */
	private static void quickAction(View page, int changeIcon, String title) {
		page.findViewById(changeIcon).performClick();
		// The change icon's click opens a popup window; Robolectric's latest popup gives the
		// quick-action views to search.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<View> found = new ArrayList<View>();
		// The double cast adapts the List<View> to the ArrayList<View> the method requires;
		// FIND_VIEWS_WITH_TEXT matches text containing the title, ignoring case.
		popup.findViewsWithText((ArrayList<View>) (List<?>) found, title, View.FIND_VIEWS_WITH_TEXT);
		// The first view matching the title is clicked; an empty result throws
		// IndexOutOfBoundsException and fails the test.
		found.get(0).performClick();
		Driver.idle();
	}

	private static Button option(Dialog dialog, String name) {
		// Each child of the dialog's options layout carries one do_option button; the button whose
		// text equals the name exactly is returned.
		LinearLayout options = (LinearLayout) dialog.findViewById(R.id.options);
		for (int i = 0; i < options.getChildCount(); i++) {
			Button button = (Button) options.getChildAt(i).findViewById(R.id.do_option);
			if (button.getText().toString().equals(name))
				return button;
		}
		throw new AssertionError("no option " + name);
	}

	private static String title(DateTime date, Context context) {
		// Joda's getDayOfWeek runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
		// daysofweek; a Wednesday uses entry 2 and reads as name,dd-MM-yy.
		return context.getResources().getStringArray(R.array.daysofweek)[date.getDayOfWeek() - 1] + ","
				+ DateTimeFormat.forPattern("dd-MM-yy").print(date);
	}

	@Test
	public void openMenuGeneratesOneAndShowsItsDaysInPortraitAndLandscape() throws Exception {
		final PagerMenu empty = start();
		// A new account has no menu, so the empty view shows until generation is asked for.
		Driver.waitUntil(() -> empty.findViewById(R.id.no_menu).getVisibility() == View.VISIBLE);
		Driver.click(empty, R.id.generate_menu_button);
		option(ShadowDialog.getLatestDialog(), "Generar menú familiar").performClick();
		PagerMenu menu = restarted(empty);
		// Fourteen generated days, one pager page each, and the pager starts on today's page (page
		// 0).
		assertEquals(14, days().size());
		assertEquals(14, pager(menu).getAdapter().getCount());
		assertEquals(0, pager(menu).getCurrentItem());
		assertEquals(title(new DateTime(), menu), pager(menu).getAdapter().getPageTitle(0));
		assertEquals("Menú Familiar", menu.getSupportActionBar().getTitle());
		Menus.Day day = days().get(today);
		View page = page(menu, today);
		assertEquals(dishName(day.lunch.dish[0]), text(page, R.id.lunch1_dish));
		assertEquals(dishName(day.dinner.dish[2]), text(page, R.id.dinner3_dish));
		// A dish row's image is the drawable named "category_" followed by the dish's cat2 value.
		String icon = "category_" + st.dishes.get(day.lunch.dish[1]).cat2;
		assertEquals(menu.getResources().getIdentifier(icon, "drawable", menu.getPackageName()),
				shadowOf(((ImageView) page.findViewById(R.id.lunch2_img)).getDrawable()).getCreatedFromResId());

		// Landscape lists all fourteen days as rows of one layout instead of pager pages.
		RuntimeEnvironment.setQualifiers("+land");
		final PagerMenu land = start();
		final LinearLayout row = (LinearLayout) land.findViewById(R.id.menu_content);
		Driver.waitUntil(() -> row.getChildCount() > 0);
		assertEquals(14, row.getChildCount());
		assertEquals(View.INVISIBLE, land.findViewById(R.id.no_menu).getVisibility());
		View first = row.getChildAt(0);
		assertEquals(title(new DateTime(), land), text(first, R.id.date));
		assertEquals(dishName(day.dinner.dish[0]), text(first, R.id.dinner1_dish));
		first.findViewById(R.id.lunch1).performClick();
		// A dish row's click starts DishDetail with the dish's id, read here without waiting.
		Intent detail = shadowOf(land).getNextStartedActivity();
		assertEquals(DishDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(day.lunch.dish[0], detail.getStringExtra("id"));
	}

	@Test
	public void todayJumpsToTodayAndTheSonsMenuShowsSchoolLunches() throws Exception {
		String son = lucasWithHisSchoolMenu();
		String schoolDay = schoolDay();
		Menus.Day day = days().get(schoolDay);
		// the family lunch of the school day is the family's own again
		synchronized (st) {
			// The school day's family lunch is set back to the family's own dish, so the family
			// menu must not show the school's lunch.
			day.lunch.dish[0] = "3";
			day.lunch.school = false;
		}
		// a weekend family lunch taken from the son's menu, which has no lunch that day
		String weekend = null;
		synchronized (st) {
			for (Menus.Day each : days().values())
				if (each.holiday && weekend == null) {
					weekend = each.date;
					each.lunch.dish[0] = "0";
					each.lunch.sonId = son;
				}
		}
		// as on a device, the options menu is built (first frame) before the server's answer comes;
		// "Hoy" then has no page to go to
		PagerMenu family;
		// Starting PagerMenu and clicking "Hoy" while holding the Store's lock puts the click
		// before the menu reply has been handled.
		synchronized (st) {
			family = start();
			// One second of main-looper time lets the first frame build the options menu.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			shadowOf(family).clickMenuItem(TODAY);
		}
		loaded(family);
		assertEquals(family.getString(R.string.no_disp), text(page(family, weekend), R.id.lunch1_dish));
		// From page 9, "Hoy" brings the pager back to page 0, today's page.
		pager(family).setCurrentItem(9);
		shadowOf(family).clickMenuItem(TODAY);
		assertEquals(0, pager(family).getCurrentItem());
		assertEquals("Ensalada mixta", text(page(family, schoolDay), R.id.lunch1_dish));

		com.actionbarsherlock.view.SubMenu sons = sons(family);
		// "Hijos" holds two items, one of them Lucas under his son id.
		assertEquals(2, sons.size());
		assertEquals("Lucas", sons.findItem(Integer.parseInt(son)).getTitle());
		shadowOf(family).clickMenuItem(Integer.parseInt(son));
		PagerMenu lucas = loaded(Driver.follow(family));
		// Picking Lucas restarts PagerMenu with his menu selected: school lunches on school days
		// and the family's dinners.
		assertEquals(son, lucas.getSelectedMenu());
		assertEquals("Menú Lucas", lucas.getSupportActionBar().getTitle());
		String[] school = Menus.schoolMenu(st, st.schools.get(0).id).get(schoolDay);
		View page = page(lucas, schoolDay);
		assertEquals(dishName(school[0]), text(page, R.id.lunch1_dish));
		assertEquals(dishName(day.dinner.dish[0]), text(page, R.id.dinner1_dish));

		// Item 0 of the options menu switches back to the family menu.
		shadowOf(lucas).clickMenuItem(0);
		PagerMenu back = loaded(Driver.follow(lucas));
		assertEquals("Menú Familiar", back.getSupportActionBar().getTitle());
		assertEquals("Ensalada mixta", text(page(back, schoolDay), R.id.lunch1_dish));
	}

	/** The "Hijos" submenu (item SONS) of the options menu. */
	private static com.actionbarsherlock.view.SubMenu sons(PagerMenu menu) throws Exception {
		// Reflection reads PagerMenu's private "menu" field; the item with id 1 in it holds the
		// sons submenu.
		java.lang.reflect.Field options = PagerMenu.class.getDeclaredField("menu");
		options.setAccessible(true);
		return ((com.actionbarsherlock.view.Menu) options.get(menu)).findItem(1).getSubMenu();
	}

	/** Offline the saved menu is parsed before the options menu is built: "Hijos" still lists the son, and he can be picked. */
	@Test
	public void sonsAreListedWhenTheMenuIsParsedBeforeTheOptionsMenu() throws Exception {
		String son = lucasWithHisSchoolMenu();
		// One online open saves the menu copy before the network is removed.
		openMenu().finish();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		PagerMenu family = openMenu();
		// Offline the son is still listed and can be picked, even though the saved menu was parsed
		// before the options menu existed.
		assertEquals(2, sons(family).size());
		shadowOf(family).clickMenuItem(sons(family).findItem(Integer.parseInt(son)).getItemId());
		PagerMenu lucas = loaded(Driver.follow(family));
		assertEquals("Menú Lucas", lucas.getSupportActionBar().getTitle());
		String schoolDay = schoolDay();
		String[] school = Menus.schoolMenu(st, st.schools.get(0).id).get(schoolDay);
		assertEquals(dishName(school[0]), text(page(lucas, schoolDay), R.id.lunch1_dish));
	}

	/** A new account has no days yet: "Comer fuera" and "Evaluación del menú" have nothing to act on. */
	@Test
	public void eatingOutAndEvaluationWithoutAMenuLeaveTheScreenStanding() throws Exception {
		final PagerMenu empty = start();
		Driver.waitUntil(() -> empty.findViewById(R.id.no_menu).getVisibility() == View.VISIBLE);
		// With no days, both items must leave the screen open and start nothing.
		shadowOf(empty).clickMenuItem(OUT);
		shadowOf(empty).clickMenuItem(EVALUATION);
		assertFalse(empty.isFinishing());
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_menu).getVisibility());
	}

	@Test
	public void generateFromTheOptionsFollowsTheProfileAndUploadFromTheDrawerLoadsTheSchoolMenu() throws Exception {
		generate();
		String son = addSon("Lucas");
		synchronized (st) {
			// The options give every weekday ("1_comida" to "7_comida") the value "1" and set
			// "pu_weekdays" to "1".
			Map<String, String> options = user.area("menu_options", LinkedHashMap::new);
			options.put("pu_weekdays", "1");
			for (int weekday = 1; weekday <= 7; weekday++)
				options.put(weekday + "_comida", "1");
		}
		PagerMenu menu = openMenu();
		// Before regenerating, today's second lunch row is at full height.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page(menu, today).findViewById(R.id.lunch2).getLayoutParams().height);
		shadowOf(menu).clickMenuItem(GENERATE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only checks that the school-menu option is offered; the family option is the one
		// clicked.
		option(dialog, "Cargar menú escolar");
		option(dialog, "Generar menú familiar").performClick();
		PagerMenu generated = restarted(menu);
		assertFalse(dialog.isShowing());
		assertEquals("1", days().get(today).lunch.pu);
		// Regenerated under the options, today's lunch is marked "1" and the second lunch row
		// collapses to height 0.
		assertEquals(0, page(generated, today).findViewById(R.id.lunch2).getLayoutParams().height);

		String schoolDay = schoolDay();
		// The drawer's upload loads the school menu for the son and restarts the screen with a
		// toast.
		generated.findViewById(R.id.upload_menu).performClick();
		PagerMenu uploaded = restarted(generated);
		assertEquals("Menú escolar cargado", Driver.toast());
		assertEquals(st.schools.get(0).id, Menus.uploaded(user).get(son));
		String[] school = Menus.schoolMenu(st, st.schools.get(0).id).get(schoolDay);
		assertEquals(dishName(school[0]), text(page(uploaded, schoolDay), R.id.lunch1_dish));
	}

	@Test
	public void eatingOutIsStoredAndShown() throws Exception {
		generate();
		PagerMenu menu = openMenu();
		page(menu, tomorrow);
		shadowOf(menu).clickMenuItem(OUT);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// Choice 1 of the eating-out list marks dinner only; lunch stays in.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PagerMenu shown = restarted(menu);
		assertEquals("Cambio realizado", Driver.toast());
		assertTrue(days().get(tomorrow).dinner.out);
		assertFalse(days().get(tomorrow).lunch.out);
		ViewPager pager = pager(shown);
		// After the restart the pager is on tomorrow again, the day the change was made for.
		assertEquals(tomorrow, new ArrayList<String>(days().keySet()).get(pager.getCurrentItem()));
		View page = ((MenuEntryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		// An eaten-out meal's dish rows are invisible, while the other meal's stay visible.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.dinner1).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.lunch1).getVisibility());
	}

	@Test
	public void singleDishTogglesOnTheServerAndOnThePage() throws Exception {
		generate();
		PagerMenu menu = openMenu();
		View page = page(menu, today);
		String unique = menu.getString(R.string.unique_dish_tag), two = menu.getString(R.string.two_dishes);
		quickAction(page, R.id.dinner1_change, unique);
		// The page collapses the second dinner row at once, and the server's value follows
		// asynchronously.
		assertEquals(0, page.findViewById(R.id.dinner2).getLayoutParams().height);
		Driver.waitUntil(() -> "1".equals(days().get(today).dinner.pu));

		PagerMenu again = openMenu();
		page = page(again, today);
		// The reopened screen shows the single-dish state loaded from the server.
		assertEquals(0, page.findViewById(R.id.dinner2).getLayoutParams().height);
		quickAction(page, R.id.dinner1_change, two);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page.findViewById(R.id.dinner2).getLayoutParams().height);
		Driver.waitUntil(() -> "0".equals(days().get(today).dinner.pu));
	}

	@Test
	public void changeDishListsTheCategoryAndReplacesTheDishAfterTheWarning() throws Exception {
		generate();
		synchronized (st) {
			// Dish 8 is flagged as a favourite, so the favourites filter has exactly one dish to
			// show.
			user.setFlag(st.dishes.get("8"), "favorite", "1");
		}
		PagerMenu menu = openMenu();
		quickAction(page(menu, today), R.id.lunch1_change, menu.getString(R.string.dish_change_tag));
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals("lunch", started.getStringExtra("typus"));
		// DishChange is asked to replace lunch dish number 1 (as a string).
		assertEquals("1", started.getStringExtra("index"));
		// the favourite star, tapped on and off while the list is still on its way
		final DishChange change;
		synchronized (st) {
			// Launching and tapping the star twice inside the lock makes both taps happen before
			// any list reply is served.
			change = (DishChange) Driver.launch(DishChange.class, started);
			Driver.click(change, R.id.favorite);
			Driver.click(change, R.id.favorite);
		}
		final ListView list = (ListView) change.findViewById(R.id.disheslist);
		// DishChange asks twice (onCreate, then the spinner's category): wait for both lists to arrive
		Driver.waitUntil(() -> {
			synchronized (st) {
				// Each list request leaves a log line containing "t3=d,21"; two such lines mean
				// both requests were answered.
				return st.log.stream().filter(l -> l.contains("t3=d,21")).count() == 2;
			}
		});
		Object seen = null;
		// Polls every 20 ms and ends only after the adapter has not changed for one second, so a
		// late list cannot replace the one checked below.
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1000; Thread.sleep(20)) {
			Driver.idle();
			if (list.getAdapter() != seen) {
				seen = list.getAdapter();
				quiet = System.currentTimeMillis();
			}
		}
		// Twelve dishes in the first category, and the header names the dish being replaced.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(dishName(days().get(today).lunch.dish[0]), text(change, R.id.dish_name));

		Driver.click(change, R.id.favorite);
		// The favourites filter leaves only dish 8; switching it off restores all twelve.
		assertEquals(1, list.getAdapter().getCount());
		Driver.click(change, R.id.favorite);
		assertEquals(12, list.getAdapter().getCount());

		org.holoeverywhere.widget.Spinner spinner = (org.holoeverywhere.widget.Spinner) change.findViewById(R.id.categories);
		// one selection, as the dropdown makes it: Robolectric's setSelection(int) also calls the listener itself, and
		// the second list request that makes could land after the search filter below and undo it.
		// The favourite filter, on, holds for the new category's list.
		Driver.click(change, R.id.favorite);
		// The favourites adapter is kept, so the wait can tell when the new category's list has
		// replaced it.
		final Object favourites = list.getAdapter();
		spinner.setSelection(6, false);
		Driver.waitUntil(() -> list.getAdapter() != favourites);
		assertEquals(1, list.getAdapter().getCount());
		// With favourites on, the new category's list again holds only dish 8.
		assertEquals("8", ((org.json.JSONObject) list.getAdapter().getItem(0)).optString("id"));
		Driver.click(change, R.id.favorite);
		Driver.waitUntil(() -> list.getAdapter().getCount() == 2);
		// With favourites off, category 6 lists two dishes, the first being a dinner dish.
		assertEquals("Crema de calabacín", ((org.json.JSONObject) list.getAdapter().getItem(0)).optString("name"));

		shadowOf(change).clickMenuItem(0);
		com.actionbarsherlock.widget.SearchView search = find(change.getWindow().getDecorView());
		// The query "gazp" narrows the list to dish 8, whose click opens DishDetail; clearing the
		// query brings back both dishes.
		search.setQuery("gazp", false);
		Driver.waitUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(change).getNextStartedActivity();
		assertEquals(DishDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("8", detail.getStringExtra("id"));
		search.setQuery("", false);
		Driver.waitUntil(() -> list.getAdapter().getCount() == 2);

		// Crema de calabacín is a dinner dish: the server warns, Cancel keeps the menu, OK forces it
		View row = list.getChildAt(0);
		row.findViewById(R.id.dish).performClick();
		// Picking a dinner dish for lunch makes the server answer with a warning dialog instead of
		// changing the menu.
		Driver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(warning).getMessage().toString().endsWith("¿Cambiar igualmente?"));
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Driver.idle();
		// Cancel leaves the lunch unchanged; a second pick shows a new warning, and OK forces the
		// change and restarts the screen.
		assertFalse("7".equals(days().get(today).lunch.dish[0]));
		row.findViewById(R.id.dish).performClick();
		Driver.waitUntil(() -> ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PagerMenu shown = restarted(change);
		assertEquals("7", days().get(today).lunch.dish[0]);
		ViewPager pager = pager(shown);
		View page = ((MenuEntryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		assertEquals("Crema de calabacín", text(page, R.id.lunch1_dish));
	}

	private static com.actionbarsherlock.widget.SearchView find(View view) {
		// A depth-first search of the view tree that returns the first SearchView found, or null
		// when none exists.
		if (view instanceof com.actionbarsherlock.widget.SearchView)
			return (com.actionbarsherlock.widget.SearchView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			com.actionbarsherlock.widget.SearchView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void evaluationOfTheShownDay() throws Exception {
		generate();
		synchronized (st) {
			Menus.Day day = Menus.of(st, user).get(tomorrow);
			// Tomorrow's six dishes are fixed, so the evaluation's verdict, message count and
			// first message are known.
			String[] lunch = { "9", "22", "25" }, dinner = { "10", "15", "27" };
			for (int i = 0; i < 3; i++) {
				day.lunch.dish[i] = lunch[i];
				day.dinner.dish[i] = dinner[i];
			}
		}
		PagerMenu menu = openMenu();
		page(menu, tomorrow);
		shadowOf(menu).clickMenuItem(EVALUATION);
		Intent started = shadowOf(menu).getNextStartedActivity();
		// The evaluation is started for the day shown (tomorrow), passed as "cday".
		assertEquals(tomorrow, started.getStringExtra("cday"));
		final MenuEvaluation evaluation = Driver.launch(MenuEvaluation.class, started);
		final LinearLayout messages = (LinearLayout) evaluation.findViewById(R.id.messages);
		// The five messages arrive from the server asynchronously; the tag, date and leaf image
		// are read after them.
		Driver.waitUntil(() -> messages.getChildCount() == 5);
		assertEquals("Menú equilibrado", text(evaluation, R.id.eval_tag));
		assertEquals("Menú del " + tomorrow, text(evaluation, R.id.date));
		assertEquals(R.drawable.menu_equilibrado_5,
				shadowOf(((ImageView) evaluation.findViewById(R.id.leafs)).getDrawable()).getCreatedFromResId());
		assertEquals("La comida lleva verdura o legumbre.", text(messages.getChildAt(0), R.id.msg));
	}

	@Test
	public void listOpensDateSelection() throws Exception {
		generate();
		PagerMenu menu = openMenu();
		shadowOf(menu).clickMenuItem(LIST);
		Activity dates = Driver.follow(menu);
		assertTrue(dates instanceof DateSelection);
	}

	/**
	 * Offline the saved copy of the last menu is shown, also one whose son has no school calendar (the family's
	 * days stand in); with a broken one or without one the screen closes with a notice.
	 */
	@Test
	public void offlineMenuComesFromTheSavedCopy() throws Exception {
		generate();
		addSon("Lucas");
		String lunch = dishName(days().get(today).lunch.dish[0]);
		openMenu().finish();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		PagerMenu offline = openMenu();
		assertEquals(lunch, text(page(offline, today), R.id.lunch1_dish));
		java.nio.file.Path saved = new java.io.File(com.androidquery.util.AQUtility.getCacheDir(offline), "menu_saved").toPath();
		org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(saved), "UTF-8"));
		// Without school_calendars in the saved copy the son's menu falls back to the family's
		// days, and the screen still loads.
		json.getJSONObject("data").remove("school_calendars");
		java.nio.file.Files.write(saved, json.toString().getBytes("UTF-8"));
		assertEquals(lunch, text(page(openMenu(), today), R.id.lunch1_dish));
		// A truncated JSON copy, and then no copy at all, both close the screen with the
		// no_available toast.
		java.nio.file.Files.write(saved, "{\"data\":{\"calendar\":[".getBytes("UTF-8"));
		PagerMenu broken = start();
		assertTrue(broken.isFinishing());
		assertEquals(broken.getString(R.string.no_available), Driver.toast());
		java.nio.file.Files.delete(saved);
		PagerMenu none = start();
		assertTrue(none.isFinishing());
		assertEquals(none.getString(R.string.no_available), Driver.toast());
	}

	/** A failed menu request shows the saved copy, also when the connection dropped while it ran. */
	@Test
	public void failedRequestShowsTheSavedCopy() throws Exception {
		generate();
		String lunch = dishName(days().get(today).lunch.dish[0]);
		openMenu().finish();
		// "m,12" answers the menu request here with an HTTP 500, after an earlier open saved a
		// copy.
		StubServer.current().command("m,12", r -> Reply.error(500, "fallo"));
		PagerMenu failed = openMenu();
		assertEquals(lunch, text(page(failed, today), R.id.lunch1_dish));
		// The saved copy is shown and the progress indicator is hidden after the failure.
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.progress).getVisibility());
		failed.finish();
		final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		StubServer.current().command("m,12", r -> {
			// The network is removed while the request is being answered, so the failure arrives
			// after the connection dropped.
			shadowOf(cm).setActiveNetworkInfo(null);
			return Reply.error(500, "fallo");
		});
		assertEquals(lunch, text(page(openMenu(), today), R.id.lunch1_dish));
	}
}
