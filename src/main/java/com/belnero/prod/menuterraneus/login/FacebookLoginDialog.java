/*
 * Collects a country and zip code to finish a Facebook sign-up. The constructor stores the
 * Facebook profile values and at once starts an asynchronous request for the country list. When
 * the reply arrives, parseCountries fills countriesMap and hands it to the helper to fill the
 * spinner. facebookDialog shows the form and, on OK with a connection, sends the stored profile,
 * the zip code and the chosen country's code to helper.facebookAuth. The spinner field is assigned
 * only in facebookDialog, so parseCountries passes whichever spinner exists when the reply comes
 * back.
 */
package com.belnero.prod.menuterraneus.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.util.HashMap;
import java.util.Iterator;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginDialog {

	private Context context;
	private View layout;
	private Spinner countries;
	private Helper helper;
	/**
	 * Maps each country's display name (the JSON value) to its code (the JSON key), so the
	 * spinner's selected text can be turned back into the code that is sent. It stays null until a
	 * country reply has been parsed.
	 */
	private HashMap<String, String> countriesMap;
	/**
	 * Profile values fixed at construction and passed unchanged to facebookAuth; the locale is
	 * used to preselect a country.
	 */
	private String facebookName,facebookMail,facebookToken,facebookBirthday,facebookLocale;
	
	public FacebookLoginDialog(Context context, String mail,String name,String token,String birthday,String locale) {
		this.context = context;
		helper = new Helper(context);
		this.facebookName=name;
		this.facebookMail=mail;
		this.facebookToken=token;
		this.facebookBirthday=birthday;
		this.facebookLocale=locale;
		// The country request starts here, before the caller can show the dialog.
		getCountries();
	}

	public void facebookDialog() {

		AlertDialog.Builder countryDialog = 
				new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AboutDialog));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.fb_login, null);
		final EditText zip_code = (EditText) layout.findViewById(R.id.zipcode_value);
		countries = (Spinner) layout.findViewById(R.id.country);
		countryDialog.setTitle(context.getString(R.string.login));
		countryDialog.setView(layout);
		countryDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(helper.checkConex()){
					// Without a map the spinner has no countries, so country and zip are both sent
					// as null and any typed zip is dropped.
					if(countriesMap!=null)
						doAuth(zip_code.getText().toString(),countriesMap.get((String) countries.getSelectedItem()));
					else
						doAuth(null,null);
				}else
					Toast.makeText(context,context.getString(R.string.no_function), Toast.LENGTH_SHORT).show();
			}
		});
		countryDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = countryDialog.create();
		dialog.show();
	}

	private void doAuth(String zip_code, String country) {

		helper.facebookAuth(facebookMail,facebookName,country,zip_code,facebookToken,facebookBirthday);
	}
	
	//Parse countries

	private void getCountries() {

		String url = context.getString(R.string.base_url)+"t3=u,1";
		AQuery aq = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// AQuery finds parseCountries by name, so it must stay public with the (String,
		// JSONObject, AjaxStatus) signature.
		cb.handler(this, "parseCountries").url(url).type(JSONObject.class);
		// The SSL socket factory is set globally on AjaxCallback before each request.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	public void parseCountries(String url, JSONObject json, AjaxStatus status) {

		// A failed request gives a null json. The map then stays null and the spinner is left
		// untouched, as with a reply without "data" (an error reply) or without the country values.
		JSONObject data = json == null ? null : json.optJSONObject("data");
		JSONObject formparams = data == null ? null : data.optJSONObject("formparams");
		JSONObject country = formparams == null ? null : formparams.optJSONObject("country");
		if (country != null && country.optJSONObject("values") != null) {
			countriesMap = new HashMap<String, String>();
			JSONObject values = country.optJSONObject("values");
			Iterator<String> iter = values.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
					Object value = values.get(key);
					// Key and value are swapped, so {"ES":"Spain"} becomes "Spain" -> "ES". Values
					// are cast to String, and if two codes share a name, the code iterated last
					// wins.
					countriesMap.put((String) value, key);

				} catch (JSONException e) {
					// Something went wrong!
				}
			}
			helper.setCountrySpinner(countriesMap,facebookLocale,countries);
		}
	}
}
