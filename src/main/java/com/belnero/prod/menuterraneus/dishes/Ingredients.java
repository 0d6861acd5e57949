/*
 * Shows one dish read-only: its name, category icon, favorite and precooked toggles, photo, and
 * one text line per ingredient. newInstance packs the ingredient list and dish strings into the
 * arguments Bundle, and onCreateView reads them back. onCreateView builds the singular and plural
 * measure maps before it fills the ingredient lines, because each line looks up its measure word
 * in those maps. Toggle taps are passed to the hosting DishDetail activity. setFavorite and
 * setPrecooked redraw an icon through Helper and write the new value back into the arguments.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.Ingredient;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.Toast;

public class Ingredients extends SherlockFragment {
	private Helper helper;
	private ScrollView rl;

	private HashMap<String, String> measure_values;
	private HashMap<String, String> measure_value;
	private ImageView favorite;
	private ImageView precooked;
	private String fav_value;
	private String id;
	private String dish_name;
	private String precooked_value;
	private AQuery aq;
	private String big_img_url;
	private String img_url;

	/**
	 * Every value is stored under the key that onCreateView reads back. The list travels as a
	 * Serializable, so its Ingredient elements must be serializable when the Bundle is saved.
	 */
	public static Ingredients newInstance(ArrayList<Ingredient> ingredients,
			String active, String favorite, String name, String img_url,
			String cat2, String cat3, String cat4, String id, String user_id,
			String precooked) {
		Ingredients f = new Ingredients();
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
		bundle.putString("id", id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is built, and helper, rl and the icons stay null, so
		// setFavorite and setPrecooked cannot be used in that case.
		if (container == null) {
			return null;
		} else {
			helper = new Helper(getActivity());
			rl = (ScrollView) inflater.inflate(R.layout.ingredients, container,
					false);

			measure_values = new HashMap<String, String>();
			measure_value = new HashMap<String, String>();
			// Must run before fillIngredients, which reads both maps for every line that has a
			// measure.
			mapMeasureValues();

			FrameLayout img_layout = (FrameLayout) rl
					.findViewById(R.id.img_layout);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int height;
			// The image area is 10% of the screen height at 120 dpi or lower and 40% otherwise,
			// in pixels. For example, heightPixels 800 gives 80 or 320.
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
				height = (int) (metrics.heightPixels * 0.1);
			else
				height = (int) (metrics.heightPixels * 0.4);
			img_layout.getLayoutParams().height = height;

			@SuppressWarnings("unchecked")
			ArrayList<Ingredient> ingredients = (ArrayList<Ingredient>) getArguments()
					.getSerializable("ingredients");

			fillIngredients(ingredients);

			aq = new AQuery(getActivity());
			fav_value = getArguments().getString("favorite");
			precooked_value = getArguments().getString("precooked");
			id = getArguments().getString("id");
			dish_name = getArguments().getString("name");
			img_url = getArguments().getString("img_url");

			String cat2 = getArguments().getString("cat2");
			String cat3 = getArguments().getString("cat3");
			int cat_icon = helper.getCategoryIcon(cat2, cat3);

			// setDish reads the fav_value, precooked_value, id, dish_name and img_url fields, so
			// they have to be assigned above before this call.
			setDish(dish_name, cat_icon);
		}
		return rl;
	}

	private void setDish(String name, int cat_icon) {
		TextView dish_name_text = (TextView) rl.findViewById(R.id.dish_name);
		dish_name_text.setText(name);

		favorite = (ImageView) rl.findViewById(R.id.favorite);
		setFavorite(fav_value);
		favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A dish without an id ignores taps. Otherwise the host, which must be a
				// DishDetail, receives the current value, and with no connection only a short
				// toast is shown.
				if (id != null) {
					if (helper.checkConex()) {
						((DishDetail) getActivity())
								.doFavorite(fav_value);
					} else {
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.no_connex),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		precooked = (ImageView) rl.findViewById(R.id.active);
		setPrecooked(precooked_value);
		precooked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (id != null) {
					if (helper.checkConex()) {
						((DishDetail) getActivity())
								.doPrecooked(precooked_value);
					} else {
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.no_connex),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		ImageView cat = (ImageView) rl.findViewById(R.id.category);
		cat.setImageResource(cat_icon);

		// The click listener below opens big_img_url in a popup together with the same AQuery
		// instance.
		big_img_url = img_url;
		// A bitmap already in AQuery's cache is passed as the preset, so it shows while the image
		// loads. The two true flags enable the memory and file caches, and the zeros mean no
		// target width and no fallback image.
		Bitmap preset = aq.getCachedImage(img_url);
		aq.id(rl.findViewById(R.id.dish_img))
				.progress(rl.findViewById(R.id.progress))
				.auth(helper.getAuthHandle())
				.image(img_url, true, true, 0, 0, preset, AQuery.FADE_IN,
						AQuery.RATIO_PRESERVE);

		ImageView dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		dish_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helper.popupPhoto(big_img_url, aq, dish_name);
			}
		});

	}

	public void setFavorite(String value) {
		helper.setFavorite(value, rl, favorite);

		this.fav_value = value;
		// onCreateView reads favorite from the arguments, so storing the value there makes a
		// rebuilt view start from the latest state.
		getArguments().putString("favorite", value);
	}

	public void setPrecooked(String value) {
		helper.setPrecooked(value, rl, precooked);
		this.precooked_value = value;
		getArguments().putString("precooked", value);
	}

	/**
	 * Each ingredient becomes a TextView built as quantity, measure word and name, each part
	 * followed by a space, with empty parts skipped. An entry whose parts are all empty adds no
	 * view.
	 */
	private void fillIngredients(ArrayList<Ingredient> ingredients) {
		LinearLayout ing = (LinearLayout) rl.findViewById(R.id.ingredients);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue styleID = new TypedValue();
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		for (int i = 0; i < ingredients.size(); i++) {
			TextView ingredient = new TextView(getActivity());

			String text = "";
			// At 320 dpi or above the theme's medium text appearance is tried first. When the
			// density is lower, or medium does not resolve, the small appearance is used. If
			// neither resolves, the TextView keeps its default style.
			if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
					&& theme.resolveAttribute(android.R.attr.textAppearanceMedium,
							styleID, true)) {
				ingredient.setTextAppearance(getActivity(), styleID.data);
			} else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall,
					styleID, true)) {
				ingredient.setTextAppearance(getActivity(), styleID.data);
			}
			int quantity = 0;
			if (!ingredients.get(i).getQuantity().equals("")) {
				text += ingredients.get(i).getQuantity() + " ";

				// A quantity that is not a plain integer, such as "1/2", is still shown as written
				// but leaves quantity at 0.
				try {
					quantity = Integer.parseInt(ingredients.get(i)
							.getQuantity());
				} catch (Exception e) {

				}
			}
			if (!ingredients.get(i).getMeasure().equals("")) {
				// Only a quantity that parses to exactly 1 takes the singular word. Quantity "1"
				// gives "1 " plus the measure_value entry, while "2", "1/2" or an empty quantity
				// take the measure_values entry.
				if (quantity != 1) {
					text += measure_values.get(ingredients.get(i).getMeasure())
							+ " ";
				} else {
					text += measure_value.get(ingredients.get(i).getMeasure())
							+ " ";
				}
			}
			if (!ingredients.get(i).getIngredient().equals("")) {
				text += ingredients.get(i).getIngredient() + " ";
			}

			if (!text.equals("")) {
				ingredient.setText(text);
				ing.addView(ingredient);
			}
		}
	}

	/**
	 * The three arrays are paired by index, so measure_id, measure_value and measure_values must
	 * list measures in the same order, and both value arrays need at least as many entries as
	 * measure_id.
	 */
	private void mapMeasureValues() {
		String[] ids = getResources().getStringArray(R.array.measure_id);
		String[] values = getResources().getStringArray(R.array.measure_value);
		String[] values_plural = getResources().getStringArray(
				R.array.measure_values);
		for (int i = 0; i < ids.length; i++) {
			measure_values.put(ids[i], values_plural[i]);
			measure_value.put(ids[i], values[i]);
		}
	}

}
