/*
 * Robolectric tests drive the dish list screen and the dish detail screen against a stub server,
 * with a user signed in before each test whose per-dish flags are read back to check what the app
 * stored. The helpers find the list, its rows by name, its footers, the quick-action popup and the
 * latest confirmation dialog, so each test taps as a user would and then waits for a row count, a
 * toast or a flag. Several tests open a screen twice first so a cached copy exists. They then
 * change server data, hold the store's monitor while tapping, or cut the network, and check what
 * is shown. The spinner property set in setUp is cleared in tearDown so it does not carry over to
 * other tests.
 */
package com.belnero.prod.menuterraneus.dishes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.widget.SearchView;
import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import org.holoeverywhere.widget.Spinner;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

/**
 * The Robolectric runner supplies the activities, the main looper and the shadows (popups,
 * dialogs, connectivity, started intents) that every helper below reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DishesTest {
	/**
	 * The signed-in account; tests set its flags on dishes before opening a screen and read them
	 * back after an action.
	 */
	private Store.User user;
	/**
	 * The stub server's store. Tests look up dishes in it, read its request log, edit dish fields,
	 * and synchronize on it to hold replies back while they tap.
	 */
	private Store state;

	@Before
	public void setUp() {
		// a spinner reports a selection after the next layout, and none for the item already selected, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Driver.server();
		// Signing in comes after the server is started, and the store is read after both, so it
		// belongs to the server this test talks to.
		user = Driver.signIn("Ana Ruiz", "ana@example.com", "secreto1");
		// Taken once per test; the stub server started in this setUp supplies the store.
		state = StubServer.current().state();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so the real spinner selection mode ends with this test.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		Driver.settle();
	}

	/** Dishes as Home's drawer opens it (or with deleted=true as its own side menu does). */
	private static Dishes openDishes(boolean deleted) throws Exception {
		// CLEAR_TOP matches the drawer's launch. Each call builds a new screen, so a second call
		// finds what the first one cached.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dishes.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (deleted)
			intent.putExtra("deleted", true);
		// Returns only after loaded has waited for the first data.
		return loaded(Driver.launch(Dishes.class, intent));
	}

	private static Dishes loaded(final Activity activity) throws Exception {
		// Stops waiting either when the progress bar is no longer visible or when the activity is
		// finishing. The offline deleted list finishes without loading, and without the finishing
		// check this wait would go on for a bar that never hides.
		Driver.waitUntil(() -> activity.isFinishing() || activity.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
		// The cast holds because callers pass only activities launched for Dishes.
		return (Dishes) activity;
	}

	private static ListView list(Activity d) {
		return (ListView) d.findViewById(R.id.disheslist);
	}

	/** Names of the rows shown (footers left out). */
	private static List<String> names(Activity d) {
		ListView list = list(d);
		List<String> names = new ArrayList<String>();
		// Footers come after the dish rows in the adapter, so stopping at getCount minus the
		// footer count reads only dishes. For example, 20 dishes with two footers gives a count of
		// 22 and indices 0 to 19.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			names.add(((JSONObject) list.getAdapter().getItem(i)).optString("name"));
		return names;
	}

	/** The visible footer: the "more dishes" one (more) or the server-search one; null when not shown. */
	private static View footer(Activity d, boolean more) {
		ListView list = list(d);
		// Walks only the footer positions, which follow the last dish row.
		for (int i = list.getCount() - list.getFooterViewsCount(); i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view to inspect, whether or not
			// the row is on screen.
			View v = list.getAdapter().getView(i, null, list);
			// A footer holding textView1 counts as the more-dishes one and any other as the
			// server-search one; comparing that with more picks the kind. Hidden footers are
			// skipped, so null means the chosen one is not shown.
			if (v.getVisibility() == View.VISIBLE && (v.findViewById(R.id.textView1) != null) == more)
				return v;
		}
		return null;
	}

	private static View row(Activity d, String name) {
		ListView list = list(d);
		int position = names(d).indexOf(name);
		// Fails with the dish name instead of passing -1 to getView.
		assertTrue(name + " not listed", position >= 0);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row's quick-action icon and then the action of the given title. */
	private static void quickAction(Activity d, String name, String action) {
		// The row's active view is the quick-action icon; clicking it shows the popup read next.
		row(d, name).findViewById(R.id.active).performClick();
		// The application shadow returns the most recent popup, which is the one this click just
		// opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The content is read as a grid: each child is a line of TextViews, and the first cell
		// whose text equals the title is clicked.
		ViewGroup grid = (ViewGroup) popup.getContentView();
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup line = (ViewGroup) grid.getChildAt(r);
			for (int i = 0; i < line.getChildCount(); i++)
				if (((TextView) line.getChildAt(i)).getText().toString().equals(action)) {
					line.getChildAt(i).performClick();
					// Lets the work posted by the click run before the test checks its effects.
					Driver.idle();
					return;
				}
		}
		// Reached when no cell carries that title, so a renamed action fails here.
		throw new AssertionError("no quick action " + action);
	}

	private static void confirm() {
		// Takes the most recent dialog, so this must follow straight after the tap that shows it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button is the one that carries out the delete or restore.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
	}

	/**
	 * In these tests position 0 lists every dish and position 2 is the "Arroces" category.
	 */
	private static void select(Activity d, int position) {
		((Spinner) d.findViewById(R.id.categories)).setSelection(position);
		// the spinner reports the selection from its next layout pass: let a frame go by
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static SearchView openSearch(Dishes d) {
		// The first menu item opens the search. After idling, the SearchView is looked up in the
		// window; null means no search view was opened, as happens before the list has data.
		shadowOf(d).clickMenuItem(0);
		Driver.idle();
		return find(d.getWindow().getDecorView(), SearchView.class);
	}

	/**
	 * Depth-first from v, root included; returns the first view of the type, or null.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private Store.Dish dish(String id) {
		// Dishes are keyed by their id string in the store, as the tests use them ("2", "8",
		// "13").
		return state.dishes.get(id);
	}

	private static int drawable(View image) {
		// Gives the resource id the image's drawable was made from, so badges can be compared with
		// R.drawable constants.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listPagesFiltersAndSearches() throws Exception {
		// Two favourites are set before opening, so the favourites filter later shows exactly two
		// rows.
		user.setFlag(dish("13"), "favorite", "1");
		user.setFlag(dish("26"), "favorite", "1");
		final Dishes d = openDishes(false);
		// The first page holds 20 rows and shows the more-dishes footer.
		assertEquals(20, names(d).size());
		assertEquals("Albóndigas en salsa", names(d).get(0));
		assertNotNull(footer(d, true));

		// category "Arroces" (code 11): the loaded one, then the server finds the one not loaded yet
		select(d, 2);
		Driver.waitUntil(() -> names(d).size() == 1);
		// Inside a category the paging footer is hidden; only the server-search footer remains,
		// and tapping it adds the dish not yet loaded.
		assertNull(footer(d, true));
		footer(d, false).performClick();
		Driver.waitUntil(() -> names(d).size() == 2);
		assertTrue(names(d).contains("Paella de verduras"));
		// back to all: 20 rows and the "more dishes" footer again
		select(d, 0);
		Driver.waitUntil(() -> names(d).size() == 20);
		assertNotNull(footer(d, true));
		assertNull(footer(d, false));
		// Switching to the category and straight back without waiting must still leave the paging
		// footer and not the search one.
		select(d, 2);
		select(d, 0);
		assertNotNull(footer(d, true));
		assertNull(footer(d, false));

		// text: filtered on the phone, then searched on the server (which also finds dishes not loaded yet)
		SearchView search = openSearch(d);
		search.setQuery("ARROZ", false);
		// The upper-case query still matches, so the phone's filter ignores case.
		Driver.waitUntil(() -> names(d).size() == 2);
		assertTrue(names(d).contains("Arroz con leche"));
		search.setQuery("", false);
		Driver.waitUntil(() -> names(d).size() == 20);
		search.setQuery("salmón al", false);
		// No loaded dish matches, so the list empties until the server search is tapped.
		Driver.waitUntil(() -> names(d).isEmpty());
		footer(d, false).performClick();
		Driver.waitUntil(() -> names(d).size() == 1);
		assertEquals("Salmón al horno", names(d).get(0));
		search.setQuery("zzz", false);
		Driver.waitUntil(() -> names(d).isEmpty());
		footer(d, false).performClick();
		Driver.waitUntil(() -> d.findViewById(R.id.no_dishes).getVisibility() == View.VISIBLE);
		// The last request in the server's log must carry the search text together with the active
		// and favourite parameters.
		assertTrue(state.log.get(state.log.size() - 1).contains("t3=d,21&search=zzz&active=1&favorite=0"));
		// closing the search: the whole list and its paging again
		search.findViewById(R.id.abs__search_mag_icon).performClick();
		Driver.idle();
		assertEquals(20, names(d).size());

		// The second page brings the list to 30; asking again gives the no-more toast and removes
		// the footer.
		footer(d, true).performClick();
		Driver.waitUntil(() -> names(d).size() == 30);
		assertEquals("Yogur natural", names(d).get(29));
		footer(d, true).performClick();
		Driver.waitUntil(() -> d.getString(R.string.no_more_dishes).equals(Driver.toast()));
		assertNull(footer(d, true));

		// The favourite button toggles a filter: on, only the two flagged dishes; off, all 30
		// loaded rows again.
		Driver.click(d, R.id.favorite);
		assertEquals(2, names(d).size());
		assertTrue(names(d).contains("Macedonia de frutas"));
		Driver.click(d, R.id.favorite);
		assertEquals(30, names(d).size());
	}

	@Test
	public void deletedListRestoresADish() throws Exception {
		// Marked inactive, this dish is left out of the normal list and appears only in the
		// deleted one.
		user.setFlag(dish("5"), "active", "0");
		Dishes d = openDishes(false);
		assertFalse(names(d).contains("Macarrones gratinados"));
		Driver.click(d, R.id.deleted_dishes);
		// The button starts a new Dishes with the deleted extra; the test launches that intent
		// itself.
		Intent next = shadowOf(d).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("deleted", false));
		final Dishes deleted = loaded(Driver.launch(Dishes.class, next));
		assertEquals("Platos eliminados", deleted.getSupportActionBar().getTitle().toString());
		assertEquals(1, names(deleted).size());
		quickAction(deleted, "Macarrones gratinados", "Recuperar");
		assertEquals(deleted.getString(R.string.restore_dish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Driver.waitUntil(() -> names(deleted).isEmpty());
		assertEquals("Plato recuperado", Driver.toast());
		// The restore sets the server's active flag back to "1".
		assertEquals("1", user.flag(dish("5"), "active"));
		assertEquals(View.VISIBLE, deleted.findViewById(R.id.no_dishes).getVisibility());
		Driver.click(deleted, R.id.dishes);
		// The dishes button leads back to a normal list that includes the restored dish.
		Dishes back = loaded(Driver.follow(deleted));
		assertTrue(names(back).contains("Macarrones gratinados"));
	}

	@Test
	public void deletedListIsRefetchedAfterADeletionThoughASearchRefreshedSince() throws Exception {
		// the deleted list seen twice: its empty page is in the file cache
		openDishes(true);
		openDishes(true);
		final Dishes d = openDishes(false);
		// The deletion happens after the deleted list's empty page was cached twice above.
		quickAction(d, "Gazpacho", "Eliminar");
		confirm();
		Driver.waitUntil(() -> !names(d).contains("Gazpacho"));
		// the stamps count whole seconds: the search in all recipes comes a second after the deletion
		Thread.sleep(1000);
		openSearch(d).setQuery("zzz", false);
		Driver.waitUntil(() -> names(d).isEmpty());
		footer(d, false).performClick();
		Driver.waitUntil(() -> d.findViewById(R.id.no_dishes).getVisibility() == View.VISIBLE);
		// Despite the cached empty page and the later search, the deleted list must show the dish
		// just deleted.
		assertEquals("[Gazpacho]", names(openDishes(true)).toString());
	}

	@Test
	public void rowQuickActionsAreStoredAndRedrawn() throws Exception {
		// A first opening leaves a cached page for the second.
		openDishes(false);
		final Dishes d = openDishes(false);
		quickAction(d, "Filete de ternera a la plancha", "Favorito");
		Driver.waitUntil(() -> "Añadido a favoritos".equals(Driver.toast()));
		assertEquals("1", user.flag(dish("13"), "favorite"));
		ImageView badge = (ImageView) row(d, "Filete de ternera a la plancha").findViewById(R.id.favorite);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The favourite badge is redrawn on the row with the fav drawable.
		assertEquals(R.drawable.fav, drawable(badge));

		quickAction(d, "Cocido de garbanzos", "Plato único");
		Driver.waitUntil(() -> "Marcado como plato único".equals(Driver.toast()));
		// The flag toggles between "2" when set and "1" when cleared.
		assertEquals("2", user.flag(dish("12"), "plato_unico"));
		quickAction(d, "Cocido de garbanzos", "Plato único");
		Driver.waitUntil(() -> "Ya no es plato único".equals(Driver.toast()));
		assertEquals("1", user.flag(dish("12"), "plato_unico"));

		quickAction(d, "Gazpacho", "Compartir");
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text begins with the dish name.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Gazpacho"));

		quickAction(d, "Gazpacho", "Eliminar");
		confirm();
		Driver.waitUntil(() -> !names(d).contains("Gazpacho"));
		assertEquals("Plato eliminado", Driver.toast());
		// Deleting sets the server's active flag to "0".
		assertEquals("0", user.flag(dish("8"), "active"));

		// opened again from the drawer: the changes are newer than the cached page
		Dishes again = openDishes(false);
		assertFalse(names(again).contains("Gazpacho"));
		assertEquals(View.VISIBLE, row(again, "Filete de ternera a la plancha").findViewById(R.id.favorite).getVisibility());
	}

	/** Taps a row of the list as the user does; the screen asks for DishDetail. */
	private static DishDetail openRow(Dishes d, String name) throws Exception {
		ListView list = list(d);
		int position = names(d).indexOf(name);
		// The position is passed both as position and as item id.
		list.performItemClick(row(d, name), position, position);
		// The tap starts DishDetail and the test follows that start.
		final DishDetail detail = (DishDetail) Driver.follow(d);
		// Page 3 is the last page; once it is built the detail has shown its data. A failing
		// detail finishes instead.
		Driver.waitUntil(() -> detail.isFinishing() || page(detail, 3) != null);
		return detail;
	}

	/** The view of a detail page (0 ingredients, 1 assignation, 2 description, 3 type), once built. */
	private static View page(DishDetail detail, int index) {
		// A short idle lets the pager attach its fragments before their views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Null while the pager has no adapter yet, which the waits above rely on.
		return pager.getAdapter() == null ? null : ((DishDetailPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void detailShowsPagesTogglesSharesDeletesAndGoesBack() throws Exception {
		final Dishes d = openDishes(false);
		select(d, 2);
		Driver.waitUntil(() -> names(d).size() == 1);
		// The "Arroces" category leaves one row; the detail opened from it records that filter for
		// the way back.
		final DishDetail detail = openRow(d, "Arroz a la cubana");
		assertEquals("Ingredientes", ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getPageTitle(0).toString());
		LinearLayout ingredients = (LinearLayout) page(detail, 0).findViewById(R.id.ingredients);
		assertEquals(4, ingredients.getChildCount());
		assertEquals("80 gramos Arroz", ((TextView) ingredients.getChildAt(0)).getText().toString().trim());
		assertEquals("1 unidad Huevos", ((TextView) ingredients.getChildAt(2)).getText().toString().trim());
		View assignation = page(detail, 1);
		assertEquals("Todo el año", text(assignation, R.id.seasonvalue));
		assertEquals("Una vez a la semana", text(assignation, R.id.frequencyvalue));
		assertEquals("Comida y cena", text(assignation, R.id.validforvalue));
		assertEquals("Cualquier día", text(assignation, R.id.onlyweekvalue));
		assertEquals("Fácil", text(assignation, R.id.dish_difficulty_value));
		assertTrue(((TextView) ((ViewGroup) page(detail, 2).findViewById(R.id.ingredients)).getChildAt(0)).getText().toString().startsWith("Arroz blanco"));
		assertEquals(R.drawable.normal_selected, drawable(page(detail, 3).findViewById(R.id.normal_img)));
		assertEquals("Arroz a la cubana", text(page(detail, 3), R.id.dish_name));

		page(detail, 1).findViewById(R.id.favorite).performClick();
		// The favourite tapped on one page must show on the others, so all pages reflect one
		// shared state.
		Driver.waitUntil(() -> "1".equals(user.flag(dish("2"), "favorite")) && drawable(page(detail, 3).findViewById(R.id.favorite)) == R.drawable.favorite_active);
		assertEquals(R.drawable.favorite_active, drawable(page(detail, 0).findViewById(R.id.favorite)));
		page(detail, 3).findViewById(R.id.active).performClick();
		// The active icon on page 3 sets the precooked flag, and page 2 redraws its icon.
		Driver.waitUntil(() -> drawable(page(detail, 2).findViewById(R.id.active)) == R.drawable.precoocked_active);
		assertEquals("1", user.flag(dish("2"), "precooked"));

		page(detail, 0).findViewById(R.id.dish_img).performClick();
		assertEquals("Arroz a la cubana", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		shadowOf(detail).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The shared text holds the dish's id query.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("?id=2"));

		shadowOf(detail).clickMenuItem(R.id.delete);
		assertEquals(detail.getString(R.string.delete_dish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Driver.waitUntil(() -> "Plato eliminado".equals(Driver.toast()));
		assertEquals("0", user.flag(dish("2"), "active"));
		// the same item now restores it, and deletes it again
		shadowOf(detail).clickMenuItem(R.id.delete);
		assertEquals(detail.getString(R.string.restore_dish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Driver.waitUntil(() -> "Plato recuperado".equals(Driver.toast()) && "1".equals(user.flag(dish("2"), "active")));
		shadowOf(detail).clickMenuItem(R.id.delete);
		confirm();
		Driver.waitUntil(() -> "0".equals(user.flag(dish("2"), "active")));

		// Back: the list it came from, now the deleted dishes, still filtered by "Arroces"
		detail.onBackPressed();
		Intent back = shadowOf(detail).getNextStartedActivity();
		// Back after a delete asks for the deleted list, flagged as coming from the detail.
		assertTrue(back.getBooleanExtra("deleted", false) && back.getBooleanExtra("back_from_detail", false));
		final Dishes list = loaded(Driver.launch(Dishes.class, back));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The category chosen before opening the detail is restored.
		assertEquals(2, ((Spinner) list.findViewById(R.id.categories)).getSelectedItemPosition());
		assertEquals("[Arroz a la cubana]", names(list).toString());

		// from Home's dish row (menu=true) Up just closes the detail
		String url = list.getString(R.string.base_url) + "t3=d,9&id=13&lang=es&cmd-app=" + new com.belnero.prod.menuterraneus.helper.Helper(list).getCmdApp()
				+ "&app-key-order=1&app-key-cmd=" + new com.belnero.prod.menuterraneus.helper.Helper(list).getAppKeyCmd();
		final DishDetail fromHome = (DishDetail) Driver.launch(DishDetail.class, new Intent(RuntimeEnvironment.getApplication(), DishDetail.class)
				.putExtra("url", url).putExtra("id", "13").putExtra("menu", true));
		Driver.waitUntil(() -> page(fromHome, 0) != null);
		assertEquals("Filete de ternera a la plancha", text(page(fromHome, 0), R.id.dish_name));
		shadowOf(fromHome).clickMenuItem(android.R.id.home);
		// With menu=true, Up only finishes the detail and starts no other screen.
		assertTrue(fromHome.isFinishing());
		assertNull(shadowOf(fromHome).getNextStartedActivity());
	}

	@Test
	public void aFailedStampStillLoadsAndAFailedDishClosesTheDetail() throws Exception {
		// The stub answers command d,22 with an error, yet the list and its paging still load.
		StubServer.current().command("d,22", r -> Reply.error(500, "stamp not available"));
		final Dishes d = openDishes(false);
		assertEquals(20, names(d).size());
		footer(d, true).performClick();
		Driver.waitUntil(() -> names(d).size() == 30);
		assertEquals("Gazpacho", text(page(openRow(d, "Gazpacho"), 0), R.id.dish_name));
		// nor the dish: the detail ends with a message
		StubServer.current().command("d,9", r -> Reply.error(500, "dish not available"));
		// When the dish itself fails the detail finishes and shows the no-available toast.
		assertTrue(openRow(d, "Croquetas de pollo").isFinishing());
		assertEquals(d.getString(R.string.no_available), Driver.toast());
	}

	@Test
	public void aCategorySearchAndEditTappedBeforeTheDataArrive() throws Exception {
		final Dishes d;
		// the server answers only after the taps
		synchronized (state) {
			d = Driver.launch(Dishes.class, new Intent(RuntimeEnvironment.getApplication(), Dishes.class));
			select(d, 2);
			// the search waits for the list it filters
			assertNull(openSearch(d));
			Helper helper = new Helper(d);
			String url = d.getString(R.string.base_url) + "t3=d,9&id=2&lang=es&cmd-app=" + helper.getCmdApp()
					+ "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
			DishDetail detail = (DishDetail) Driver.launch(DishDetail.class, new Intent(RuntimeEnvironment.getApplication(), DishDetail.class)
					.putExtra("url", url).putExtra("id", "2"));
			shadowOf(detail).clickMenuItem(R.id.edit);
			// Edit opens DishDetailEdit even before the dish data has arrived.
			assertEquals(DishDetailEdit.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		}
		// Once the monitor is released the list loads with the category chosen earlier still
		// applied.
		loaded(d);
		assertEquals("[Arroz a la cubana]", names(d).toString());
	}

	@Test
	public void aDishChangedOnTheServerIsNotShownStaleOnALaterVisit() throws Exception {
		Dishes d = openDishes(false);
		openRow(d, "Gazpacho");
		openRow(d, "Gazpacho");
		// the stamps count whole seconds: the change comes a second after the first visit
		Thread.sleep(1000);
		synchronized (state) {
			dish("8").name = "Gazpacho andaluz";
			// Bumping the updated time lets the newer-than-cache check see the rename.
			dish("8").updated = System.currentTimeMillis();
		}
		// Both visits after the change must show the new name, not the cached one.
		assertEquals("Gazpacho andaluz", text(page(openRow(d, "Gazpacho"), 0), R.id.dish_name));
		assertEquals("Gazpacho andaluz", text(page(openRow(d, "Gazpacho"), 0), R.id.dish_name));
	}

	/** No network for the phone (Helper.checkConex) and the server out of reach. */
	private static void disconnect() {
		StubServer.current().stop();
		noNetwork();
	}

	private static void noNetwork() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app's connectivity check report no connection.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void offlineShowsWhatIsCached() throws Exception {
		// Two openings of the list and two visits to one dish fill the caches read once offline.
		openDishes(false);
		Dishes d = openDishes(false);
		openRow(d, "Gazpacho");
		openRow(d, "Gazpacho");
		disconnect();

		final Dishes off = openDishes(false);
		assertEquals(20, names(off).size());
		quickAction(off, "Gazpacho", "Favorito");
		// Actions that need the server show the no-connection toast offline.
		assertEquals(off.getString(R.string.no_connex), Driver.toast());
		footer(off, true).performClick();
		assertEquals(off.getString(R.string.no_connex), Driver.toast());
		DishDetail cached = openRow(off, "Gazpacho");
		assertEquals("Gazpacho", text(page(cached, 0), R.id.dish_name));
		// A dish never opened has no cached copy, so its detail finishes.
		DishDetail notCached = openRow(off, "Croquetas de pollo");
		assertTrue(notCached.isFinishing());
		assertEquals(off.getString(R.string.no_connex), Driver.toast());

		Dishes deleted = openDishes(true);
		// The deleted list was never cached in this test, so it finishes with the no-available
		// toast.
		assertTrue(deleted.isFinishing());
		assertEquals(off.getString(R.string.no_available), Driver.toast());
	}

	@Test
	public void deletedListLosingTheConnectionAfterItsStampShowsItsCachedPage() throws Exception {
		user.setFlag(dish("8"), "active", "0");
		openDishes(true);
		openDishes(true);
		Dishes deleted;
		// the server answers the stamp only after the connection is gone
		synchronized (state) {
			// Built directly inside the monitor so the network drops while its requests are held.
			deleted = Robolectric.buildActivity(Dishes.class, new Intent(RuntimeEnvironment.getApplication(), Dishes.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("deleted", true)).setup().get();
			noNetwork();
		}
		// The deleted list's cached page is shown and the screen stays open.
		assertEquals("[Gazpacho]", names(loaded(deleted)).toString());
		assertFalse(deleted.isFinishing());
	}

	@Test
	public void backFromDetailRestoresOnlyThisVisitsFiltersAndAClosedSearchIsForgotten() throws Exception {
		user.setFlag(dish("13"), "favorite", "1");
		user.setFlag(dish("16"), "favorite", "1");
		final Dishes earlier = openDishes(false);
		// This earlier visit's search must not come back to the later visit.
		openSearch(earlier).setQuery("gamb", false);
		Driver.waitUntil(() -> names(earlier).size() == 1);

		// opened again from the drawer: the favourites filter, a dish, and Up back to the list
		final Dishes d = openDishes(false);
		Driver.click(d, R.id.favorite);
		assertEquals("[Filete de ternera a la plancha, Gambas al ajillo]", names(d).toString());
		DishDetail detail = openRow(d, "Gambas al ajillo");
		// A detail opened from a filtered list carries the filtering extra.
		assertTrue(detail.getIntent().getBooleanExtra("filtering", false));
		shadowOf(detail).clickMenuItem(android.R.id.home);
		final Dishes back = loaded(Driver.follow(detail));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.drawable.favorite_active, drawable(back.findViewById(R.id.favorite)));
		assertEquals("[Filete de ternera a la plancha, Gambas al ajillo]", names(back).toString());
		// No search view is restored, since this visit never opened one.
		assertNull(find(back.getWindow().getDecorView(), SearchView.class));

		// a search closed with its icon leaves no text behind for the next refiltering
		SearchView search = openSearch(back);
		search.setQuery("filete", false);
		Driver.waitUntil(() -> names(back).size() == 1);
		search.findViewById(R.id.abs__search_mag_icon).performClick();
		Driver.idle();
		// Closing the search clears its text, so both favourites show again.
		assertEquals(2, names(back).size());
		quickAction(back, "Filete de ternera a la plancha", "Favorito");
		Driver.waitUntil(() -> "Quitado de favoritos".equals(Driver.toast()));
		// Removing a favourite refilters the list and drops that row.
		Driver.waitUntil(() -> "[Gambas al ajillo]".equals(names(back).toString()));
	}
}
