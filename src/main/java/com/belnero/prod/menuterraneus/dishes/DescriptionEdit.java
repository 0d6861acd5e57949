/*
 * Editable counterpart of the dish detail screen, hosted by DishDetailEdit. It uses the same
 * argument bundle, image sizing and category icon, but the description goes into an EditText and
 * the dish name and category can be replaced later. A null id marks an unsaved dish. In that case
 * the favorite and precooked toggles flip locally and report the new value to the activity,
 * instead of calling the server-backed doFavorite/doPrecooked. The update_img flag decides whether
 * a cached bitmap may be shown while the image loads. recieveImage, getDescription, setDishName
 * and setCategory let the activity push a new photo and read or change the fields after creation.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.io.File;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class DescriptionEdit extends SherlockFragment {

	private AQuery aq;
	private ScrollView rl;
	private ImageView favorite,precooked;
	private String fav_value,precooked_value;
	private Helper helper;
	
	/**
	 * Read from the arguments in onCreateView. When true, no cached bitmap is shown as a preset
	 * while the image loads.
	 */
	private boolean update_img;
	
	private ImageView dish_img,cat;
	private TextView dish_name;
	private EditText desc;
	
	private String id;
	
	/**
	 * Unlike the read-only variant, this also stores the update_img flag as a boolean.
	 */
	public static DescriptionEdit newInstance(String active, String favorite, String name, String img_url, String cat2, String cat3, String cat4, String description, boolean update_img, String id, String user_id, String precooked) {
		DescriptionEdit f = new DescriptionEdit();
        
        Bundle bundle = new Bundle();
        bundle.putString("description", description);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
            return null;
		
		aq = new AQuery(getActivity());
		helper = new Helper(getActivity());
		// rl must exist before fillDescription, because that method finds the description EditText
		// inside it.
		rl = (ScrollView) inflater.inflate(R.layout.description_edit2, container, false);
		
		cat = (ImageView) rl.findViewById(R.id.category);
		
		update_img = getArguments().getBoolean("update_img");
		
		FrameLayout img_layout = (FrameLayout) rl.findViewById(R.id.img_layout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Image area: 10% of the screen height on low-density screens, 40% otherwise
		int height;
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			height = (int)(metrics.heightPixels*0.1);
		}
		else {
			height = (int)(metrics.heightPixels*0.4);
		}
		img_layout.getLayoutParams().height = height;
		
		
		
		
		String description = getArguments().getString("description");
		
		fillDescription(description);
		
		
		
		fav_value = getArguments().getString("favorite");
		precooked_value = getArguments().getString("precooked");
		String name = getArguments().getString("name");
		String img_url = getArguments().getString("img_url");
		id = getArguments().getString("id");
		String cat2 = getArguments().getString("cat2");
		String cat3 = getArguments().getString("cat3");
		
		// The category icon resource is chosen by the helper from cat2 and cat3; cat4 is not used
		// here.
		int cat_icon = helper.getCategoryIcon(cat2, cat3);
		
		dish_name = (TextView) rl.findViewById(R.id.dish_name);
		favorite = (ImageView) rl.findViewById(R.id.favorite);
		precooked = (ImageView) rl.findViewById(R.id.active);
		// Inside setDish, the parameters of the same names shadow the fields, and its last
		// parameter receives id.
		setDish(name, img_url, cat_icon, rl, id, aq, update_img, dish_name, favorite, precooked, helper, id);
		
		
        // Resizing the window for the soft keyboard lets the ScrollView shrink, so the description
        // field can still be scrolled into view while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return rl;
	}
	
	protected void setDish(String name, String img_url, int cat_icon, ScrollView rl, String id, AQuery aq, boolean update_img, TextView dish_name, ImageView favorite, ImageView precooked, Helper helper, String user_id){
		
		dish_name.setText(name);
		
		// The click listeners read fav_value and precooked_value when clicked, so later calls to
		// setFavorite and setPrecooked change what the next click sends.
		setFavorite(fav_value);
		favorite.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	
	        	if (id != null){
		        	if (helper.checkConex()){
		        		((DishDetailEdit)getActivity()).doFavorite(fav_value);
		            }
		            else{
		            	Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		            }
	        	}
	        	else {
	        		// Dish not saved yet: toggle the value locally
	        		DishDetailEdit activity = (DishDetailEdit) getActivity();
	        		// Both calls switch the same old fav_value, so activity.favorite and fav_value
	        		// get the same new value. If the field were reassigned first, the second
	        		// switch would flip it back.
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
	        	if (id != null){
		        	if (helper.checkConex()){
		        		((DishDetailEdit)getActivity()).doPrecooked(precooked_value);
		            }
		            else{
		            	Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		            }
	        	}
	        	else {
	        		// The precooked toggle follows the same two-step switch as favorite: the
	        		// activity field is set first, then the fragment's own copy, then the activity
	        		// is told.
	        		DishDetailEdit activity = (DishDetailEdit) getActivity();
	        		activity.precooked = activity.switchValues(precooked_value);
	        		precooked_value = activity.switchValues(precooked_value);
	        		activity.updateValues("precooked", precooked_value);
	        	}
			}
		});
		
		setCategory(cat_icon);
		
		
		// For an existing image, a cached bitmap is shown at once. When update_img is set, the
		// preset is null, so an old cached copy for the same URL is not flashed. In both cases
		// grey_dish is the fallback drawable.
		if (!update_img){
			Bitmap preset = aq.getCachedImage(img_url);
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, R.drawable.grey_dish, preset, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
		}
		else{
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, R.drawable.grey_dish, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
		}
	}
	
	/**
	 * Decodes the saved file from disk and shows it in dish_img with its aspect ratio kept; the
	 * image and widthPx arguments are not read. aq and dish_img are created lazily, but rl must
	 * already be inflated.
	 */
	public void recieveImage(Bitmap image, File savedImage, int widthPx){
		if (aq == null){
			aq = new AQuery(getActivity());
		}
		if (dish_img == null){
			dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		}
		
		Bitmap myBitmap = BitmapFactory.decodeFile(savedImage.getAbsolutePath());     
        aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).image(myBitmap, AQuery.RATIO_PRESERVE);
	}
    
    public void setFavorite(String value){
    	helper.setFavorite(value,rl,favorite);
    	fav_value = value;
    	getArguments().putString("favorite", value);
    }
    
    public void setPrecooked(String value){
    	helper.setPrecooked(value,rl,precooked);
    	precooked_value = value;
    	getArguments().putString("precooked", value);
    }

	
	private void fillDescription(String description){
		final Resources.Theme theme = getActivity().getTheme();
        final TypedValue textAppearanceId = new TypedValue();
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
		String desc_text = description;
		
		// A null description becomes the no_description string resource.
		if (desc_text == null){
			desc_text = getResources().getString(R.string.no_description);
		}
		
		
		desc = (EditText) rl.findViewById(R.id.description);
		
		// The literal "null" leaves the EditText with whatever text the layout defines.
		if (!desc_text.equals("null")){
			desc.setText(Html.fromHtml(desc_text));
		}
		
		// The text size is chosen the same way as in the read-only screen: medium on extra-high
		// density, small otherwise.
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, textAppearanceId, true)){
			desc.setTextAppearance(getActivity(), textAppearanceId.data);
	    }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, textAppearanceId, true)){
        	desc.setTextAppearance(getActivity(), textAppearanceId.data);
        }
	}
	
	/**
	 * toString on the Spanned text drops the HTML markup, so the result is plain text. This
	 * requires onCreateView to have run, or desc is null.
	 */
	public String getDescription(){
		return desc.getText().toString();
	}
	
	public void setCategory(int cat_icon){
		// The null check lets the activity set the category before or after onCreateView, as long
		// as rl has been inflated.
		if (cat == null){
			cat = (ImageView) rl.findViewById(R.id.category);
		}
		
		cat.setImageResource(cat_icon);
    }
	
	/**
	 * dish_name is assigned in onCreateView, so this is only valid after the view exists.
	 */
	public void setDishName(String name){
		dish_name.setText(name);
	}
}
