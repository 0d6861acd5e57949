/*
 * Shows a read-only dish detail screen: the name, a category icon, favorite and precooked toggle
 * icons, the dish image and an HTML description. newInstance stores every value as a string in the
 * arguments bundle, and onCreateView reads them back before it builds the views. Toggle clicks do
 * not change anything locally. When the dish has an id and a connection is available, they hand
 * the current value to the hosting DishDetail activity. setFavorite and setPrecooked update the
 * icon and also write the value back into the arguments, so a recreated fragment starts from the
 * latest state.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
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

import org.holoeverywhere.widget.Toast;

public class Description extends SherlockFragment {

	private AQuery aq;
	private ScrollView rl;
	private ImageView favorite,precooked;
	private String fav_value,precooked_value,dish_name,img_url,id,big_img_url;
	private Helper helper;
	
	/**
	 * Packs all values into the arguments bundle that onCreateView reads. The active, cat4 and
	 * user_id parameters are stored or accepted but not read back by this class.
	 */
	public static Description newInstance(String active, String favorite, String name, String img_url, String cat2, String cat3, String cat4, String description, String id, String user_id, String precooked) {
		Description f = new Description();
        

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
        bundle.putString("id", id);
        f.setArguments(bundle);
        return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container the fragment has no UI, so no view is inflated.
		if (container == null)
            return null;
		helper = new Helper(getActivity());
		
		// rl must be inflated before fillDescription and setDish, because both look up their views
		// inside it.
		rl = (ScrollView) inflater.inflate(R.layout.description, container, false);
		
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
		// Changes the layout params in place before the first layout pass. For example, with
		// heightPixels 800 the area is 320 px, or 80 px on a low-density screen.
		img_layout.getLayoutParams().height = height;
		
		String description = getArguments().getString("description");
		
		fillDescription(description);
		
		aq = new AQuery(getActivity());
		
		// These fields must be set before setDish runs, because setDish and its click listeners
		// read them.
		fav_value = getArguments().getString("favorite");
		precooked_value = getArguments().getString("precooked");
		dish_name = getArguments().getString("name");
		img_url = getArguments().getString("img_url");
		id = getArguments().getString("id");
		String cat2 = getArguments().getString("cat2");
		String cat3 = getArguments().getString("cat3");
		
		int cat_icon = helper.getCategoryIcon(cat2, cat3);
		
		setDish(dish_name, cat_icon);
		return rl;
	}
	
	private void setDish(String name, int cat_icon){
		TextView dish_name_text = (TextView) rl.findViewById(R.id.dish_name);
		dish_name_text.setText(name);
		
		favorite = (ImageView) rl.findViewById(R.id.favorite);
		// The favorite field has to be assigned first, because setFavorite passes it to the helper
		// to change its icon.
		setFavorite(fav_value);
		favorite.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	
	        	// Without an id, a click is ignored.
	        	if (id != null){
		        	// The activity cast assumes the host is DishDetail; another host throws
		        	// ClassCastException on click.
		        	if (helper.checkConex()){
		        		((DishDetail)getActivity()).doFavorite(fav_value);
		            }
		            else{
		            	Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		            }
	        	}
            }
        });
		
		
		precooked = (ImageView) rl.findViewById(R.id.active);
		setPrecooked(precooked_value);
		precooked.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
	        	if (id != null){
		        	if (helper.checkConex()){
		        		((DishDetail)getActivity()).doPrecooked(precooked_value);
		            }
		            else{
		            	Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		            }
	        	}
			}
		});
		
		setCategory(cat_icon);
		
		// Keep the original URL for the full-size popup
		big_img_url = img_url;
		
		// A cached bitmap is used as the preset, so it shows at once while the request runs.
		// AQuery.RATIO_PRESERVE keeps the image's aspect ratio.
		Bitmap preset = aq.getCachedImage(img_url);
		// Loads the image with memory and file caching, no target width (0, so no downsampling)
		// and no fallback drawable (0). The progress view is shown while loading, and the helper's
		// auth handle is attached to the request.
		aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, 0, preset, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
		
		ImageView dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		dish_img.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				// Opens the full-size popup with the stored URL and the dish name as its title
				// data.
				helper.popupPhoto(big_img_url, aq, dish_name);
			}
		});
	}
    
    public void setCategory(int cat_icon){
		ImageView cat = (ImageView) rl.findViewById(R.id.category);
		cat.setImageResource(cat_icon);
    }
    
    /**
     * Because the value is also written into the arguments bundle, the toggle state survives
     * fragment recreation. helper.setFavorite needs rl and the favorite view, so this must not be
     * called before setDish.
     */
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
		LinearLayout desc_layout = (LinearLayout) rl.findViewById(R.id.ingredients);
		
		final Resources.Theme theme = getActivity().getTheme();
        final TypedValue textAppearanceId = new TypedValue();
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
		String desc_text = description;
		
		// The literal text "null" is treated as no description and shows an empty view.
		if (desc_text.equals("null")){
			desc_text = "";
		}
		
		TextView desc = new TextView(getActivity());
		
		// Html.fromHtml renders markup such as bold or line breaks instead of showing the tags.
		desc.setText(Html.fromHtml(desc_text));
		
		// Extra-high-density screens get the theme's medium text appearance. Otherwise, or when
		// that attribute cannot be resolved, the small appearance is tried; resolveAttribute puts
		// the style resource id in data.
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, textAppearanceId, true)){
            desc.setTextAppearance(getActivity(), textAppearanceId.data);
	    }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, textAppearanceId, true)){
            desc.setTextAppearance(getActivity(), textAppearanceId.data);
        }
		
		// A new TextView is added to the ingredients layout each time the view is created.
		desc_layout.addView(desc);
	}
}
