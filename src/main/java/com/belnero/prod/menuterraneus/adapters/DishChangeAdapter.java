/*
 * Shows the dishes that can replace a meal slot on one day, each with its name, a badge for
 * favourite or precooked dishes, and a thumbnail scaled to the screen. Tapping a dish builds an
 * m,9 request from the dish, user, date, meal type and index, sends it through AQuery and turns on
 * the activity's progress spinner. parseChange reads the reply: an ERROR code opens a warning
 * whose OK resends the request as m,6, and success returns to PagerMenu with the day. The search
 * filter narrows the shown rows by name, ignoring case and accents.
 */
package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.menu.DishChange;
import com.belnero.prod.menuterraneus.menu.PagerMenu;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class DishChangeAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Search copy taken at construction; the filter reads only this, so clearing the displayed
	 * rows keeps every dish.
	 */
	private List<JSONObject> dishes;
	private List<JSONObject> filtered;
	/**
	 * The hosting activity, used for strings, system services, the progress spinner and starting
	 * PagerMenu.
	 */
	private final DishChange context;
	private DishFilter filter;
	/**
	 * typus is sent as eat, day is split into year, month and day for the request, and index is
	 * sent as cat1.
	 */
	private final String typus, day, index;
	private final AQuery listAq;
	private final Helper helper;

	public DishChangeAdapter(DishChange context, Helper helper,int textViewResourceId, List<JSONObject> objects, AQuery listAq,
			String typus, String day, String index) {
		super(context, textViewResourceId, objects);
		this.filtered = objects;
		this.dishes = new ArrayList<JSONObject>();
		this.dishes.addAll(objects);
		this.filter = new DishFilter();
		this.context = context;
		this.helper = helper;
		this.listAq = listAq;
		this.typus = typus;
		this.day = day;
		this.index = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jo;

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.dish_change_row, parent,
					false);

			holder.dish_img = (ImageView) convertView.findViewById(R.id.dish_img);
			holder.name = (TextView) convertView
					.findViewById(R.id.dish_name);
			holder.favorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			holder.dish = (ImageView)convertView.findViewById(R.id.dish);

			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		jo = getItem(position);

		AQuery aq = listAq.recycle(convertView);
		aq.id(holder.name).text(jo.optString("name"));

		// Both flags give the combined badge, one flag gives its own badge, and neither hides it;
		// visibility is set in every case because row views are reused.
		if(jo.optString("favorite").equals("1") && jo.optString("precooked").equals("1")) {
			holder.favorite.setVisibility(View.VISIBLE);
			holder.favorite.setImageResource(R.drawable.fav_pre);
		} else if (jo.optString("favorite").equals("1")) { 

			holder.favorite.setImageResource(R.drawable.fav);
			holder.favorite.setVisibility(View.VISIBLE);
		} else if(jo.optString("precooked").equals("1")) {
			
			holder.favorite.setImageResource(R.drawable.precooked);
			holder.favorite.setVisibility(View.VISIBLE);
		} else { 
				
			holder.favorite.setVisibility(View.INVISIBLE);
		}
		
		// Only lunch rows get this selector as background; other meal types keep the layout's own.
		if(typus.equals("lunch")) {
			holder.dish.setBackgroundResource(R.drawable.comida_change_selector);
		}
			
		holder.dish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// day needs at least three dash-separated parts, read as year, month and day;
				// fewer would throw on dates[2].
				String[] dates = day.split("-");

				String base_url = context.getString(R.string.base_url);
				// The m,9 marker is what msgDialogWarning swaps for m,6 when the reply is an
				// ERROR.
				String url = base_url + "t3=m,9&dish_id="+ jo.optString("id") +
						"&user_id=" + helper.getUserid() +
						"&year=" + dates[0] +
						"&month=" + dates[1] +
						"&day=" + dates[2] +
						"&eat=" + typus +
						"&cat1=" + index +
						"&lang=" + helper.getLang() +
						"&cmd-app=" + helper.getCmdApp() +
						"&app-key-order=1" +
						"&app-key-cmd=" + helper.getAppKeyCmd(); 
				
				doChange(url);
				context.setSupportProgressBarIndeterminateVisibility(true);
				
			}
		});
		
		// Asks for a thumbnail a quarter of the screen wide. For example, a 1080 px screen gives
		// w=270, replacing w=425 when present; otherwise "w=" is added as one more parameter.
		String url = jo.optString("urlimg");
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int scrWidth = wm.getDefaultDisplay().getWidth();
		if(url.contains("w=425")){
			url=url.replace("w=425", "w=" + Integer.toString(scrWidth/4));
		} else {
			url += (url.contains("?") ? "&" : "?") + "w=" + Integer.toString(scrWidth/4);
		}

		

		// The cached bitmap for this exact URL, or null, shown instead of a network load while the
		// row is delayed.
		Bitmap preset = aq.getCachedImage(url);
		ImageOptions options = new ImageOptions();
		// Keeps memory and file caches, decodes toward the quarter-screen width with the aspect
		// ratio kept, and shows the dish drawable if loading fails.
		options.anchor = AQuery.ANCHOR_DYNAMIC;
		options.memCache = true;
		options.fileCache = true;
		options.targetWidth = scrWidth/4;
		options.animation = AQuery.FADE_IN_NETWORK;
		options.ratio = AQuery.RATIO_PRESERVE;
		options.fallback =  R.drawable.dish;

		// shouldDelay holds back network loads while the list scrolls fast, and the row then shows
		// only the cached preset.
		if(aq.shouldDelay(position, convertView, parent, url)) {
			aq.id(holder.dish_img).auth(helper.getAuthHandle()).progress(holder.progress).image(preset).width(scrWidth/4, false);
		} else {


			aq.id(holder.dish_img).auth(helper.getAuthHandle()).progress(holder.progress).image(url, options).width(scrWidth/4, false);


		}


		return convertView;
	}


	private void doChange(String url) {
		// With no connection only a toast is shown and no request goes out.
		if (helper.checkConex()) {
			AQuery aq = new AQuery(context);
			if(url.contains("m,6")) {
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				// AQuery delivers the reply by calling parseChange on this adapter by name, so
				// that method must stay public with the (String, JSONObject, AjaxStatus)
				// signature.
				cb.handler(this, "parseChange").url(url)
				.type(JSONObject.class);
				// setSSF is static, so the socket factory from helper applies to every
				// AjaxCallback; it is set before the request starts.
				AjaxCallback.setSSF(helper.getSSL());
				aq.auth(helper.getAuthHandle()).ajax(cb);
			} else {
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				cb.handler(this, "parseChange").url(url)
				.type(JSONObject.class);
				AjaxCallback.setSSF(helper.getSSL());
				aq.auth(helper.getAuthHandle()).ajax(cb);
			}



		}else {

			Toast.makeText(context, context.getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null reply, or one without data, does nothing, and the progress spinner stays visible.
	 */
	public void parseChange(String url, JSONObject json, AjaxStatus status) {
		// The reply's data.msgs.code decides the outcome; ERROR passes the warning text and the
		// request URL to the dialog.
		if(json != null && json.optJSONObject("data") != null) {
			if(json.optJSONObject("data").optJSONObject("msgs").optString("code").equals("ERROR")) {
				msgDialogWarning(json.optJSONObject("data").optJSONObject("msgs").optString("warning"), url);
			} else {
				Toast.makeText(context, context.getString(R.string.change_done), Toast.LENGTH_SHORT).show();
				context.setSupportProgressBarIndeterminateVisibility(false);
				// CLEAR_TOP returns to an existing PagerMenu in the task, if any, passing back the
				// selected_menu extra this activity was started with plus the changed day.
				Intent intent = new Intent(context, PagerMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("selected_menu", context.getIntent().getStringExtra("selected_menu"));
				intent.putExtra("day_dish_change", day);

				context.startActivity(intent);
			}
		}

	}

	public void msgDialogWarning(String msg, final String url){

		// Not cancelable, so the user must choose: OK resends and Cancel hides the spinner.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));

		builder.setTitle(context.getString(R.string.atention)).setMessage(msg).setCancelable(false)

		.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Every m,9 in the URL becomes m,6; the reply goes to parseChange again, so a
				// further ERROR opens another warning.
				doChange(url.replace("m,9", "m,6"));
			}
		}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.setSupportProgressBarIndeterminateVisibility(false);
			}

		});

		builder.create().show();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new DishFilter();
		}
		return filter;
	}

	private class DishFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// An empty search restores every dish; otherwise a dish stays when its lowercased,
			// accent-stripped name contains the search. E.g. cafe and café both match Café con
			// leche, which strips to cafe con leche.
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<JSONObject> filt = new ArrayList<JSONObject>();
				ArrayList<JSONObject> lItems = new ArrayList<JSONObject>();
				synchronized (this) {
					lItems.addAll(dishes);
				}
				for (int i = 0, l = lItems.size(); i < l; i++) {
					JSONObject o = lItems.get(i);

					Pattern pattern = Pattern.compile("\\P{ASCII}"); // deal with accents
					constraint = Normalizer.normalize(constraint.toString(), Normalizer.Form.NFD);
					String aux = pattern.matcher(constraint).replaceAll("");

					String name = o.optString("name").toLowerCase();
					name = Normalizer.normalize(name, Normalizer.Form.NFD);

					if(pattern.matcher(name).replaceAll("").contains(aux))  
						filt.add(o);


				}
				result.count = filt.size();
				result.values = filt;
			} else {
				synchronized (this) {
					result.values = dishes;
					result.count = dishes.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// results.values is the search copy or a new list, never the backing list, so clear
			// removes only the shown rows before the results are added back.
			filtered = (ArrayList<JSONObject>) results.values;
			notifyDataSetChanged();
			clear();

			for (int i = 0, l = filtered.size(); i < l; i++) {
				add(filtered.get(i));

			}

			notifyDataSetInvalidated();

		}
	}
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView name;
		ImageView favorite, dish_img, dish;
		ProgressBar progress;
	}
}
