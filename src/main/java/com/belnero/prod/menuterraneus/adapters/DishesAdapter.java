/*
 * Backs a searchable list of dishes held as JSON objects, one row per dish with its name, a badge
 * for favourite or plato_unico status and a thumbnail loaded through AQuery. Tapping a row's
 * "active" icon records the dish on the Dishes screen and opens a shared quick-action bar whose
 * two icons reflect that dish's flags. DishFilter matches a query against a private full copy of
 * the dishes, ignoring case and accents, and refills the adapter's own list with the matches.
 */
package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.quickactions.QuickAction;
import com.belnero.prod.menuterraneus.quickactions.QuickActionWidget;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DishesAdapter extends ArrayAdapter<JSONObject> implements Filterable {

	private Dishes context;
	private List<JSONObject> dishes;
	private List<JSONObject> filtered;
	private final AQuery listAq;
	private DishFilter filter;
	private final Helper helper;
	private final QuickAction qa_favorite, qa_plato_unico;
	private final QuickActionWidget mBar;

	public DishesAdapter(Dishes context, Helper helper, int textViewResourceId,
			List<JSONObject> objects, AQuery aq, QuickAction qa_favorite, QuickAction qa_plato_unico, 
			QuickActionWidget mBar) {
		super(context, textViewResourceId, objects);

		// ArrayAdapter keeps the passed list as its backing store, so clear() and add() change
		// this same list; dishes is a separate copy so the full set survives filtering.
		this.filtered = objects;
		this.dishes = new ArrayList<JSONObject>();
		this.dishes.addAll(objects);
		this.filter = new DishFilter();
		this.context = context;
		this.helper = helper;
		this.listAq = aq;
		this.mBar = mBar;
		this.qa_favorite = qa_favorite;
		this.qa_plato_unico = qa_plato_unico;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.dish_row, parent, false);

			holder.dish_img = (ImageView) convertView
					.findViewById(R.id.dish_img);
			holder.name = (TextView) convertView
					.findViewById(R.id.dish_name);
			holder.active = (ImageView) convertView
					.findViewById(R.id.active);
			holder.favorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// AQuery is rebound to this row so that image loads and text set through it target the
		// recycled view rather than its previous position.
		final JSONObject jo = this.getItem(position);
		String thumb = jo.optString("urlimg");
		AQuery aq = this.listAq.recycle(convertView);
		
		aq.id(holder.name).text(jo.optString("name"));
		holder.active.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Dishes screen keeps the tapped position and object so the quick-action
				// handlers can tell which dish they act on.
				context.setIndex_clicked(position);
				context.setSelected_object(jo);
				if (jo.optString("favorite").equals("1")) {
					qa_favorite.mDrawable = context.getResources().getDrawable(R.drawable.favorite_active);
				} else {
					qa_favorite.mDrawable = context.getResources().getDrawable(R.drawable.favorite_inactive);
				}
				// plato_unico has three states here: "1" and "2" pick two distinct drawables, and
				// any other value, including empty, picks the inactive one.
				if (jo.optString("plato_unico").equals("1")) {
					qa_plato_unico.mDrawable = context.getResources().getDrawable(R.drawable.unico_puede);
				} else if (jo.optString("plato_unico").equals("2")) {
					qa_plato_unico.mDrawable = context.getResources().getDrawable(R.drawable.unico_active);
				} else {
					qa_plato_unico.mDrawable = context.getResources().getDrawable(R.drawable.unico_inactive);
				}

				mBar.show(v, false);
			}
		});
		
		// A plato_unico value counts as set when it is neither empty nor "0". Both flags give the
		// combined badge, one flag its own badge. With neither, the badge is made INVISIBLE, so it
		// keeps its space in the layout.
		if (jo.optString("favorite").equals("1") && !jo.optString("plato_unico").equals("") && !jo.optString("plato_unico").equals("0")) {
			holder.favorite.setVisibility(View.VISIBLE);
			holder.favorite.setImageResource(R.drawable.fav_unico);
		} else if (jo.optString("favorite").equals("1")) {
			holder.favorite.setImageResource(R.drawable.fav);
			holder.favorite.setVisibility(View.VISIBLE);
		} else if (!jo.optString("plato_unico").equals("") && !jo.optString("plato_unico").equals("0")) {
			holder.favorite.setImageResource(R.drawable.unico);
			holder.favorite.setVisibility(View.VISIBLE);
		} else {
			holder.favorite.setVisibility(View.INVISIBLE);
		}

		Display display = ((WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Thumbnails are requested at a quarter of the screen width, e.g. on a 1080 px screen
		// "w=425" becomes "w=270". A URL without "w=425" gets "w=270" appended directly, with no
		// separator added.
		int scrWidth = display.getWidth();
		if (thumb.contains("w=425")) {
			thumb = thumb.replace("w=425",
					"w=" + Integer.toString(scrWidth / 4));
		} else {
			thumb = thumb + "w=" + Integer.toString(scrWidth / 4);
		}

		Bitmap preset = aq.getCachedImage(thumb);

		ImageOptions options = new ImageOptions();
		options.anchor = AQuery.ANCHOR_DYNAMIC;
		options.memCache = true;
		options.fileCache = true;
		options.animation = AQuery.FADE_IN;
		options.fallback = R.drawable.dish;
		
		// While the list is flinging, only an already cached bitmap is shown (preset may be null).
		// Otherwise the full load runs with memory and file caching, a fade-in and the dish
		// drawable as fallback.
		if (aq.shouldDelay(position, convertView, parent, thumb)) {
			aq.id(holder.dish_img).auth(helper.getAuthHandle()).progress(holder.progress).image(preset);
		} else {
			aq.id(holder.dish_img).auth(helper.getAuthHandle()).progress(holder.progress).image(thumb, options);
		}
		return convertView;
	}

	public Filter getFilter() {
		if (filter == null)
			filter = new DishFilter();

		return filter;
	}

	private class DishFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Lowercasing, then NFD normalisation and removal of every non-ASCII character, makes
			// the match ignore case and accents. For example "Paté" becomes "pate", and "ñ" splits
			// into "n" plus a combining mark that is then dropped.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<JSONObject> filt = new ArrayList<JSONObject>();
				ArrayList<JSONObject> lItems = new ArrayList<JSONObject>();

				synchronized (this) {
					lItems.addAll(dishes);
				}

				CharSequence aux;
				String name;
				int l = lItems.size();
				for (int i = 0; i < l; i++) {
					JSONObject o = lItems.get(i);
					//controlar los acentos y elñ
					Pattern pattern = Pattern.compile("\\P{ASCII}"); 
					aux = Normalizer.normalize(constraint.toString(),Normalizer.Form.NFD);
					aux = pattern.matcher(aux).replaceAll(""); 
					name = o.optString("name").toLowerCase();
					name = Normalizer.normalize(name,Normalizer.Form.NFD);
					name = pattern.matcher(name).replaceAll(""); 
					if (name.contains(aux))
						filt.add(o);
				}
				result.count = filt.size();
				result.values = filt;
			} else {
				synchronized (this) {
					// An empty query returns the full dishes list itself rather than a copy.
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
			// Now we have to inform the adapter about the new list filtered
			filtered = (ArrayList<JSONObject>) results.values;
			// The Dishes screen gets the same result list, so it sees what is shown.
			context.items = (ArrayList<JSONObject>) results.values;
			notifyDataSetChanged();
			// The results list is always either a new list or dishes, never the backing list, so
			// clearing the backing list here does not empty filtered before it is copied back in.
			clear();
			int l = filtered.size();
			for (int i = 0; i < l; i++)
				add(filtered.get(i));
			notifyDataSetInvalidated();
		}
	}

	class ViewHolder {
		ImageView dish_img;
		TextView name;
		ImageView active;
		ImageView favorite;
		ProgressBar progress;
	}
}
