package com.belnero.prod.menuterraneus.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.woopra.WoopraTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.http.conn.scheme.SocketFactory;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

/**
 * Shared helper of every screen: preferences and session, request keys, connectivity, small
 * dialogs and the server commands that more than one screen starts (Facebook login, generate
 * and upload the menu).
 */
public class Helper {

	private Context context;
	private Activity activity;
	private AQuery aq;
	private ResultsListener listener;

	public Helper(Context context) {
		this.context = context;
		aq = new AQuery(context);
		WoopraTracker.setTrackingUrl(context.getString(R.string.tracking_url));
	}

	public Helper(Context context, Activity activity) {
		this(context);
		this.activity = activity;
	}

	public void setListener(ResultsListener listener) {
		this.listener = listener;
	}

	//Preferences

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void savePreferencesValue(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public void savePreferencesValue(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public void savePreferencesValue(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	/**
	 * Ends the session: everything of the user goes, only the device settings (tour, drawer peek,
	 * language) stay.
	 */
	public void clearPreferences() {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : getPreferences().getAll().keySet()) {
			if (!key.equals("show_tour") && !key.equals("first") && !key.equals("lang"))
				editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Marks the profile as changed now ("yyyy-MM-dd HH:mm:ss", as PagerProfile parses it), so the
	 * menu screens reload everything.
	 */
	public void saveProfileUpdate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		savePreferencesValue("profile_update", formatter.format(new Date()));
		savePreferencesValue("profileUpdated", true);
	}

	public String getCmdApp() {
		return getPreferences().getString("cmd_app", "");
	}

	public String getUserid() {
		return getPreferences().getString("user_id", "");
	}

	public String getLang() {
		return getPreferences().getString("lang", context.getResources().getConfiguration().locale.getLanguage());
	}

	//Request keys: lowercase hex MD5 of the UTF-8 text

	public String getAppKeyCmd() {
		return md5(getCmdApp());
	}

	public String getAppKeyEmp(String email, String pass) {
		return md5(email + ":" + pass);
	}

	public String getFbAppKey(String fbToken) {
		return md5(fbToken);
	}

	private String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (IOException e) {
			return "";
		}
	}

	//Network

	public boolean checkConex() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * null keeps AQuery on its default HTTPS socket factory.
	 */
	public SocketFactory getSSL() {
		return null;
	}

	/**
	 * The server needs no HTTP authentication: this handle is always authenticated and adds
	 * nothing to the requests.
	 */
	public AccountHandle getAuthHandle() {
		return new AccountHandle() {
			@Override
			public boolean authenticated() {
				return true;
			}

			@Override
			protected void auth() {
			}

			@Override
			public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
				return false;
			}

			@Override
			public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
				return false;
			}
		};
	}

	/**
	 * The whole file as UTF-8 text, "" when it can't be read.
	 */
	public String readCachedFile(File file) {
		if (file == null)
			return "";
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	//Sizes

	public int pxFromDp(float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	//Categories

	/**
	 * Drawable category_<cat3>, else category_<cat2>; 0 when neither names one.
	 */
	public int getCategoryIcon(String cat2, String cat3) {
		for (String cat : new String[] { cat3, cat2 }) {
			if (cat != null && !cat.equals("") && !cat.equals("null") && !cat.equals("0")) {
				int id = context.getResources().getIdentifier("category_" + cat, "drawable", context.getPackageName());
				if (id != 0)
					return id;
			}
		}
		return 0;
	}

	/**
	 * Category codes of a spinner position of R.array.categories: none for 0 (all), the group code
	 * and all its subcategories for a group (positions 1, 9 and 18), else the one code.
	 */
	public Vector<String> getCategories(int position) {
		Vector<String> categories = new Vector<String>();
		String[] category_icons = context.getResources().getStringArray(R.array.category_icons);
		int[] groups = { 1, 9, 18 };
		if (position <= 0 || position >= category_icons.length)
			return categories;
		for (int g = 0; g < groups.length; g++) {
			if (position == groups[g]) {
				categories.add(Integer.toString(g + 1));
				int end = (g + 1 < groups.length) ? groups[g + 1] : category_icons.length;
				for (int i = position; i < end && i < category_icons.length; i++) {
					categories.add(category_icons[i]);
				}
				return categories;
			}
		}
		categories.add(category_icons[position]);
		return categories;
	}

	/**
	 * The dishes of all_items whose cat, cat2 or cat3 is one of the codes (all of them when there
	 * are no codes), as a new list.
	 */
	public List<JSONObject> checkCategories(Vector<String> categories, List<JSONObject> items, List<JSONObject> all_items) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject dish : all_items) {
			if (categories.isEmpty() || categories.contains(dish.optString("cat"))
					|| categories.contains(dish.optString("cat2")) || categories.contains(dish.optString("cat3")))
				result.add(dish);
		}
		return result;
	}

