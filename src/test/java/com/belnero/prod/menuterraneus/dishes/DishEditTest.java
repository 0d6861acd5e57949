/*
 * Drives the dish edit flow under Robolectric against a fresh StubServer per test, signed in as
 * one user: creating a dish across the four pager pages, picking and uploading a photo, editing an
 * own dish, assigning a catalogue dish, toggling delete, favourite and precooked, and expired
 * sessions. Checks read both the screens, through the pager's fragments and reflection, and the
 * server's Store objects, which tests also seed and change directly while holding the Store's
 * monitor.
 */
package com.belnero.prod.menuterraneus.dishes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.view.Menu;
import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DishEditTest {
	/**
	 * Recreated in setUp for each test; aStaffUsersOwnDishTakesAPhotoOnItsOnlyPage changes its id.
	 */
	private Store.User user;

	@Before
	public void setUp() {
		// a spinner reports a selection after the next layout, as on a device (AsignationEdit selects
		// the loaded category while the pager is still making the other pages)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The server must be up before signIn, which reads StubServer.current().
		Driver.server();
		user = Driver.signIn("Ana Ruiz", "ana@example.com", "secreto1");
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so the real-selection setting does not leak into later test classes in the same
		// JVM; settle then waits for AQuery requests still running.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		Driver.settle();
	}

	/**
	 * Shortcut to the running server's Store; the tests read results from it and seed or change it
	 * directly.
	 */
	private static Store state() {
		return StubServer.current().state();
	}

	/** Dishes (as the side menu opens it), then its new-dish menu item. */
	private static DishDetailEdit newDish() throws Exception {
		Dishes dishes = Driver.launch(Dishes.class, new Intent(RuntimeEnvironment.getApplication(), Dishes.class));
		// clickMenuItem only records the started activity; Driver.follow launches it with the same
		// intent.
		shadowOf(dishes).clickMenuItem(R.id.new_dish);
		DishDetailEdit edit = (DishDetailEdit) Driver.follow(dishes);
		// The ingredient catalogue arrives asynchronously; waiting here lets callers assert on
		// suggestion lists straight away.
		waitCatalogue(edit);
		return edit;
	}

	/** Waits until the ingredients page holds the t3=in,8 names. */
	private static void waitCatalogue(final DishDetailEdit edit) throws Exception {
		// Until the pager has an adapter, page() throws and waitUntil treats that RuntimeException
		// as not ready yet.
		Driver.waitUntil(() -> ((String[]) field(page(edit, 0), "values")).length > 0);
	}

	/** A dish of the user, as a save through the app leaves it. */
	private Store.Dish ownDish() {
		// Inserted straight into the Store under its monitor, with no request to the server; its
		// id comes from the Store's own "dish" sequence.
		Store.Dish dish = new Store.Dish();
		synchronized (state()) {
			dish.id = state().nextId("dish");
			dish.userId = user.id;
			dish.name = "Lentejas de la abuela";
			dish.cat1 = "1";
			dish.cat2 = "31";
			dish.cat4 = "312";
			dish.weight = "3";
			dish.season = "3";
			dish.validfor = "2";
			dish.onlyweeks = "1";
			dish.frequency = "4";
			dish.difficulty = "2";
			dish.description = "Remoja.<br/>Cuece.";
			// Only active is "1"; favorite and precooked start at "0" so
			// deleteRestoreFavoriteAndPrecookedFromTheEditScreen can watch them flip.
			for (String flag : new String[] { "active", "favorite", "precooked" })
				dish.flags.put(flag, flag.equals("active") ? "1" : "0");
			// Two rows: one with catalogue id "2" and measure g, one with an empty id and measure
			// ud; editOwnDishLoadsAndUpdates expects them back in this order.
			for (String[] part : new String[][] { { "2", "Lentejas", "100", "g" }, { "", "Chorizo casero", "1", "ud" } }) {
				Store.DishIngredient used = new Store.DishIngredient();
				used.ingredientId = part[0];
				used.name = part[1];
				used.quantity = part[2];
				used.measure = part[3];
				dish.ingredients.add(used);
			}
			state().dishes.put(dish.id, dish);
		}
		return dish;
	}

	/** DishDetail with the intent a Dishes row builds, once its pages are shown. */
	private static DishDetail detail(String id) throws Exception {
		Helper helper = new Helper(RuntimeEnvironment.getApplication());
		// Built from the base_url resource and Helper's lang, cmd-app and app key, so the request
		// carries the session signIn stored.
		String url = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "t3=d,9&id=" + id + "&lang="
				+ helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		final DishDetail detail = Driver.launch(DishDetail.class, new Intent(RuntimeEnvironment.getApplication(), DishDetail.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("url", url).putExtra("id", id));
		// The adapter is still null right after launch; once it is set the pages can be read.
		Driver.waitUntil(() -> ((ViewPager) detail.findViewById(R.id.pager)).getAdapter() != null);
		return detail;
	}

	/** DishDetail's edit menu item, once the edit screen shows the loaded dish. */
	private static DishDetailEdit edit(DishDetail detail) throws Exception {
		shadowOf(detail).clickMenuItem(R.id.edit);
		final DishDetailEdit edit = (DishDetailEdit) Driver.follow(detail);
		Driver.waitUntil(() -> ((ViewPager) edit.findViewById(R.id.pager)).getAdapter() != null);
		return edit;
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object of, String name) throws Exception {
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	private static Object page(Activity activity, int i) {
		return ((DishDetailPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(i);
	}

	/**
	 * getView is null until the fragment has made its view; the resulting exception counts as not
	 * ready inside waitUntil and fails the test anywhere else.
	 */
	private static View view(Activity activity, int page, int id) {
		return ((Fragment) page(activity, page)).getView().findViewById(id);
	}

	private static String text(Activity activity, int page, int id) {
		return ((TextView) view(activity, page, id)).getText().toString();
	}

	private static int selected(Activity activity, int page, int id) {
		return ((AdapterView<?>) view(activity, page, id)).getSelectedItemPosition();
	}

	/**
	 * Idles after the change so the selection listener runs before the next assert, given the
	 * real-spinner setting.
	 */
	private static void select(View spinner, int position) {
		((AdapterView<?>) spinner).setSelection(position);
		Driver.idle();
	}

	private static int drawable(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static Bitmap bitmap(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/**
	 * Keeps the last of the user's dishes the iteration reaches and returns null when there is
	 * none, which slowCatalogueAndEndedSession uses to show nothing was saved.
	 */
	private static Store.Dish lastOwn(Store.User user) {
		Store.Dish own = null;
		for (Store.Dish dish : state().dishes.values())
			if (dish.userId.equals(user.id))
				own = dish;
		return own;
	}

	/**
	 * Presses the positive button of the newest dialog and idles so its handler runs.
	 */
	private static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.idle();
	}

	@Test
	public void newDishFromTheFourPages() throws Exception {
		final DishDetailEdit edit = newDish();
		assertEquals("Nuevo plato", edit.getSupportActionBar().getTitle());
		assertEquals(1, ((ViewPager) edit.findViewById(R.id.pager)).getCurrentItem());

		shadowOf(edit).clickMenuItem(R.id.save);
		// Read without waiting: the missing-field check answers on the main thread before any
		// request.
		assertEquals("Error al guardar el plato: Falta el nombre. Falta la categor\u00eda.", Driver.toast());

		((EditText) view(edit, 1, R.id.dish_name)).setText("Pasta con bonito");
		select(view(edit, 1, R.id.category), 4);
		assertTrue(view(edit, 1, R.id.family).isEnabled());
		select(view(edit, 1, R.id.family), 2);
		select(view(edit, 1, R.id.season), 2);
		select(view(edit, 1, R.id.dishdifficulties), 1);
		// Pages 0, 2 and 3 mirror the name and the category icon set on page 1.
		for (int page : new int[] { 0, 2, 3 }) {
			assertEquals("Pasta con bonito", text(edit, page, R.id.dish_name));
			assertEquals(R.drawable.category_19, drawable(view(edit, page, R.id.category)));
		}

		for (int i = 0; i < 3; i++)
			view(edit, 0, R.id.new_ingredient).performClick();
		LinearLayout rows = (LinearLayout) view(edit, 0, R.id.ingredients_layout);
		AutoCompleteTextView first = (AutoCompleteTextView) rows.getChildAt(0).findViewById(R.id.ingredient);
		// One suggestion per catalogue ingredient in the Store, with "Arroz" first.
		assertEquals(state().ingredients.size(), first.getAdapter().getCount());
		assertEquals("Arroz", first.getAdapter().getItem(0));
		first.setText("Macarrones");
		((TextView) rows.getChildAt(0).findViewById(R.id.quantity)).setText("200");
		select(rows.getChildAt(0).findViewById(R.id.measure), 1);
		((TextView) rows.getChildAt(1).findViewById(R.id.ingredient)).setText("Sal");
		((TextView) rows.getChildAt(2).findViewById(R.id.ingredient)).setText("Bonito en aceite");
		((TextView) rows.getChildAt(2).findViewById(R.id.quantity)).setText("1 lata");
		// Deleting the middle row drops Sal, so the saved dish has two ingredients.
		rows.getChildAt(1).findViewById(R.id.delete).performClick();
		assertEquals(2, rows.getChildCount());

		((EditText) view(edit, 2, R.id.description)).setText("Cuece la pasta.\nMezcla.");
		view(edit, 3, R.id.heavy_radio).performClick();
		assertFalse(((CompoundButton) view(edit, 3, R.id.normal_radio)).isChecked());

		shadowOf(edit).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Plato creado".equals(Driver.toast()));
		Store.Dish dish = lastOwn(user);
		assertEquals("Pasta con bonito", dish.name);
		assertEquals("Ana Ruiz", dish.author);
		// Fields in order cat2, cat4, season, frequency, onlyweeks, validfor, difficulty, weight;
		// season position 2 saves "3" and difficulty position 1 saves "2", the same offset
		// editOwnDishLoadsAndUpdates reads back, and the heavy radio saves weight "3".
		assertEquals("19 192 3 3 1 3 2 3", dish.cat2 + " " + dish.cat4 + " " + dish.season + " " + dish.frequency + " "
				+ dish.onlyweeks + " " + dish.validfor + " " + dish.difficulty + " " + dish.weight);
		// A line break typed in the description is stored as <br/>; editOwnDishLoadsAndUpdates
		// checks the reverse.
		assertEquals("Cuece la pasta.<br/>Mezcla.", dish.description);
		assertEquals(2, dish.ingredients.size());
		// The typed name is saved with catalogue id 5, and measure position 1 saves "g".
		assertEquals("Macarrones 5 200 g", dish.ingredients.get(0).name + " " + dish.ingredients.get(0).ingredientId + " "
				+ dish.ingredients.get(0).quantity + " " + dish.ingredients.get(0).measure);
		// The bonito row keeps "1 lata" as its quantity text.
		assertEquals("Bonito en aceite 1 lata", dish.ingredients.get(1).name + " " + dish.ingredients.get(1).quantity);

		// Up from the editor opens DishDetail for the new dish's id.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		final DishDetail detail = (DishDetail) Driver.follow(edit);
		Driver.waitUntil(() -> ((ViewPager) detail.findViewById(R.id.pager)).getAdapter() != null);
		assertEquals(dish.id, detail.getIntent().getStringExtra("id"));
		assertEquals("Pasta con bonito", text(detail, 0, R.id.dish_name));
	}

	@Test
	public void photoIsShownAndUploaded() throws Exception {
		DishDetailEdit edit = newDish();
		((EditText) view(edit, 1, R.id.dish_name)).setText("Tortilla");
		select(view(edit, 1, R.id.category), 17);

		// leaving the chooser without a picture shows the picture again
		view(edit, 1, R.id.dish_img).performClick();
		// Opening the chooser hides the picture; backing out must show it again without leaving
		// the progress indicator visible.
		assertEquals(View.INVISIBLE, view(edit, 1, R.id.dish_img).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Driver.idle();
		assertEquals(View.VISIBLE, view(edit, 1, R.id.dish_img).getVisibility());
		assertEquals(View.INVISIBLE, view(edit, 1, R.id.progress).getVisibility());

		view(edit, 1, R.id.dish_img).performClick();
		// Item 0 of the chooser asks for a picture through ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = File.createTempFile("picked", ".png");
		// A 60 by 40 PNG; width 60 is checked on every edit page and height 40 again after the
		// reload from the server.
		Files.write(png.toPath(), Reply.png(0xCC2222, 60, 40));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Driver.idle();
		for (int page = 0; page < 4; page++) {
			assertEquals(View.VISIBLE, view(edit, page, R.id.dish_img).getVisibility());
			assertEquals(60, bitmap(view(edit, page, R.id.dish_img)).getWidth());
		}

		shadowOf(edit).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Plato creado".equals(Driver.toast()));
		// Saving leaves the upload copy as aux.jpg in the app's files directory, and the Store
		// holds non-empty bytes under the dish's image id.
		assertTrue(new File(edit.getFilesDir(), "aux.jpg").isFile());
		Store.Dish dish = lastOwn(user);
		assertTrue(state().images.get(dish.image).length > 0);

		shadowOf(edit).clickMenuItem(android.R.id.home);
		final DishDetail detail = (DishDetail) Driver.follow(edit);
		Driver.waitUntil(() -> ((ViewPager) detail.findViewById(R.id.pager)).getAdapter() != null
				&& ((ImageView) view(detail, 0, R.id.dish_img)).getDrawable() instanceof BitmapDrawable);
		assertEquals(40, bitmap(view(detail, 0, R.id.dish_img)).getHeight());
		// The detail screen asks the server for the image with width 425.
		assertTrue(state().log.contains("GET /img/" + dish.image + "?w=425"));
	}

	@Test
	public void aStaffUsersOwnDishTakesAPhotoOnItsOnlyPage() throws Exception {
		// users with an id up to 10 edit only the assignation of their dishes
		synchronized (state()) {
			// Done under the Store's monitor before ownDish, which reads user.id, so the dish
			// belongs to id "7".
			user.id = "7";
		}
		DishDetailEdit edit = edit(detail(ownDish().id));
		// One page only, yet the picture chooser on it still delivers the picked bitmap.
		assertEquals(1, ((ViewPager) edit.findViewById(R.id.pager)).getAdapter().getCount());
		view(edit, 0, R.id.dish_img).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		File png = File.createTempFile("picked", ".png");
		Files.write(png.toPath(), Reply.png(0xCC2222, 60, 40));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Driver.idle();
		assertEquals(60, bitmap(view(edit, 0, R.id.dish_img)).getWidth());
	}

	/**
	 * The qualifier pins an xhdpi screen; heights are truncated, e.g. a 1280-pixel screen gives
	 * 512 at 0.4 and 448 at 0.35.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void imageAreaIsItsShareOfTheScreenOnADenseScreen() throws Exception {
		final DishDetail detail = detail(ownDish().id);
		// Waits for the last page's view so all four exist before their layout heights are read.
		Driver.waitUntil(() -> view(detail, 3, R.id.img_layout) != null);
		int screen = detail.getResources().getDisplayMetrics().heightPixels;
		for (int page = 0; page < 4; page++)
			assertEquals((int) (screen * 0.4), view(detail, page, R.id.img_layout).getLayoutParams().height);
		final DishDetailEdit edit = edit(detail);
		Driver.waitUntil(() -> view(edit, 3, R.id.img_layout) != null);
		// In the editor only page 1, the form, uses the smaller 0.35 share.
		for (int page = 0; page < 4; page++)
			assertEquals((int) (screen * (page == 1 ? 0.35 : 0.4)), view(edit, page, R.id.img_layout).getLayoutParams().height);
	}

	@Test
	public void editOwnDishLoadsAndUpdates() throws Exception {
		Store.Dish dish = ownDish();
		final DishDetailEdit edit = edit(detail(dish.id));
		assertEquals(4, ((ViewPager) edit.findViewById(R.id.pager)).getAdapter().getCount());
		// Rows appear asynchronously; two match the two ingredients ownDish stored.
		Driver.waitUntil(() -> ((LinearLayout) view(edit, 0, R.id.ingredients_layout)).getChildCount() == 2);

		assertEquals("Lentejas de la abuela", text(edit, 1, R.id.dish_name));
		// Positions for category, family, season, frequency, validfor, onlyweeks and difficulty as
		// loaded from ownDish's strings, e.g. season "3" at 2, frequency "4" at 3, difficulty "2"
		// at 1.
		assertEquals("8 2 2 3 1 1 1", selected(edit, 1, R.id.category) + " " + selected(edit, 1, R.id.family) + " "
				+ selected(edit, 1, R.id.season) + " " + selected(edit, 1, R.id.frequency) + " "
				+ selected(edit, 1, R.id.validfor) + " " + selected(edit, 1, R.id.onlyweeks) + " "
				+ selected(edit, 1, R.id.dishdifficulties));
		LinearLayout rows = (LinearLayout) view(edit, 0, R.id.ingredients_layout);
		View second = rows.getChildAt(1);
		assertEquals("Chorizo casero", ((TextView) second.findViewById(R.id.ingredient)).getText().toString());
		assertEquals("1", ((TextView) second.findViewById(R.id.quantity)).getText().toString());
		// Measure "ud" loads at position 0 and "g" at 1, matching newDishFromTheFourPages where
		// position 1 saved "g".
		assertEquals(0, ((AdapterView<?>) second.findViewById(R.id.measure)).getSelectedItemPosition());
		assertEquals(1, ((AdapterView<?>) rows.getChildAt(0).findViewById(R.id.measure)).getSelectedItemPosition());
		assertEquals("Remoja.\nCuece.", text(edit, 2, R.id.description));
		assertTrue(((CompoundButton) view(edit, 3, R.id.heavy_radio)).isChecked());

		((TextView) rows.getChildAt(0).findViewById(R.id.ingredient)).setText("Arroz");
		((TextView) rows.getChildAt(0).findViewById(R.id.quantity)).setText("300");
		((EditText) view(edit, 2, R.id.description)).setText("Todo junto.");
		shadowOf(edit).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Plato actualizado".equals(Driver.toast()));
		// The Store updates this dish object in place, so the reference held here shows the save;
		// renaming the row to Arroz gives it catalogue id 1 while the unit stays g.
		assertEquals("Arroz 1 300 g", dish.ingredients.get(0).name + " " + dish.ingredients.get(0).ingredientId + " "
				+ dish.ingredients.get(0).quantity + " " + dish.ingredients.get(0).measure);
		assertEquals("Chorizo casero 1 ud", dish.ingredients.get(1).name + " " + dish.ingredients.get(1).quantity + " "
				+ dish.ingredients.get(1).measure);
		assertEquals("Todo junto.", dish.description);
		// Fields not touched on screen come back exactly as ownDish stored them.
		assertEquals("Lentejas de la abuela 31 312 3 4 1 2 2 3", dish.name + " " + dish.cat2 + " " + dish.cat4 + " "
				+ dish.season + " " + dish.frequency + " " + dish.onlyweeks + " " + dish.validfor + " " + dish.difficulty
				+ " " + dish.weight);
	}

	@Test
	public void catalogueDishSavesOnlyTheAssignation() throws Exception {
		// Dish 4 comes from the seed and is not the user's own, so the editor offers only the
		// assignation page with the name as plain text.
		Store.Dish dish = state().dishes.get("4");
		final DishDetailEdit edit = edit(detail("4"));
		assertEquals(1, ((ViewPager) edit.findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(page(edit, 0) instanceof AsignationEdit);
		assertEquals("Asignaci\u00f3n", ((ViewPager) edit.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
		assertEquals(dish.name, text(edit, 0, R.id.dish_name));
		assertFalse(view(edit, 0, R.id.dish_name) instanceof EditText);
		assertEquals(R.drawable.category_19, drawable(view(edit, 0, R.id.category)));
		assertEquals(0, selected(edit, 0, R.id.season));

		select(view(edit, 0, R.id.season), 2);
		select(view(edit, 0, R.id.dishdifficulties), 2);
		shadowOf(edit).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Plato actualizado".equals(Driver.toast()));
		// The choice is saved as the user's own flag, season "3", while the shared dish keeps its
		// season "1".
		assertEquals("3", user.flag(dish, "season"));
		assertEquals("1", dish.season);

		shadowOf(edit).clickMenuItem(android.R.id.home);
		final DishDetail detail = (DishDetail) Driver.follow(edit);
		Driver.waitUntil(() -> ((ViewPager) detail.findViewById(R.id.pager)).getAdapter() != null);
		// The detail screen shows the user's assignation, not the dish's stored season.
		assertEquals("Oto\u00f1o e invierno", text(detail, 1, R.id.seasonvalue));
		assertEquals("Dif\u00edcil", text(detail, 1, R.id.dish_difficulty_value));
	}

	@Test
	public void deleteRestoreFavoriteAndPrecookedFromTheEditScreen() throws Exception {
		Store.Dish dish = ownDish();
		DishDetailEdit edit = edit(detail(dish.id));
		// The editor's menu field, read by reflection, gives the icon of item 0, which swaps
		// between the delete and restore drawables.
		Menu menu = (Menu) field(edit, "menu");
		assertTrue(menu.getItem(0).isVisible());
		assertEquals(R.drawable.eliminar, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());

		shadowOf(edit).clickMenuItem(R.id.delete);
		assertEquals("\u00bfEliminar este plato?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Delete sets the user's active flag to "0" rather than removing the dish, and the same
		// item then offers restore.
		confirm();
		Driver.waitUntil(() -> "Plato eliminado".equals(Driver.toast()));
		assertEquals("0", user.flag(dish, "active"));
		assertEquals(R.drawable.recuperar_navbar, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
		shadowOf(edit).clickMenuItem(R.id.delete);
		assertEquals("\u00bfRecuperar este plato?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		Driver.waitUntil(() -> "Plato recuperado".equals(Driver.toast()));
		assertEquals("1", user.flag(dish, "active"));

		view(edit, 2, R.id.favorite).performClick();
		// Toggled on page 2 but awaited on page 0, so the wait covers the other pages being
		// refreshed before they are asserted directly.
		Driver.waitUntil(() -> "1".equals(user.flag(dish, "favorite")) && drawable(view(edit, 0, R.id.favorite)) == R.drawable.favorite_active);
		for (int page = 1; page < 4; page++)
			assertEquals(R.drawable.favorite_active, drawable(view(edit, page, R.id.favorite)));
		view(edit, 3, R.id.active).performClick();
		// The view with id active toggles the precooked flag, shown on page 1 with the
		// precoocked_active drawable.
		Driver.waitUntil(() -> "1".equals(user.flag(dish, "precooked")) && drawable(view(edit, 1, R.id.active)) == R.drawable.precoocked_active);
	}

	@Test
	public void slowCatalogueAndEndedSession() throws Exception {
		// a row added while t3=in,8 is still on its way
		final DishDetailEdit edit;
		// Launch and row click happen while this thread holds the Store's monitor.
		synchronized (state()) {
			edit = Driver.launch(DishDetailEdit.class, new Intent(RuntimeEnvironment.getApplication(), DishDetailEdit.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			view(edit, 0, R.id.new_ingredient).performClick();
		}
		LinearLayout rows = (LinearLayout) view(edit, 0, R.id.ingredients_layout);
		assertEquals(1, rows.getChildCount());
		// The row added earlier is still there once the catalogue has loaded, as the setText below
		// relies on.
		waitCatalogue(edit);
		((TextView) rows.getChildAt(0).findViewById(R.id.ingredient)).setText("Garbanzos");
		((EditText) view(edit, 1, R.id.dish_name)).setText("Potaje");
		select(view(edit, 1, R.id.category), 8);

		// the session ended on the server: the save's own message (d,4 status.warning, d,15 status.msgerr.cat_clasif)
		synchronized (state()) {
			// Dropping every session makes the stored token invalid, so the save is refused and no
			// dish is created.
			state().sessions.clear();
		}
		shadowOf(edit).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Tu sesi\u00f3n ha caducado.".equals(Driver.toast()));
		assertNull(lastOwn(user));
		// A fresh account and session for the second case, with an email different from the first
		// account's.
		Driver.signIn("Ana Ruiz", "ana2@example.com", "secreto1");
		final DishDetailEdit assign = edit(detail("6"));
		synchronized (state()) {
			state().sessions.clear();
		}
		// Cleared so the wait cannot match the identical toast left by the first save.
		ShadowToast.reset();
		shadowOf(assign).clickMenuItem(R.id.save);
		Driver.waitUntil(() -> "Tu sesi\u00f3n ha caducado.".equals(Driver.toast()));
	}
}
