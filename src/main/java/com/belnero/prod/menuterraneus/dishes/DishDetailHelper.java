/*
 * Sends the dish toggle requests for active, favorite and precooked, and forwards each server
 * reply to the detail screen that created this object. Each do method picks one of two endpoints
 * by whether user_id is "0", then appends the value and session parameters. It then names a parse
 * method that AQuery calls by name. Each parse method toasts the server's lbl and passes
 * data.value to updateValues, which dispatches on the context's type.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class DishDetailHelper {

	private final Context context;

	private final Helper helper;

	/**
	 * Each constructor sets only one of these. updateValues chooses by the context's type, so the
	 * context and activity passed in must be the same screen.
	 */
	private DishDetail activityDetail;
	private DishDetailEdit activityDetailEdit;

	public DishDetailHelper(Context context, Helper helper, DishDetail activity) {
		this.context = context;
		this.helper = helper;
		this.activityDetail = activity;
	}
	
	public DishDetailHelper(Context context, Helper helper, DishDetailEdit activity) {
		this.context = context;
		this.helper = helper;
		this.activityDetailEdit = activity;
	}

	protected void doActive(String act_value, String user_id, String id) {

		String url = context.getString(R.string.base_url);
		// A user_id of "0" selects a different endpoint from any other owner id.
		if (user_id.equals("0")) {
			url += "t3=d,19&id=";
		} else {
			url += "t3=d,17&id=";
		}
		url += id + "&active=" + act_value + "&lang=" + helper.getLang() + "&cmd-app="
				+ helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		
		AQuery aq = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// parseSetActive must stay public with this signature, because AQuery finds it by name.
		cb.handler(this, "parseSetActive").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());

		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	protected void doFavorite(String fav_value, String user_id, String id) {
		String url = context.getString(R.string.base_url);
		if (user_id.equals("0")) {
			url += "t3=d,20&id=";
		} else {
			url += "t3=d,18&id=";
		}
		url += id + "&favorite=" + fav_value + "&lang=" + helper.getLang() + "&cmd-app="
				+ helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		AQuery aq = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetFavorite").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());

		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	protected void doPrecooked(String precooked_value, String user_id, String id) {
		String url = context.getString(R.string.base_url);
		if (user_id.equals("0")) {
			url += "t3=d,28&id=";
		} else {
			url += "t3=d,29&id=";
		}
		url +=  id + "&precooked=" + precooked_value + "&lang=" + helper.getLang()
				+ "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		AQuery aq = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetPrecooked").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());

		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	public void parseSetActive(String url, JSONObject json, AjaxStatus status) {

		// A null reply or a missing data object does nothing, so the screen keeps whatever it
		// already changed locally.
		if (json != null && json.optJSONObject("data") != null) {

			String label = json.optJSONObject("data").optString("lbl");

			Toast.makeText(context, label, Toast.LENGTH_SHORT).show();

			String stat = json.optJSONObject("data").optString("status");

			// status is shown as a dialog only when it is non-empty.
			if (!stat.equals("")) {
				helper.msgDialog(stat);
			}
			
			// DishDetail.updateValues has no branch for "active".
			updateValues("active", json.optJSONObject("data").optString("value")); 

		}
	}

	public void parseSetFavorite(String url, JSONObject json, AjaxStatus status) {

		if (json != null && json.optJSONObject("data") != null) {

			String label = json.optJSONObject("data").optString("lbl");

			Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
			
			updateValues("favorite", json.optJSONObject("data").optString("value"));
		}
	}

	public void parseSetPrecooked(String url, JSONObject json, AjaxStatus status) {

		if (json != null && json.optJSONObject("data") != null) {

			String label = json.optJSONObject("data").optString("lbl");

			Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
			
			updateValues("precooked", json.optJSONObject("data").optString("value")); 
		}
	}
	/**
	 * Passes the new value of param on to the owning activity.
	 * @param param
	 * @param value
	 */
	private void updateValues(String param, String value) {
		// Dispatches on context rather than on which activity field is set. For example, a
		// DishDetail built with its own constructor reaches the else branch.
		if (context instanceof DishDetailEdit) {
			activityDetailEdit.updateValues(param, value);
		} else {
			activityDetail.updateValues(param, value);
		}
	}
}
