/*
 * Edits a dish's ingredients under the same dish header of name, category, favorite and precooked
 * icons, and photo. Each ingredient row has an auto-complete name field, a quantity field, a
 * measure spinner and a delete icon. onCreateView starts an AQuery request for the ingredient
 * catalogue. Its reply in parseIngredients fills the auto-complete suggestions and only then
 * builds rows for the dish's existing ingredients. The ings vector tracks rows as they are added
 * and deleted, while getIngredients reads the final values straight from the row views. Favorite
 * and precooked taps go to the DishDetailEdit host, either as a server call for a saved dish or as
 * a local toggle when the dish has no id.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.Ingredient;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientsEdit extends SherlockFragment {

	private ScrollView rl;
	private String fav_value;
	private Vector<Ingredient> ings;
	private String id;
	private boolean update_img;
	private ImageView favorite;
	private ImageView precooked;
	private ImageView dish_img;
	/**
	 * Starts empty, so rows added before the catalogue reply get an auto-complete with no
	 * suggestions.
	 */
	private String[] values = new String[0];
	private Helper helper;
	private TextView dish_name;
	private HashMap<String, String> ingredients;
	private HashMap<String, String> ingredients_ids;
	private AQuery aq;
	private String precooked_value;
	private HashMap<String, String> measure_values;

	/**
	 * Same argument keys as the read-only fragment, plus update_img, which decides whether a
	 * cached photo may be shown while the dish image loads.
	 */
	public static IngredientsEdit newInstance(Vector<Ingredient> ingredients,
			String active, String favorite, String name, String img_url,
			String cat2, String cat3, String cat4, boolean update_img,
			String id, String user_id, String precooked) {
		IngredientsEdit f = new IngredientsEdit();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ingredients", ingredients);
		bundle.putString("active", active);
		bundle.putString("favorite", favorite);
		bundle.putString("precooked", precooked);
		bundle.putString("name", name);
		bundle.putString("img_url", img_url);
		bundle.putString("cat2", cat2);
		bundle.putString("cat3", cat3);
		bundle.putString("cat4", cat4);
		bundle.putBoolean("update_img", update_img);
		bundle.putString("id", id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		} else {

			rl = (ScrollView) inflater.inflate(R.layout.ingredients_edit,
					container, false);

			aq = new AQuery(getActivity());
			helper = new Helper(getActivity());

			// The reply comes back through parseIngredients, which builds rows from ings. ings is
			// assigned further down in this method.
			getIngredientsSet();

			update_img = getArguments().getBoolean("update_img");

			measure_values = new HashMap<String, String>();
			mapMeasureValues();

			FrameLayout img_layout = (FrameLayout) rl
					.findViewById(R.id.img_layout);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int height;
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
				height = (int) (metrics.heightPixels * 0.1);
			else
				height = (int) (metrics.heightPixels * 0.4);
			img_layout.getLayoutParams().height = height;

			ings = (Vector<Ingredient>) getArguments().getSerializable(
					"ingredients");

			fav_value = getArguments().getString("favorite");
			precooked_value = getArguments().getString("precooked");
			id = getArguments().getString("id");
			String name = getArguments().getString("name");
			String img_url = getArguments().getString("img_url");
			String cat2 = getArguments().getString("cat2");
			String cat3 = getArguments().getString("cat3");
			int cat_icon = helper.getCategoryIcon(cat2, cat3);
			dish_name = (TextView) rl.findViewById(R.id.dish_name);

			favorite = (ImageView) rl.findViewById(R.id.favorite);

			precooked = (ImageView) rl.findViewById(R.id.active);
			// The views are passed in as parameters, but setFavorite and setPrecooked inside
			// setDish use the favorite and precooked fields, so those fields must be assigned
			// first, as they are just above.
			setDish(name, img_url, cat_icon, rl, id, aq, update_img, dish_name,
					favorite, precooked, helper, id);

			// Each tap appends a blank row, scrolls to the bottom and adds an empty Ingredient to
			// ings. The row's delete icon later removes that same object, found by identity,
			// together with its view.
			Button new_ing = (Button) rl.findViewById(R.id.new_ingredient);

			new_ing.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final LinearLayout ing = (LinearLayout) rl
							.findViewById(R.id.ingredients_layout);
					final LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(
							R.layout.insert_ingredient, null);
					ing.addView(layout);

					rl.fullScroll(ScrollView.FOCUS_DOWN);

					AutoCompleteTextView ingredient = (AutoCompleteTextView) layout
							.findViewById(R.id.ingredient);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getActivity(), R.layout.other_spinner, values);
					ingredient.setAdapter(adapter);

					Spinner measure = (Spinner) layout
							.findViewById(R.id.measure);
					// New rows list the measure_values names. getIngredients maps the selected
					// position back through measure_id, so the two arrays must line up by index.
					AsignationAdapter measureAdapter = new AsignationAdapter(
							getActivity(),
							R.layout.asignation_spinner,
							getResources().getStringArray(
									R.array.measure_values));
					measure.setAdapter(measureAdapter);
					final Ingredient ingre = new Ingredient();
					ings.add(ingre);

					ImageView delete = (ImageView) layout
							.findViewById(R.id.delete);
					delete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ings.remove(getIndex(ingre));
							ing.removeView(layout);
							ing.invalidate();
						}
					});

				}
			});
		}

		return rl;
	}

	/**
	 * Rebuilds the list from the row views in screen order instead of from ings, so deleted rows
	 * drop out because their views are gone. Each child must be a LinearLayout holding the
	 * ingredient, quantity and measure views.
	 */
	public Vector<Ingredient> getIngredients() {
		Vector<Ingredient> ingredients = new Vector<Ingredient>();
		LinearLayout ing = (LinearLayout) rl
				.findViewById(R.id.ingredients_layout);
		for (int i = 0; i < ing.getChildCount(); i++) {
			LinearLayout aux = (LinearLayout) ing.getChildAt(i);
			String ingredient_text = ((TextView) aux
					.findViewById(R.id.ingredient)).getText().toString();
			String quantity = ((TextView) aux.findViewById(R.id.quantity))
					.getText().toString();
			int measure_id = ((Spinner) aux.findViewById(R.id.measure))
					.getSelectedItemPosition();
			String measure = "";
			// A spinner with no selection reports -1, which leaves the measure empty.
			if (measure_id >= 0)
				measure = getResources().getStringArray(R.array.measure_id)[measure_id];

			Ingredient ingredient = new Ingredient("", quantity, measure,
					ingredient_text);
			// Rows whose name field is empty are left out, whatever their quantity or measure.
			if (!ingredient_text.equals(""))
				ingredients.add(ingredient);
		}

		return ingredients;
	}

	/**
	 * The index of the entry a row was built for, as its name may have been edited since. Returns
	 * 0 when nothing matches, so removing by this index removes the first element.
	 */
	private int getIndex(Ingredient ingredient) {
		for (int i = 0; i < ings.size(); i++) {
			if (ings.get(i) == ingredient)
				return i;
		}

		return 0;
	}

	/**
	 * When the dish has an id, a tap asks the host to change the value on the server, and without
	 * a connection only a toast is shown. Without an id, the value is flipped locally through the
	 * host's switchValues, stored both in the activity field and here, and handed to updateValues.
	 */
	protected void setDish(String name, String img_url, int cat_icon,
			final ScrollView rl, final String id, AQuery aq,
			boolean update_img, TextView dish_name, ImageView favorite,
			ImageView precooked, final Helper helper, String user_id) {
		dish_name.setText(name);

		setFavorite(fav_value);
		favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (id != null) {
					if (helper.checkConex()) {
						((DishDetailEdit) getActivity())
								.doFavorite(fav_value);
					} else {
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.no_connex),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					DishDetailEdit activity = (DishDetailEdit) getActivity();
					activity.favorite = activity.switchValues(fav_value);
					fav_value = activity.switchValues(fav_value);
					activity.updateValues("favorite", fav_value);
				}
			}
		});

		setPrecooked(precooked_value);
		precooked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (id != null) {
					if (helper.checkConex()) {
						((DishDetailEdit) getActivity())
								.doPrecooked(precooked_value);
					} else {
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.no_connex),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					DishDetailEdit activity = (DishDetailEdit) getActivity();
					activity.precooked = activity.switchValues(precooked_value);
					precooked_value = activity
							.switchValues(precooked_value);
					activity.updateValues("precooked", precooked_value);
				}
			}
		});

		setCategory(cat_icon);

		// An empty URL shows the grey placeholder. Otherwise grey_dish is the fallback if loading
		// fails. With update_img no preset is passed, so a cached copy of the old photo is not
		// shown while the new one loads.
		if (img_url.equals(""))
			aq.id(rl.findViewById(R.id.dish_img)).image(R.drawable.grey_dish);
		else {

			if (!update_img) {

				Bitmap preset = aq.getCachedImage(img_url);

				aq.id(rl.findViewById(R.id.dish_img))
						.progress(rl.findViewById(R.id.progress))
						.auth(helper.getAuthHandle())
						.image(img_url, true, true, 0, R.drawable.grey_dish,
								preset, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
			} else {
				aq.id(rl.findViewById(R.id.dish_img))
						.progress(rl.findViewById(R.id.progress))
						.auth(helper.getAuthHandle())
						.image(img_url, true, true, 0, R.drawable.grey_dish,
								null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
			}

		}
	}

	public void setFavorite(String value) {
		helper.setFavorite(value, rl, favorite);

		this.fav_value = value;
		getArguments().putString("favorite", value);
	}

	public void setPrecooked(String value) {
		helper.setPrecooked(value, rl, precooked);
		this.precooked_value = value;
		getArguments().putString("precooked", value);
	}

	public void setDishName(String name) {
		dish_name.setText(name);
	}

	public void setCategory(int cat_icon) {
		ImageView cat = (ImageView) rl.findViewById(R.id.category);
		cat.setImageResource(cat_icon);
	}

	/**
	 * Creates aq and looks up dish_img if they are still null, but rl must already exist. The
	 * picture shown is decoded from the file at savedImage's path.
	 */
	public void recieveImage(Bitmap image, File savedImage, int widthPx) {
		if (aq == null) {
			aq = new AQuery(getActivity());
		}
		if (dish_img == null) {
			dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		}

		Bitmap myBitmap = BitmapFactory.decodeFile(savedImage
				.getAbsolutePath());
		aq.id(rl.findViewById(R.id.dish_img))
				.progress(rl.findViewById(R.id.progress)).image(myBitmap,
						AQuery.RATIO_PRESERVE);
	}

	/**
	 * Builds one editable row for each entry with a non-empty name. These rows are appended after
	 * any blank rows the user added before the catalogue reply arrived. Each delete icon removes
	 * its own entry from ings by identity.
	 */
	private void fillIngredients(Vector<Ingredient> ingredients) {
		LinearLayout ing = (LinearLayout) rl
				.findViewById(R.id.ingredients_layout);

		for (int i = 0; i < ingredients.size(); i++) {

			if (!ingredients.get(i).getIngredient().equals("")) {

				final Ingredient entry = ingredients.get(i);
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(
						R.layout.insert_ingredient, null);

				ImageView delete = (ImageView) layout.findViewById(R.id.delete);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ings.remove(getIndex(entry));
						ing.removeView(layout);
						ing.invalidate();
					}
				});

				AutoCompleteTextView ingredient = (AutoCompleteTextView) layout
						.findViewById(R.id.ingredient);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), R.layout.other_spinner, values);
				ingredient.setAdapter(adapter);

				TextView quantity = (TextView) layout
						.findViewById(R.id.quantity);
				if (!ingredients.get(i).getQuantity().equals(""))
					quantity.setText(ingredients.get(i).getQuantity());

				Spinner measure = (Spinner) layout.findViewById(R.id.measure);
				// Existing rows list the ids from measure_id, matched by position through
				// measurePosition.
				AsignationAdapter measureAdapter = new AsignationAdapter(
						getActivity(), R.layout.asignation_spinner,
						getResources().getStringArray(R.array.measure_id));
				measure.setAdapter(measureAdapter);
				// An unknown measure falls back to position 0, so such a row shows, and would
				// save, the first measure.
				measure.setSelection(measurePosition(ingredients.get(i)
						.getMeasure()));
				if (!ingredients.get(i).getIngredient().equals(""))
					ingredient.setText(ingredients.get(i).getIngredient());

				ing.addView(layout);
			}

		}
	}

	/**
	 * Returns the index of the measure in measure_id, or 0 when it is not found or is empty.
	 */
	private int measurePosition(String measure) {
		String[] ids = getResources().getStringArray(R.array.measure_id);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(measure))
				return i;
		}
		return 0;
	}

	/**
	 * Only the singular names are mapped, paired with measure_id by index.
	 */
	private void mapMeasureValues() {
		String[] ids = getResources().getStringArray(R.array.measure_id);
		String[] values = getResources().getStringArray(R.array.measure_value);
		for (int i = 0; i < ids.length; i++) {
			measure_values.put(ids[i], values[i]);
		}
	}

	/**
	 * The query URL is built from base_url plus the language and app keys that Helper supplies.
	 * setSSF is static, so the socket factory applies to all AjaxCallback requests from then on.
	 */
	private void getIngredientsSet() {
		String url = getString(R.string.base_url) + "t3=in,8&lang="
				+ helper.getLang() + "&cmd-app=" + helper.getCmdApp()
				+ "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseIngredients").url(url)
				.type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());

		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	/**
	 * AQuery calls this by name through handler(this, "parseIngredients"), so its name, visibility
	 * and parameters must stay as they are. A null json leaves values empty and builds no rows.
	 */
	public void parseIngredients(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			// Each element of data provides an id and a name. The two maps hold them in opposite
			// directions, and values keeps the names in reply order for the auto-complete. A name
			// repeated in the reply keeps only its last id in ingredients_ids. Rows built before
			// this point keep an adapter over the previous array.
			values = new String[json.optJSONArray("data").length()];
			ingredients = new HashMap<String, String>();
			ingredients_ids = new HashMap<String, String>();
			for (int i = 0; i < json.optJSONArray("data").length(); i++) {
				JSONArray ingredients_array = json.optJSONArray("data");
				ingredients.put(
						ingredients_array.optJSONObject(i).optString("id"),
						ingredients_array.optJSONObject(i).optString("name"));
				ingredients_ids.put(
						ingredients_array.optJSONObject(i).optString("name"),
						ingredients_array.optJSONObject(i).optString("id"));
				values[i] = ingredients_array.optJSONObject(i).optString("name");

			}
		} else {
			return;
		}

		// A reply that arrives after the fragment left its activity has no rows to fill.
		if (getActivity() != null)
			fillIngredients(ings);
	}

}
