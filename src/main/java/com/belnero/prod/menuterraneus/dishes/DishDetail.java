/*
 * Shows one dish as four swipeable pages (Ingredients, Asignation, Description and DishType
 * fragments) built from a JSON reply, and lets the user edit, deactivate or restore, and share it.
 * When online, onCreate first asks the server for the dish's update stamp and compares it with a
 * stamp saved in preferences. That comparison decides whether the dish is fetched fresh or read
 * from AQuery's file cache; when offline, the cached file is read directly. Every load path ends
 * in parseDetails, which builds the pages and reveals the second menu item. DishDetailHelper sends
 * the toggle requests and calls updateValues back with the server's value, which is then pushed
 * into all four fragments.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.objects.Ingredient;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DishDetail extends SherlockFragmentActivity {

	private Helper helper;
	private DishDetailHelper dishHelper;
	private String url;
	private String id;
	private TitlePageIndicator indicator;
	private Menu menu;
	private AQuery aq;
	private String active;
	private String user_id;
	private String name;
	/**
	 * Read from the "menu" extra. When true, home and back only finish; when false, they return to
	 * Dishes.
	 */
	private boolean from_menu = false;

	/**
	 * Null until parseDetails runs. onCreateOptionsMenu hides the second menu item while it is
	 * null.
	 */
	private List<Fragment> fragments;
	private PagerAdapter adapter;
	private ViewPager pager;

	/**
	 * Set only in parseDetails. updateValues casts each of these to its concrete fragment class.
	 */
	private Fragment ingredients;
	private Fragment asignation;
	private Fragment description;
	private Fragment type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dish_detail);
		helper = new Helper(this);
		dishHelper = new DishDetailHelper(this, helper, this);
		aq = new AQuery(this);
		// The same url is the dish request address and the key AQuery uses for its file cache in
		// getDish and checkLastUpdated.
		url = getIntent().getStringExtra("url");
		id = getIntent().getStringExtra("id");
		from_menu = getIntent().getBooleanExtra("menu", false);
		// Online, the stamp check runs first. Offline, getDish(false) goes straight to the cached
		// file.
		if (helper.checkConex()) {
			getLastUpdated();
		} else {
			getDish(false);
		}
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	private void getLastUpdated() {
		AQuery aq = new AQuery(this);

		String url = getString(R.string.base_url) + "t3=d,22&dish_id=" + id + "&lang=" + helper.getLang()
				+ "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// AQuery finds parseLastUpdate by name, so it must stay public with the (String,
		// JSONObject, AjaxStatus) signature.
		cb.handler(this, "parseLastUpdate").url(url).type(JSONObject.class);

		// setSSF is static, so it sets the SSL factory for every later AjaxCallback, not only this
		// one.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	public void parseLastUpdate(String url, JSONObject json, AjaxStatus status) {

		if (json != null && json.optJSONObject("data") != null) {

			// optString gives "" when updated is absent. That fails to parse in checkLastUpdated,
			// which then forces a refresh.
			String last_updated = json.optJSONObject("data").optString("updated");

			checkLastUpdated(last_updated);

		} else {
			// No stamp: the week-long cache, or else the server, answers.
			getDish(false);
		}

	}

	/**
	 * Decides whether the cached dish is stale by comparing the locally saved stamp with the
	 * server's.
	 */
	private void checkLastUpdated(String last_updated) {

		// The saved stamp is empty on the first visit to a dish. Parsing "" throws, so a dish's
		// first open always refetches.
		String updated = helper.getPreferences().getString("dish_" + id + "_updated", "");

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		Date upd = new Date();
		Date last_upd = new Date();

		boolean error = false;
		try {

			// If either stamp fails to parse, getDish(true) runs and error skips the comparison
			// below.
			last_upd = formatter.parse(last_updated);
			upd = formatter.parse(updated);

		} catch (ParseException e) {
			getDish(true);
			error = true;
		}

		if (!error) {
			if (helper.checkConex()) {
				// before() is strict: equal stamps keep the cache, while a saved stamp one second
				// older than the server's refetches. The saved stamp is device time written by
				// getDish(true), not the server's value.
				if (upd.before(last_upd)) {
					getDish(true);
				} else {
					getDish(false);
				}
			} else {
				// The connection dropped after the stamp reply arrived. Fall back to the cached
				// file, or close with a message when there is none.
				AQuery aq = new AQuery(this);
				File json = aq.getCachedFile(url);
				if (json != null) {

					String aux = helper.readCachedFile(json);

					JSONObject object = null;

					// A malformed cached file leaves object null, and parseDetails treats null as
					// no dish.
					try {
						object = new JSONObject(aux);
					} catch (JSONException e) {
					}

					parseDetails("", object, null);
				} else {
					finish();
					Toast.makeText(
							this,
							getResources().getString(R.string.no_available),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * refresh true forces a network fetch and records now as this dish's saved stamp. refresh
	 * false accepts a cached reply.
	 */
	private void getDish(boolean refresh) {

		if (refresh) {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date();
			String dish_updated = formatter.format(date);
			// Written before the request, so the stamp is saved even if the fetch then fails.
			helper.savePreferencesValue("dish_" + id + "_updated", dish_updated);
		}

		if (helper.checkConex()) {
			if (refresh) {
				// expire(-1) tells AQuery to skip any cached copy and go to the network.
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				// fileCache keeps the fresh reply on disk too, where the next cached load finds it.
				cb.handler(this, "parseDetails").url(url).expire(-1).fileCache(true)
						.type(JSONObject.class);

				AjaxCallback.setSSF(helper.getSSL());

				aq.auth(helper.getAuthHandle()).ajax(cb);
			} else {
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				// 604800000 ms is 7 days, so a cached reply younger than that is used without a
				// request.
				cb.handler(this, "parseDetails").url(url)
						.expire(604800000L).fileCache(true)
						.type(JSONObject.class);

				AjaxCallback.setSSF(helper.getSSL());

				aq.auth(helper.getAuthHandle()).ajax(cb);
			}
		} else {
			// The same cache fallback as in checkLastUpdated, but here a missing file shows
			// no_connex.
			AQuery aq = new AQuery(this);
			File json = aq.getCachedFile(url);
			if (json == null) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.no_connex),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {

				String aux = helper.readCachedFile(json);

				JSONObject object = null;

				try {
					object = new JSONObject(aux);
				} catch (JSONException e) {
				}

				parseDetails("", object, null);
			}
		}

	}

	/**
	 * Handles both network replies and cached files; for cached files it is called with url "" and
	 * a null status. It expects data.dish to be present, and reads every field with optString, so
	 * absent fields become "".
	 */
	public void parseDetails(String url, JSONObject json, AjaxStatus status) {

		if (json != null) {

			JSONArray ings = json.optJSONObject("data").optJSONObject("dish").optJSONArray("ingredients");
			this.active = json.optJSONObject("data").optJSONObject("dish").optString("active");
			String favorite = json.optJSONObject("data").optJSONObject("dish").optString("favorite");
			String precooked = json.optJSONObject("data").optJSONObject("dish").optString("precooked");
			this.name = json.optJSONObject("data").optJSONObject("dish").optString("name");
			String img_url = json.optJSONObject("data").optJSONObject("dish").optString("urlimg");
			String cat2 = json.optJSONObject("data").optJSONObject("dish").optString("cat2");
			String cat3 = json.optJSONObject("data").optJSONObject("dish").optString("cat3");
			String cat4 = json.optJSONObject("data").optJSONObject("dish").optString("cat4");
			String type_value = json.optJSONObject("data").optJSONObject("dish").optString("weight");
			user_id = json.optJSONObject("data").optJSONObject("dish").optString("user_id");

			// Four pages are added in this order, and the dishes_titles array is handed to the
			// adapter together with this list.
			fragments = new Vector<Fragment>();

			ingredients = Ingredients.newInstance(fillIngredients(ings), this.active, favorite, this.name, img_url, cat2,
					cat3, cat4, this.id, this.user_id, precooked);
			fragments.add(ingredients);

			String season = json.optJSONObject("data").optJSONObject("dish").optString("season");
			String frequency = json.optJSONObject("data").optJSONObject("dish").optString("frequency");
			String validfor = json.optJSONObject("data").optJSONObject("dish").optString("validfor");
			String onlyweek = json.optJSONObject("data").optJSONObject("dish").optString("onlyweeks");
			String dish_difficulty = json.optJSONObject("data").optJSONObject("dish").optString("dish_difficulty");

			asignation = Asignation.newInstance(this.active, favorite, this.name, img_url, cat2, cat3, cat4, season,
					frequency, validfor, onlyweek, dish_difficulty, this.id, this.user_id, precooked);
			fragments.add(asignation);

			String desc = json.optJSONObject("data").optJSONObject("dish").optString("description");

			description = Description.newInstance(this.active, favorite, this.name, img_url, cat2, cat3, cat4, desc,
					this.id, this.user_id, precooked);
			fragments.add(description);

			type = DishType.newInstance(type_value, this.active, favorite, this.name, img_url, cat2, cat3, cat4,
					this.id, this.user_id, precooked);
			fragments.add(type);

			String[] titles = getResources().getStringArray(R.array.dishes_titles);
			pager = (ViewPager) findViewById(R.id.pager);
			adapter = new DishDetailPagerAdapter(getSupportFragmentManager(), fragments, titles);
			// A limit of 3 with four pages keeps every page alive while any one of them is shown.
			pager.setOffscreenPageLimit(3);
			pager.setAdapter(adapter);

			indicator = (TitlePageIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(pager);

			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.INVISIBLE);

			AdView adView = (AdView) findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder().build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);

			// This covers a menu created before the reply arrived: it shows the restore icon for
			// deleted or inactive dishes and reveals the hidden item. If the menu is created
			// later, onCreateOptionsMenu finds fragments set and leaves the item visible.
			if (menu != null && (this.getIntent().getBooleanExtra("deleted", false) || this.active.equals("0"))) {
				this.menu
						.getItem(1).setIcon(
								this.getResources().getDrawable(
										R.drawable.recuperar_navbar));
			}
			if (menu != null) {
				menu.getItem(1).setVisible(true);
			}
		} else {
			// A failed request or an unreadable cached copy: there is no dish to show.
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.no_available),
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Confirms a deactivate when active is "1", otherwise a restore. On OK it sends the toggle,
	 * then flips the icon and active locally without waiting for the reply.
	 */
	@SuppressWarnings("deprecation")
	private void deleteDialog() {
		String msg;
		if (this.active.equals("1")) {
			msg = getString(R.string.delete_dish);
		} else {
			msg = getString(R.string.restore_dish);
		}
		// Copied to a final local because the listener's own id parameter shadows the field.
		final String dish_id = this.id;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AboutDialog));
		builder.setTitle(getResources().getString(R.string.atention))
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Sends the current value, not the new one. The icon and active
								// change below right away.
								dishHelper.doActive(active, user_id, dish_id);
								if (active.equals("1")) {
									menu.getItem(1)
											.setIcon(
													getResources()
															.getDrawable(
																	R.drawable.recuperar_navbar));
									active = "0";
								} else {
									menu.getItem(1)
											.setIcon(
													getResources()
															.getDrawable(
																	R.drawable.eliminar));
									active = "1";
								}

							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * Passes the new value and the dish owner's user_id to DishDetailHelper. The server's answer
	 * returns through updateValues.
	 */
	protected void doFavorite(String favorite) {
		dishHelper.doFavorite(favorite, user_id, id);
	}

	protected void doPrecooked(String precooked)  {
		dishHelper.doPrecooked(precooked, user_id, id);
	}

	/**
	 * Only "favorite" and "precooked" update the pages. An "active" reply has no branch here,
	 * because deleteDialog has already changed active and the icon.
	 */
	public void updateValues(String param, String value) {
		if (param.equals("favorite")) {
			((Ingredients) ingredients).setFavorite(value);
			((Asignation) asignation).setFavorite(value);
			((Description) description).setFavorite(value);
			((DishType) type).setFavorite(value);
		}
		if (param.equals("precooked")) {
			((Ingredients) ingredients).setPrecooked(value);
			((Asignation) asignation).setPrecooked(value);
			((Description) description).setPrecooked(value);
			((DishType) type).setPrecooked(value);
		}
	}

	/**
	 * This may run before or after parseDetails, so the second item stays hidden until fragments
	 * exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.edit_dish, menu);
		if (this.getIntent().getBooleanExtra("deleted", false)) {
			menu.getItem(1).setIcon(
					this.getResources().getDrawable(
							R.drawable.recuperar_navbar));
		}
		if (fragments == null) {
			menu.getItem(1).setVisible(false);
		}
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case android.R.id.home:
				if (from_menu) {
					finish();
				} else {
					i = new Intent(this, Dishes.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// active is null when the dish never loaded, and then no deleted flag is sent.
					if (active != null && !active.equals("1")) {
						i.putExtra("deleted", true);
					}
					if (this.getIntent().getBooleanExtra("filtering", false)) {
						i.putExtra("back_from_detail", true);
					}
					startActivity(i);
				}

				return true;
			case R.id.edit:
				if (helper.checkConex()) {
					i = new Intent(this, DishDetailEdit.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("url", url);
					i.putExtra("id", id);
					// pager is null before the dish loads, in which case page 0 is sent.
					i.putExtra("pos", pager == null ? 0 : pager.getCurrentItem());
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.no_edit),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.delete:
				// Edit, delete and share all need a connection, and each shows no_edit when
				// offline.
				if (helper.checkConex()) {
					deleteDialog();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.no_edit),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.share:
				if (helper.checkConex()) {
					helper.shareDish(this.name, this.id);
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.no_edit),
							Toast.LENGTH_SHORT).show();
				}

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps each JSON entry to an Ingredient built from id, quantity, measure and ingredient. A
	 * null array gives an empty list, and two entries give a two-element list in the same order.
	 */
	private ArrayList<Ingredient> fillIngredients(JSONArray ingredients) {

		ArrayList<Ingredient> ings = new ArrayList<Ingredient>();

		if (ingredients != null) {
			for (int i = 0; i < ingredients.length(); i++) {
				String quantity = ingredients.optJSONObject(i).optString("quantity");
				String measure = ingredients.optJSONObject(i).optString("measure");
				String ingredient = ingredients.optJSONObject(i).optString("ingredient");
				String id = ingredients.optJSONObject(i).optString("id");

				Ingredient ing = new Ingredient(id, quantity, measure, ingredient);
				ings.add(ing);
			}
		}
		return ings;

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() runs first, then the same navigation as the home button.
		super.onBackPressed();
		Intent i;
		if (from_menu) {
			finish();
		} else {
			i = new Intent(this, Dishes.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (active != null && !active.equals("1")) {
				i.putExtra("deleted", true);
			}
			if (this.getIntent().getBooleanExtra("filtering", false)) {
				i.putExtra("back_from_detail", true);
			}
			startActivity(i);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);

		WoopraManager woop = new WoopraManager(helper);
		woop.sendEvent("Dish Detail Screen", "Dish Detail Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
