/*
 * Edit form for one dish: it shows the name, category icon and picture, toggles for favorite and
 * precooked, and three radio buttons that pick type "1", "2" or "3". All starting values come from
 * the arguments bundle built by newInstance. onCreateView reads that bundle and looks up every
 * view, then runs setDish and the three type setters, which attach the listeners. The toggles
 * expect the hosting activity to be a DishDetailEdit: a saved dish goes through its do* methods,
 * while a dish with a null id is switched locally. The public setters, getType and getImageBitmap
 * let the host change or read the form after it is built.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.io.File;

import org.holoeverywhere.widget.Toast;

public class DishTypeEdit extends SherlockFragment {
	private ScrollView rl;
	private ImageView favorite;
	private ImageView precooked;
	private TextView dish_name;
	private String fav_value;
	private String precooked_value;
	private ImageView light_img, normal_img, heavy_img, dish_img;
	private AQuery aq;
	private String type_value;
	private Helper helper;
	/**
	 * When true, the picture is reloaded without first showing the cached copy; see setDish.
	 */
	private boolean update_img;
	private RadioButton light_radio, normal_radio, heavy_radio;
	/**
	 * Null for a dish not yet saved, and this decides whether a toggle calls the activity or
	 * switches locally.
	 */
	private String id;
	
	//newInstance constructor for creating fragment with arguments
	public static DishTypeEdit newInstance(String type, String active, String favorite, String dish_name, String img_url, String cat_2, String cat_3, String cat_4, boolean update_img, String id, String user_id, String precooked){
        DishTypeEdit f = new DishTypeEdit();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("active", active);
        args.putString("favorite", favorite);
        args.putString("precooked", precooked);
        args.putString("name", dish_name);
        args.putString("img_url", img_url);
        args.putString("cat2", cat_2);
        args.putString("cat3", cat_3);
        args.putString("cat4", cat_4);
        args.putBoolean("update_img", update_img);
        args.putString("id", id);
        f.setArguments(args);
        return f;
 }
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container there is nothing to attach to, so no view is built.
		if (container == null) {
			return null;
		}
		
		rl = (ScrollView) inflater.inflate(R.layout.types_edit, container, false);
		aq = new AQuery(getActivity());
		helper = new Helper(getActivity());
		update_img = getArguments().getBoolean("update_img");
		
		// resize gradient layout
	    FrameLayout img_layout = (FrameLayout) rl.findViewById(R.id.img_layout);
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	        
	    int heightPx;
	    // A 1280 px tall screen gets 128 px here at low density and 512 px at any other density.
	    if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
	        heightPx = (int) (metrics.heightPixels*.1);
	    } else {
	        heightPx = (int) (metrics.heightPixels*.4);
	    }
	    
	    img_layout.getLayoutParams().height = heightPx;
		
		// get saved values
		fav_value = getArguments().getString("favorite");
		precooked_value = getArguments().getString("precooked");
		type_value = getArguments().getString("type");
		id = getArguments().getString("id");
		String name = getArguments().getString("name");
		String img_url = getArguments().getString("img_url");
		String cat_2 = getArguments().getString("cat2");
		String cat_3 = getArguments().getString("cat3");
		int cat_icon = helper.getCategoryIcon(cat_2, cat_3);
		
		// views
		dish_name = (TextView) rl.findViewById(R.id.dish_name);
		// These fields must be set before setDish and the type setters run, because setFavorite,
		// setPrecooked and the radio listeners read them.
		favorite = (ImageView) rl.findViewById(R.id.favorite);
		precooked = (ImageView) rl.findViewById(R.id.active);
		heavy_img = (ImageView) rl.findViewById(R.id.heavy_img);
		normal_img = (ImageView) rl.findViewById(R.id.normal_img);
		light_img = (ImageView) rl.findViewById(R.id.light_img);
		heavy_radio = (RadioButton) rl.findViewById(R.id.heavy_radio);
		normal_radio = (RadioButton) rl.findViewById(R.id.normal_radio);
		light_radio = (RadioButton) rl.findViewById(R.id.light_radio);
				
		// id is passed twice, once as id and once as user_id; the click listeners capture the id
		// parameter, so the choice between saved and new is fixed when the view is built.
		setDish(name, img_url, cat_icon, rl, id, aq, update_img, dish_name, favorite, precooked, helper, id);
		// Each setter registers its listener before it applies the initial check, so the listener
		// for the stored type runs once and sets the icons.
		setLight();
		setNormal();
		setHeavy();
		
		return rl;
	}

	// load the dish values
	protected void setDish(String name, String img_url, int cat_icon, final ScrollView rl, final String id, AQuery aq, boolean update_img, final TextView dish_name, final ImageView favorite, final ImageView precooked, final Helper helper, final String user_id) {
		
		// set name
		dish_name.setText(name);
		
		// set favorite
		setFavorite(fav_value);
		// set favorite button
		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A saved dish needs a network connection, and the activity's doFavorite makes the
				// change.
				if (id != null) {
					if(helper.checkConex()) {
						((DishDetailEdit) getActivity()).doFavorite(fav_value);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				} else {
					((DishDetailEdit) getActivity()).favorite = ((DishDetailEdit) getActivity()).switchValues(fav_value);
					fav_value = ((DishDetailEdit) getActivity()).switchValues(fav_value);
					((DishDetailEdit) getActivity()).updateValues("favorite", fav_value);
				}
			}
		});
		// set precooked
		setPrecooked(precooked_value);
		// set precooked button
		precooked.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (id != null) {
					if(helper.checkConex()) {
						((DishDetailEdit) getActivity()).doPrecooked(precooked_value);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				} else {
					((DishDetailEdit) getActivity()).precooked = ((DishDetailEdit) getActivity()).switchValues(precooked_value);
					precooked_value = ((DishDetailEdit) getActivity()).switchValues(precooked_value);
					((DishDetailEdit) getActivity()).updateValues("precooked", precooked_value);
				}
			}
		});

		// category icon
		setCategory(cat_icon);
		
		// An empty URL shows the grey_dish drawable and loads nothing.
		if (img_url.equals("")) {
			aq.id(rl.findViewById(R.id.dish_img)).image(R.drawable.grey_dish);				
		} else {
			// set picture
			
			if (update_img == false) {
				// Any cached bitmap is shown as a preset while the URL loads; grey_dish is the
				// fallback if loading fails, and a target width of 0 means no downsampling.
				Bitmap bmp = aq.getCachedImage(img_url); 
				aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, R.drawable.grey_dish, bmp, AQuery.FADE_IN, AQuery.RATIO_PRESERVE); 
			} else {
				// With update_img set, no preset is given, so the old cached picture is not shown
				// while the new one loads.
				aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, R.drawable.grey_dish, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE); 
			}
		}
	}	

	// updates the favorite image
	public void setFavorite(String favorite_val) {
		// perform the switch, and set values
		helper.setFavorite(favorite_val, rl, favorite);
		// Writing back into the arguments keeps the current value if the fragment is recreated
		// from them.
		fav_value = favorite_val;
		getArguments().putString("favorite", favorite_val);
	}	
	
	// updates the precooked image
	public void setPrecooked(String precooked_val) {
		// perform the switch, and set values
		helper.setPrecooked(precooked_val, rl, precooked);
		// Same write-back into the arguments as in setFavorite.
		precooked_value = precooked_val;
		getArguments().putString("precooked", precooked_val);
	}

	/**
	 * Needs onCreateView to have run, because dish_name is looked up there.
	 */
	public void setDishName(String name) {
		dish_name.setText(name);
	}

	public void setCategory(int cat_icon) {
    	ImageView cat = (ImageView) rl.findViewById(R.id.category);
    	cat.setImageResource(cat_icon);
	}

	/**
	 * Shows the picture decoded from savedImage on disk; the image and widthPx parameters are not
	 * read. dish_img is assigned only here, and getImageBitmap depends on it.
	 */
	public void recieveImage(Bitmap image, File savedImage, int widthPx) {
		if (aq == null) {
			aq = new AQuery(getActivity());
		}
		
		if (dish_img == null) {
			dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		}
		
	    // BitmapFactory.decodeFile returns null if the file cannot be decoded.
	    Bitmap myBitmap = BitmapFactory.decodeFile(savedImage.getAbsolutePath());
		aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).image(myBitmap, AQuery.RATIO_PRESERVE);	
	}
	
	/**
	 * Requires recieveImage to have run and the view to hold a BitmapDrawable; otherwise the
	 * dereference or the cast fails.
	 */
	public Bitmap getImageBitmap() {
		return ((BitmapDrawable)dish_img.getDrawable()).getBitmap();
	}

	/**
	 * Wires the light radio button and applies the initial selection when type_value is "1".
	 */
	private void setLight() {
		
		// set onclick
		light_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the other two fires their listeners with isChecked false, and those
				// do nothing. This button is already checked, so checking it again triggers no
				// further callback.
				if (isChecked) {
					type_value = "1";
					heavy_img.setImageDrawable (getResources().getDrawable(R.drawable.pesado_normal));
					light_img.setImageDrawable (getResources().getDrawable(R.drawable.ligero_selected));
					normal_img.setImageDrawable (getResources().getDrawable(R.drawable.normal_normal));
					heavy_radio.setChecked(false);
					normal_radio.setChecked(false);
					light_radio.setChecked(true);
				}
			}
		});
		    
	    light_img = (ImageView) rl.findViewById(R.id.light_img);
	    if (type_value.equals("1")) {
	    	// The listener is already registered, so this call also runs it and sets all three
	    	// icons.
	    	light_radio.setChecked(true);
	    	light_img.setImageDrawable (getResources().getDrawable(R.drawable.ligero_selected));
	    }
	}
	
	/**
	 * Same pattern as setLight, for type "2".
	 */
	private void setNormal() {

		// set onclick
		normal_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type_value = "2";
					heavy_img.setImageDrawable (getResources().getDrawable(R.drawable.pesado_normal));
					light_img.setImageDrawable (getResources().getDrawable(R.drawable.ligero_normal));
					normal_img.setImageDrawable (getResources().getDrawable(R.drawable.normal_selected));
					heavy_radio.setChecked(false);
					light_radio.setChecked(false);
					normal_radio.setChecked(true);
				}
			}
		});
		
	    normal_img = (ImageView) rl.findViewById(R.id.normal_img);
	    if (type_value.equals("2")) {
	    	normal_radio.setChecked(true);
	    	normal_img.setImageDrawable (getResources().getDrawable(R.drawable.normal_selected));
	    }
	}
	
	/**
	 * Same pattern as setLight, for type "3".
	 */
	private void setHeavy() {
	    
	    // set onclick
	    heavy_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type_value = "3";
					heavy_img.setImageDrawable (getResources().getDrawable(R.drawable.pesado_selected));
					light_img.setImageDrawable (getResources().getDrawable(R.drawable.ligero_normal));
					normal_img.setImageDrawable (getResources().getDrawable(R.drawable.normal_normal));
					light_radio.setChecked(false);
					normal_radio.setChecked(false);
					heavy_radio.setChecked(true);
				}
			}
		});
	    
	    heavy_img = (ImageView) rl.findViewById(R.id.heavy_img);
	    if (type_value.equals("3")) {
	    	heavy_radio.setChecked(true);
	    	heavy_img.setImageDrawable (getResources().getDrawable(R.drawable.pesado_selected));
	    }
	}
	
	/**
	 * Returns "1", "2" or "3" after a radio choice, otherwise the type passed to newInstance.
	 */
	public String getType() {
		return type_value;
	}
}
