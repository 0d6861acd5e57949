/*
 * Shows the user's own profile in an editable form, saves changes to the server and applies the
 * reply. newInstance packs the profile values into the fragment arguments. onCreateView reads them
 * back into the fields, opens a date-picker dialog when the birth-date field is touched, and wires
 * the save button to updateProfile. updateProfile checks the fields and sends them as query
 * parameters through AQuery, whose reply reaches parseUpdateProfile. The picker listener and the
 * Cancel button write date_value, which updateProfile reads; showing is set on touch and cleared
 * when the dialog is dismissed.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class OwnProfile extends SherlockFragment {

	private Helper helper;
	private EditText name;
	private EditText email;
	private EditText zip_code;
	private EditText birth_date;
	private Spinner country;
	/**
	 * Each instance sets only one of these two, chosen by screen density in onCreateView; the
	 * other stays null.
	 */
	private ScrollView rl;
	private ScrollView rl_small;
	/**
	 * These three values are not shown in this form; they are read from the arguments and sent
	 * back unchanged in the update request.
	 */
	private String cooking_skills_value;
	private String diet_value;
	private String diary_menu_value;
	/**
	 * Birth date in the request format yyyy-MM-dd, or empty when no date is known. It is changed
	 * by the picker listener and restored by Cancel.
	 */
	private String date_value;
	/**
	 * Parsed from the birth_date argument; it stays null when that argument is empty.
	 */
	private DateTime entry_date;

	private DisplayMetrics metrics;

	/**
	 * Set when the date dialog opens and cleared when it is dismissed, so repeated touch events
	 * open only one dialog.
	 */
	private boolean showing = false;
	/**
	 * Only when this is true does the request carry diary_menu_value as weekdays_menu.
	 */
	private boolean hasSons = false;

	/**
	 * Maps each country name to the code sent as the country parameter.
	 */
	private HashMap<String, String> countries;

	/**
	 * Puts every value into a Bundle set as the fragment arguments, which onCreateView reads back
	 * with the same keys. The countries map and the sons list must be Serializable.
	 */
	public static OwnProfile newInstance(String name, String birth_date,
			String email, String zip_code, String country,
			String cooking_skills, String diet, String diary_menu,
			HashMap<String, String> countries, ArrayList<Son> sons) {
		OwnProfile profile = new OwnProfile();

		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("birth_date", birth_date);
		bundle.putString("email", email);
		bundle.putString("zip_code", zip_code);
		bundle.putString("country", country);
		bundle.putString("cooking_skills", cooking_skills);
		bundle.putString("diary_menu", diary_menu);
		bundle.putString("diet", diet);
		bundle.putSerializable("countries", countries);
		bundle.putSerializable("sons", sons);
		profile.setArguments(bundle);
		return profile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;

		// Without a parent container the fragment has no UI, so no layout is inflated.
		if (container == null) {
			return null;
		}
		// Instanciem el helper
		helper = new Helper(getActivity());

		metrics = getResources().getDisplayMetrics();

		Button save;

		// Both branches inflate the same layout. Low-density screens keep it in rl_small and
		// others in rl, and the end of onCreateView returns the matching one.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			rl_small = (ScrollView) inflater.inflate(R.layout.own_profile,
					container, false);

			// Nom
			name = (EditText) rl_small.findViewById(R.id.name);
			// Data de neixement
			birth_date = (EditText) rl_small.findViewById(R.id.birth_date);
			// Correu electrònic
			email = (EditText) rl_small.findViewById(R.id.email);
			// Codi postal
			zip_code = (EditText) rl_small.findViewById(R.id.zipcode);
			save = (Button) rl_small.findViewById(R.id.save);
			country = (Spinner) rl_small.findViewById(R.id.country);

		} else {
			rl = (ScrollView) inflater.inflate(R.layout.own_profile, container,
					false);

			// Nom
			name = (EditText) rl.findViewById(R.id.name);
			// Data de neixement
			birth_date = (EditText) rl.findViewById(R.id.birth_date);
			// Correu electrònic
			email = (EditText) rl.findViewById(R.id.email);
			// Codi postal
			zip_code = (EditText) rl.findViewById(R.id.zipcode);
			save = (Button) rl.findViewById(R.id.save);
			country = (Spinner) rl.findViewById(R.id.country);

		}

		// Passem la informació dels arguments al layout
		name.setText(getArguments().getString("name"));

		// The birth_date argument must be non-null: an empty string means no date, any other value
		// must match yyyy-MM-dd.
		cooking_skills_value = getArguments().getString("cooking_skills");
		diet_value = getArguments().getString("diet");
		diary_menu_value = getArguments().getString("diary_menu");

		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

		String birth_date_value = getArguments().getString("birth_date");

		// Si existeix valor de data de naixem
		if (!birth_date_value.equals(""))
			entry_date = fmt.parseDateTime(birth_date_value);

		// The field shows the day first, so a stored 1990-03-05 is displayed as 05-03-1990.
		fmt = DateTimeFormat.forPattern("dd-MM-yyyy");

		if (entry_date != null) {
			birth_date.setText(fmt.print(entry_date));
		} else {
			birth_date.setText(getString(R.string.birth_date_hint));
		}

		fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

		// Keeps the request format, so an untouched date is sent back exactly as received, or as
		// an empty value.
		date_value = entry_date != null ? fmt.print(entry_date) : "";

		birth_date.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A single tap delivers several touch events; the flag lets only the first open
				// the dialog.
				if (v == birth_date && !showing) {
					dateDialog(entry_date);
					showing = true;
				}
				// Returning false leaves the event unconsumed, so the field still handles the
				// touch as usual.
				return false;
			}
		});

		email.setText(getArguments().getString("email"));
		zip_code.setText(getArguments().getString("zip_code"));
		// setCountrySpinner receives this map together with the current country; updateProfile
		// later looks up the spinner's selected item in the same map.
		countries = (HashMap<String, String>) getArguments().getSerializable(
				"countries");

		helper.setCountrySpinner(countries,
				getArguments().getString("country"), country);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The form is only sent when checkConex returns true; otherwise a short toast is
				// all the user sees.
				if (helper.checkConex()) {
					updateProfile();
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.no_function),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
			view = rl_small;
		else
			view = rl;

		return view;
	}

	/**
	 * Builds and shows a dialog around a DatePicker that starts at the given date, or at
	 * 1975-01-01 when it is null.
	 */
	private void dateDialog(DateTime date) {

		AlertDialog.Builder dateDialog = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.AboutDialog));

		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View date_view = li.inflate(R.layout.datepicker, null);

		DatePicker date_picker = (DatePicker) date_view.findViewById(R.id.date);

		// Si no tenim data d'entrada en fem una de nova
		if (date == null) {
			date = new DateTime(1975, 01, 01, 0, 0);

		}

		// DatePicker months run from 0 while Joda months run from 1, so March 5 1990 becomes
		// init(1990, 2, 5).
		date_picker.init(date.getYear(), date.getMonthOfYear() - 1,
				date.getDayOfMonth(), new DateOnChangeListener());

		dateDialog.setTitle(getResources()
				.getString(R.string.birth_date_hint));

		dateDialog.setView(date_view);

		// onDateChanged already writes date_value and the field on every change, so OK needs no
		// listener of its own. Cancel puts back the values from before the dialog opened.
		dateDialog.setPositiveButton(
				getResources().getString(R.string.ok), null);

		// The values are captured before the picker can change them, so Cancel restores the state
		// from when the dialog opened.
		final String old_value = date_value;
		final String old_text = birth_date.getText().toString();
		dateDialog.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						date_value = old_value;
						birth_date.setText(old_text);
						dialog.dismiss();

					}
				});

		// The dismiss listener runs for OK, Cancel and the back key alike, so showing is always
		// reset.
		dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				showing = false;
			}
		});

		AlertDialog dialog = dateDialog.create();
		dialog.show();

	}

	private class DateOnChangeListener implements DatePicker.OnDateChangedListener {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The +1 reverses the shift made in dateDialog: (1990, 2, 5) gives 1990-03-05, stored
			// as "1990-03-05" in date_value and shown as "05-03-1990".
			DateTime date = new DateTime(year, monthOfYear + 1, dayOfMonth, 0,
					0);

			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

			date_value = fmt.print(date);

			fmt = DateTimeFormat.forPattern("dd-MM-yyyy");

			birth_date.setText(fmt.print(date));

		}

	}

	// Codifica un valor per a la URL
	private static String encode(String value) {
		// URLEncoder turns spaces into "+" and non-ASCII characters into percent-encoded UTF-8
		// bytes, so "Ana Pérez" becomes "Ana+P%C3%A9rez".
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void updateProfile() {
		String url = "";
		String country_code = "";

		// The selected item's text is used as the key; if it is not in the map, the code is null
		// and the text "null" goes into the URL.
		country_code = countries.get(country.getSelectedItem());

		// Only the first failing check shows its toast. The email check asks only for a non-empty
		// value containing "@", so "a@" passes.
		if (name.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_own_name),
					Toast.LENGTH_SHORT).show();
		} else if (email.getText().toString().equals("")
				|| !email.getText().toString().contains("@")) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_own_email),
					Toast.LENGTH_SHORT).show();
		} else if (zip_code.getText().toString().equals("")) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_zip_code),
					Toast.LENGTH_SHORT).show();
		} else {

			// Actualització del perfil

			url = getString(R.string.base_url) + "t3=u,5"
					+ "&name=" + encode(name.getText().toString()) + "&email="
					+ encode(email.getText().toString()) + "&cooking_skills="
					+ cooking_skills_value + "&activity=" + diet_value
					+ "&birth=" + date_value + "&cp="
					+ encode(zip_code.getText().toString()) + "&country="
					+ country_code + "&lang=es" + "&cmd-app="
					+ helper.getCmdApp() + "&app-key-order="
					+ "1" + "&app-key-cmd="
					+ helper.getAppKeyCmd();

			// Name, email and zip code are encoded; the other values are appended as they stand.
			if (hasSons) {

				url += "&weekdays_menu=" + diary_menu_value;

			}

			AQuery aq = new AQuery(getActivity());

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// AQuery finds parseUpdateProfile by its name through reflection, so that method must
			// stay public and keep its (String, JSONObject, AjaxStatus) signature.
			cb.handler(this, "parseUpdateProfile").url(url)
					.type(JSONObject.class);
			// The SSL factory is set on the AjaxCallback class itself, not on cb, before the
			// authenticated request starts.
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);

		}
	}

	public void parseUpdateProfile(String url, JSONObject json,
			AjaxStatus status) {

		// json is null when the request or the parsing fails. In that case no toast is shown and
		// nothing is saved. When the fragment was detached before the answer, getActivity() is
		// null: no toast is shown, but the answer is still kept.
		if (json != null) {

			// A reply counts as a success only when status.code equals "OK"; in that case
			// status.status is shown, otherwise status.warning.
			if (json.optJSONObject("status").optString("code").equals("OK")) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), json.optJSONObject(
							"status").optString("status"), Toast.LENGTH_SHORT).show();
				}
				// Uri.getQueryParameter decodes the encoded email from the request URL, so what is
				// stored is the exact text that was sent.
				helper.savePreferencesValue("email", Uri.parse(url).getQueryParameter("email"));
				helper.saveProfileUpdate();
			} else if (getActivity() != null) {
				Toast.makeText(getActivity(), json.optJSONObject(
						"status").optString("warning"), Toast.LENGTH_SHORT).show();
			}

			// The language check runs whether or not the update succeeded, and compares data.lang
			// with the language the helper currently has.
			if (!json.optJSONObject("data").optString("lang")
					.equals(helper.getLang())) {
				helper.savePreferencesValue("lang",
						json.optJSONObject("data").optString("lang"));

				// Canviem l'idioma-país
				Locale appLoc = new Locale(json.optJSONObject("data").optString("lang"));
				// The new default locale is set for the process even when no activity is attached;
				// the resources are updated only when one is.
				Locale.setDefault(appLoc);
				Configuration appConfig = new Configuration();
				appConfig.locale = appLoc;
				if (getActivity() != null)
					getActivity()
							.getResources()
							.updateConfiguration(appConfig,
									getActivity().getResources()
											.getDisplayMetrics());
			}

		}

	}
}
