package com.belnero.prod.menuterraneus.dishes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import org.holoeverywhere.widget.Toast;

/**
 * Read-only dish view. Every value shown comes from the arguments bundle built by newInstance, so
 * it survives the fragment being recreated. setFavorite and setPrecooked keep it current.
 */
public class DishType extends SherlockFragment {
	private ScrollView rl;
	private ImageView favorite;
	private ImageView precooked;
	private String fav_value;
	private String precooked_value;
	private AQuery aq;
	private Helper helper;
	private String id;
	private String type_value,  big_img_url, dish_name, img_url;
	
	//newInstance constructor for creating fragment with arguments
	public static DishType newInstance(String type, String active, String favorite, String dish_name, String img_url, String category_2, String category_3, String category_4, String id, String user_id, String precooked){
        // onCreateView reads these exact keys, so a renamed key must be changed in both places.
        // "active" and "cat4" are stored but never read here.
        DishType f = new DishType();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("active", active);
        args.putString("favorite", favorite);
        args.putString("precooked", precooked);
        args.putString("name", dish_name);
        args.putString("img_url", img_url);
        args.putString("cat2", category_2);
        args.putString("cat3", category_3);
        args.putString("cat4", category_4);
        args.putString("id", id);
        f.setArguments(args);
        return f;
 }
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is no view. rl, helper and aq then stay null, so setFavorite and
		// setPrecooked must not be called.
		if (container == null) {
			return null;
		}
		
		helper = new Helper(getActivity());
		rl = (ScrollView) inflater.inflate(R.layout.types, container, false);
		
		// resize gradient layout
	    FrameLayout img_layout = (FrameLayout) rl.findViewById(R.id.img_layout);
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	        
	    int heightPx;
	    // Low-density screens give the image area 10% of the screen height and all others 40%,
	    // in pixels. For example, 800 px gives 80 or 320.
	    if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
	        heightPx = (int) (metrics.heightPixels*.1);
	    } else {
	        heightPx = (int) (metrics.heightPixels*.4);
	    }
	    
	    // Changing the params in place is enough here because the view is not attached yet and
	    // picks them up at its first layout.
	    img_layout.getLayoutParams().height = heightPx;
		
		// create AQuery
		aq = new AQuery(getActivity());
		
		// get dish values
		fav_value = getArguments().getString("favorite");
		precooked_value = getArguments().getString("precooked");
		id = getArguments().getString("id");
		dish_name = getArguments().getString("name");
		img_url = getArguments().getString("img_url");
		type_value = getArguments().getString("type");
		String cat_2 = getArguments().getString("cat2");
		String cat_3 = getArguments().getString("cat3");
		int cat_icon = helper.getCategoryIcon(cat_2, cat_3);
		
		// set type icons
		setLight();
		setNormal();
		setHeavy();
		// set dish name, fav, precooked, img_dish, category_icon
		setDish(dish_name, cat_icon);

		return rl;
	}

	private void setDish(String name, int cat_icon) {
		// set name
		TextView dish_name_text = (TextView) rl.findViewById(R.id.dish_name);
		dish_name_text.setText(name);
		
		// set favorite
		favorite = (ImageView) rl.findViewById(R.id.favorite);
		setFavorite(fav_value);
		// set favorite button
		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// if this is not a new item
				if (id != null) {				
					// The host activity must be a DishDetail, or the cast throws. The current
					// value is sent, and the new one comes back through setFavorite.
					if(helper.checkConex()) {
						((DishDetail) getActivity()).doFavorite(fav_value);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// set precooked
		precooked = (ImageView) rl.findViewById(R.id.active);
		setPrecooked(precooked_value);
		// set precooked button
		precooked.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// if this is not a new item
				if (id != null) {
					if(helper.checkConex()) {
						((DishDetail) getActivity()).doPrecooked(precooked_value);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// set category icon
		ImageView cat = (ImageView) rl.findViewById(R.id.category);				
		cat.setImageResource(cat_icon);
		
        // keep the original url for the popup photo
        big_img_url = img_url;
		
		// set img, and onclick listener
		Bitmap bmp = aq.getCachedImage(img_url);
		aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, 0, bmp, AQuery.FADE_IN, AQuery.RATIO_PRESERVE); 
		
		ImageView dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		dish_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        helper.popupPhoto(big_img_url, aq, dish_name);
			}
		});	
	}

	// updates the favorite image
	public void setFavorite(String favorite_val) {
		// perform the switch, and set values
		helper.setFavorite(favorite_val, rl, favorite);
		// Stored so the next click sends the updated value.
		fav_value = favorite_val;
		getArguments().putString("favorite", favorite_val);
	}	
	
	// updates the precooked image
	public void setPrecooked(String precooked_val) {
		// perform the switch, and set values
		helper.setPrecooked(precooked_val, rl, precooked);
		precooked_value = precooked_val;
		getArguments().putString("precooked", precooked_val);
	}
	
	private void setLight() {
	    ImageView light_img = (ImageView) rl.findViewById(R.id.light_img);
	    if (type_value.equals("1")) {
	    	light_img.setImageDrawable (getResources().getDrawable(R.drawable.ligero_selected));
	    }
	}
	
	private void setNormal() {
	    ImageView normal_img = (ImageView) rl.findViewById(R.id.normal_img);
	    if (type_value.equals("2")) {
	    	normal_img.setImageDrawable (getResources().getDrawable(R.drawable.normal_selected));
	    }
	}
	
	private void setHeavy() {
	    ImageView heavy_img = (ImageView) rl.findViewById(R.id.heavy_img);
	    if (type_value.equals("3")) {
	    	heavy_img.setImageDrawable (getResources().getDrawable(R.drawable.pesado_selected));
	    }
	}
}