	/**
	 * A new list of items (or of all_items when fromAll), keeping only the favourites when fav.
	 */
	public List<JSONObject> filterFavorite(boolean fav, boolean fromAll, List<JSONObject> items, List<JSONObject> all_items) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject dish : (fromAll ? all_items : items)) {
			if (!fav || dish.optString("favorite").equals("1"))
				result.add(dish);
		}
		return result;
	}

	//Views

	public void setFavorite(String value, ScrollView rl, ImageView favorite) {
		favorite.setImageResource("1".equals(value) ? R.drawable.favorite_active : R.drawable.favorite_inactive);
	}

	public void setPrecooked(String value, ScrollView rl, ImageView precooked) {
		precooked.setImageResource("1".equals(value) ? R.drawable.precoocked_active : R.drawable.precoocked_inactive);
	}

	/**
	 * Fills the spinner with the country names (the "" code, a prompt, first; then by name) and
	 * selects the one whose code is given, either as a code ("ES") or as a locale ("es_ES").
	 */
	public void setCountrySpinner(final HashMap<String, String> countries, String selected, Spinner spinner) {
		String code = (selected == null) ? "" : selected;
		if (code.contains("_"))
			code = code.substring(code.indexOf('_') + 1);
		List<String> names = new ArrayList<String>(countries.keySet());
		final Collator collator = Collator.getInstance(new Locale("es"));
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				boolean emptyA = "".equals(countries.get(a));
				boolean emptyB = "".equals(countries.get(b));
				if (emptyA != emptyB)
					return emptyA ? -1 : 1;
				return collator.compare(a, b);
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		for (int i = 0; i < names.size(); i++) {
			if (code.equalsIgnoreCase(countries.get(names.get(i))))
				spinner.setSelection(i);
		}
	}

	/**
	 * Index in R.array.provinces of a Spanish zip code: provinces[i] holds the codes starting with
	 * i + 1 (01 Alava ... 52 Melilla). 0 when the zip code tells none.
	 */
	public int searchProvince(String zipcode) {
		if (zipcode == null || zipcode.trim().length() < 2)
			return 0;
		try {
			int province = Integer.parseInt(zipcode.trim().substring(0, 2));
			if (province >= 1 && province <= context.getResources().getStringArray(R.array.provinces).length)
				return province - 1;
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	private Context getDialogContext() {
		return new ContextThemeWrapper(activity != null ? activity : context, R.style.AboutDialog);
	}

	public void msgDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Dialog with the photo loaded by aq (layout popup_photo).
	 */
	public void popupPhoto(String url, AQuery aq, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_photo, null);
		aq.id(layout.findViewById(R.id.popup_photo_image)).progress(layout.findViewById(R.id.popup_photo_progress)).auth(getAuthHandle()).image(url, true, true);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton(context.getString(R.string.ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Share chooser (ACTION_SEND) with the dish name and its page, share_url + "?id=" + id.
	 */
	public void shareDish(String name, String id) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, name);
		share.putExtra(Intent.EXTRA_TEXT, name + " " + context.getString(R.string.share_url) + "?id=" + id);
		start(Intent.createChooser(share, context.getString(R.string.qa_share)));
	}

	private void start(Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	//Login

	/**
	 * Facebook login or sign-up (POST to facebook_auth). country and zipcode are null on the first
	 * try; the server then may ask for them, and the listener gets Boolean.TRUE.
	 */
	public void facebookAuth(String email, String name, String country, String zipcode, String fbToken, String birthday) {
		if (checkConex()) {
			if (getCmdApp().equals("")) {
				String auth_url = context.getString(R.string.facebook_auth);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("email", email);
				params.put("name", name);
				params.put("country", country);
				params.put("cp", zipcode);
				params.put("fbtk", fbToken);
				if (!TextUtils.isEmpty(birthday)) {
					params.put("birthday", birthday);
				}
				params.put("fb_app_key", getFbAppKey(fbToken));
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				cb.handler(this, "parseAuthentication").params(params).url(auth_url).type(JSONObject.class);
				AjaxCallback.setSSF(getSSL());
				aq.auth(getAuthHandle()).ajax(cb);
			} else {
				goHome();
			}
		} else
			Toast.makeText(context, context.getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reply of the login and of facebook_auth. success other than "false": the session is saved and
	 * Home opens. {"success":"false","need_country":"true"}: the listener gets Boolean.TRUE.
	 * Otherwise error.login is shown and handed to the listener.
	 */
	public void parseAuthentication(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			if (!json.optString("success").equals("false")) {
				JSONObject user = json.optJSONObject("user");
				String name = user.optString("name");
				String lang = user.optString("lang");
				savePreferencesValue("cmd_app", user.optString("cmd_app"));
				savePreferencesValue("user_id", user.optString("id"));
				savePreferencesValue("user_name", name);
				savePreferencesValue("email", user.optString("email"));
				savePreferencesValue("lang", lang);
				if (lang.equals("ca")) {
					Locale appLoc = new Locale("ca");
					Locale.setDefault(appLoc);
					Configuration appConfig = new Configuration();
					appConfig.locale = appLoc;
					context.getApplicationContext().getResources().updateConfiguration(appConfig, context.getApplicationContext().getResources().getDisplayMetrics());
				}
				Toast.makeText(context, context.getString(R.string.welcome_message) + " " + name, Toast.LENGTH_SHORT).show();
				goHome();
			} else if (json.optString("need_country").equals("true")) {
				if (listener != null)
					listener.onResultsSucceeded(Boolean.TRUE);
			} else {
				JSONObject error = json.optJSONObject("error");
				String msg = (error != null) ? error.optString("login") : "";
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.onResultsSucceeded(msg);
			}
		}
	}

	private void goHome() {
		Intent intent = new Intent(context, Home.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		start(intent);
	}

	//Menu

	/**
	 * Generates the family menu.
	 * Request: GET base_url + "t3=m,10&son_id=<sonId or ''>&school_id=<schoolId or ''>&lang=<lang>
	 *   &cmd-app=<cmd_app>&app-key-order=1&app-key-cmd=<md5(cmd_app)>"
	 * Reply read by parseMenuResult: {"data":{"status":{"code":"OK","msg":"<text>"}}}; code "OK"
	 * means done (msg shown if not empty, listener told, PagerMenu reopened with forceUpdate=true),
	 * any other code shows msg.
	 */
	public void generateMenu(HashMap<String, String> sons, String sonId, String schoolId) {
		sendMenuCommand("t3=m,10", sonId, schoolId);
	}

	/**
	 * Loads a son's school menu into the family calendar; with several sons a dialog asks which.
	 * Request: GET base_url + "t3=c,14&son_id=<son id>&school_id=<schools[son id] or ''>&lang=<lang>
	 *   &cmd-app=<cmd_app>&app-key-order=1&app-key-cmd=<md5(cmd_app)>"
	 * Reply read by parseMenuResult: {"data":{"status":{"code":"OK","msg":"<text>"}}}, as generateMenu.
	 */
	public void uploadMenu(HashMap<String, String> sons, HashMap<String, String> sonsIds, final HashMap<String, String> schools) {
		if (sonsIds == null || sonsIds.isEmpty())
			return;
		if (sonsIds.size() == 1) {
			String sonId = sonsIds.values().iterator().next();
			sendMenuCommand("t3=c,14", sonId, schools.get(sonId));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_validation, null);
		LinearLayout options = (LinearLayout) layout.findViewById(R.id.options);
		builder.setTitle(context.getString(R.string.upload_menu));
		builder.setView(layout);
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		final AlertDialog dialog = builder.create();
		List<String> names = new ArrayList<String>(sonsIds.keySet());
		Collections.sort(names);
		for (String name : names) {
			final String sonId = sonsIds.get(name);
			View option = inflater.inflate(R.layout.menu_option, null);
			Button do_option = (Button) option.findViewById(R.id.do_option);
			do_option.setText(name);
			do_option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					sendMenuCommand("t3=c,14", sonId, schools.get(sonId));
				}
			});
			options.addView(option);
		}
		dialog.show();
	}

	private void sendMenuCommand(String command, String sonId, String schoolId) {
		if (!checkConex()) {
			Toast.makeText(context, context.getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
			return;
		}
		String url = context.getString(R.string.base_url) + command + "&son_id=" + (sonId == null ? "" : sonId)
				+ "&school_id=" + (schoolId == null ? "" : schoolId) + "&lang=" + getLang() + "&cmd-app=" + getCmdApp()
				+ "&app-key-order=1&app-key-cmd=" + getAppKeyCmd();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseMenuResult").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(getSSL());
		aq.auth(getAuthHandle()).ajax(cb);
	}

	public void parseMenuResult(String url, JSONObject json, AjaxStatus status) {
		if (json != null && json.optJSONObject("data") != null) {
			JSONObject result = json.optJSONObject("data").optJSONObject("status");
			String msg = (result != null) ? result.optString("msg") : "";
			if (!msg.equals(""))
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			if (result != null && result.optString("code").equals("OK")) {
				if (listener != null)
					listener.onResultsSucceeded(json);
				Intent intent = new Intent(context, PagerMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("forceUpdate", true);
				start(intent);
			}
		}
	}
}
