/*
 * Shows one dish's assignment details: its name, category icon, photo, favorite and precooked
 * icons, and the season, frequency, validfor, onlyweek and difficulty labels. newInstance stores
 * every value as a string in the arguments bundle, and onCreateView reads them back from there, so
 * the screen can be rebuilt from those arguments alone. onCreateView first sizes the image area,
 * then turns the numeric codes into labels from string arrays and fills the text views, and last
 * wires the icons in setDish. Taps on the favorite and precooked icons pass the current value to
 * the host activity, which must be a DishDetail. setFavorite and setPrecooked store the new value
 * in both the field and the arguments.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import org.holoeverywhere.widget.Toast;

public class Asignation extends SherlockFragment
{

    /**
     * AQuery helper for image loading; created in onCreateView before setDish, which loads the
     * photo through it and later hands it to the photo popup.
     */
    private AQuery aq;
    private String big_img_url;
    private String dish_name;
    /**
     * Current favorite value as given in the arguments or by setFavorite; the favorite click
     * listener reads it when tapped, not when the listener is created.
     */
    private String fav_value;
    private ImageView favorite;
    private Helper helper; 
    private String id;
    private String img_url;
    private ImageView precooked;
    /**
     * Current precooked value, kept the same way as fav_value and read by the precooked click
     * listener.
     */
    private String precooked_value;
    /**
     * Root ScrollView inflated from R.layout.asignation; every view lookup goes through it, so it
     * must be set before fillAsignation, setDish, setFavorite or setPrecooked run.
     */
    private ScrollView rl;
  
    /**
     * Builds the fragment with all values as strings in its arguments bundle, each under the key
     * matching its parameter name. Arguments are restored by the framework when the fragment is
     * re-created, which is why onCreateView reads them instead of using fields set here.
     */
    public static Asignation newInstance(String active, String favorite, 
                                         String name, String img_url, String cat2, 
                                         String cat3, String cat4, String season, 
                                         String frequency, String validfor, 
                                         String onlyweek, String dish_difficulty, 
                                         String id, String user_id, String precooked)
    {
        Asignation f = new Asignation();
        
        Bundle args = new Bundle();
        
        args.putString("season", season);
        args.putString("frequency", frequency);
        args.putString("validfor", validfor);
        args.putString("onlyweek", onlyweek);
        args.putString("dish_difficulty", dish_difficulty);
        args.putString("active", active);
        args.putString("favorite", favorite);
        args.putString("precooked", precooked);
        args.putString("name", name);
        args.putString("img_url", img_url);
        args.putString("cat2", cat2);
        args.putString("cat3", cat3);
        args.putString("cat4", cat4);
        args.putString("id", id);
        
        f.setArguments(args);

        return f;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        // With no parent container there is nothing to show, so no view is built and none of the
        // fields below are set.
        if (container == null) { return null; }

        // Helper must exist before setDish, because setFavorite and setPrecooked call it.
        helper = new Helper(getActivity());
        
        rl = (ScrollView) inflater.inflate(R.layout.asignation, container, false);

        FrameLayout img_layout = (FrameLayout) rl.findViewById(R.id.img_layout);
        
        int img_layout_height;
        
        DisplayMetrics  dm = getResources().getDisplayMetrics();

        // The image area takes 10% of the screen height on low-density screens and 40% otherwise,
        // in pixels. For an 800 px tall screen that is 80 or 320.
        if (dm.densityDpi <= DisplayMetrics.DENSITY_LOW)
        {
             img_layout_height = (int) (dm.heightPixels * 0.1);
        }
        else
        {
             img_layout_height = (int) (dm.heightPixels * 0.4);
        }

        // Changes the existing layout params in place before the view is attached, so the new
        // height takes effect at the first layout.
        img_layout.getLayoutParams().height = img_layout_height;
        
        // Raw codes as stored by newInstance; the next four lookups turn them into labels, while
        // the difficulty is shown as given.
        String season = getArguments().getString("season");
        String frequency = getArguments().getString("frequency");
        String validfor = getArguments().getString("validfor");
        String onlyweek = getArguments().getString("onlyweek");
        String dish_difficulty = getArguments().getString("dish_difficulty");
        
        
        // Each lookup calls equals on its argument, so these keys must hold a string (possibly the
        // text "null"), not a null reference.
        String season_val = getSeasonValue(season);
        String frequency_val = getFrequencyValue(frequency);
        String validfor_val = getValidforValue(validfor);
        String onlyweek_val = getOnlyweekValue(onlyweek);
            
        fillAsignation(season_val, frequency_val, validfor_val, onlyweek_val, dish_difficulty);
                
        aq = new AQuery(getActivity());
        
        dish_name = getArguments().getString("name");        
        img_url = getArguments().getString("img_url");
        id = getArguments().getString("id");
        
        String cat2 = getArguments().getString("cat2");
        String cat3 = getArguments().getString("cat3");
        
        int category_icon = helper.getCategoryIcon(cat2, cat3);
        
        fav_value = getArguments().getString("favorite");
        precooked_value = getArguments().getString("precooked");
        
        // Runs after fav_value, precooked_value, dish_name, img_url and id are read, because
        // setDish applies them to the views.
        setDish(category_icon);

        return rl;
    }
    
    
    /**
     * Passes the value to the helper with the root view and the favorite icon. It then saves the
     * value in the field for the next tap and in the arguments, so a rebuilt view shows it. It
     * only works after onCreateView has set helper, rl and favorite.
     */
    public void setFavorite(String value)
    {
        helper.setFavorite(value, rl, favorite);
        
        fav_value = value;
        getArguments().putString("favorite", value);
    }
    
    
    
    
    /**
     * Same pattern as setFavorite for the precooked icon and the "precooked" argument key.
     */
    public void setPrecooked(String value)
    {
        helper.setPrecooked(value, rl, precooked);
        
        precooked_value = value;
        getArguments().putString("precooked", value);
    }
    
    
    
    
    private void setDish(int category_icon)
    {    
        TextView dish_name_text = (TextView) rl.findViewById(R.id.dish_name);
        dish_name_text.setText(dish_name);
            
        favorite = (ImageView) rl.findViewById(R.id.favorite);

            // Called only after favorite is looked up, since setFavorite passes that view to the
            // helper.
            setFavorite(fav_value);
        
        favorite.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v) 
                                        {
                                            // Taps do nothing when the dish has no id. Without a
                                            // connection a short no_connex toast is shown.
                                            // Otherwise the current value, not a toggled one, goes
                                            // to DishDetail.doFavorite, and the cast fails if the
                                            // host is another activity.
                                            if (id != null)
                                            {
                                                if (helper.checkConex())
                                                {
                                                    ((DishDetail) getActivity()).doFavorite(fav_value);
                                                }
                                                else
                                                {
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
        
        // The precooked icon is the view with the id active in the layout.
        precooked = (ImageView) rl.findViewById(R.id.active);
        
        setPrecooked(precooked_value);

        precooked.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v) 
                                         {
                                             // Same guard as the favorite icon: no id means no
                                             // action, and no connection means only the no_connex
                                             // toast before DishDetail.doPrecooked.
                                             if (id != null)
                                             {
                                                 if (helper.checkConex())
                                                 {
                                                     ((DishDetail) getActivity()).doPrecooked(precooked_value);
                                                 }
                                                 else
                                                 {
                                                     Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
                                                 }
                                             }
                                         }
                                    });
           
        ImageView category = (ImageView) rl.findViewById(R.id.category);
        category.setImageResource(category_icon);
        
        // The popup opened by tapping the photo uses this copy of the image URL.
        big_img_url = img_url;

        // A bitmap already in AQuery's cache for this URL, or null if there is none; it is shown
        // at once while the image loads.
        Bitmap preset = aq.getCachedImage(img_url);
           
        // Loads the dish photo with the helper's auth handle while the progress view is visible.
        // It is cached in memory and on disk, with 0 for target width (no downsampling) and 0 for
        // fallback resource, and it fades in with its aspect ratio kept.
        aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(img_url, true, true, 0, 0, preset, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
      
        ImageView dish_img = (ImageView) rl.findViewById(R.id.dish_img);

        dish_img.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v) 
                                        {
                                            helper.popupPhoto(big_img_url, aq, dish_name);
                                        }
                                    });
    }

    
    
      
    
    
    /**
     * Sets the five detail labels with text appearances from the activity's theme. On xhigh or
     * higher density the medium appearance is used; otherwise, or if medium does not resolve,
     * small is tried. If neither resolves, the view keeps its layout style. style_id is reused and
     * refilled by each resolveAttribute call.
     */
    private void fillAsignation(String season, String frequency, String validfor, String onlyweek, String dish_difficulty)
    {
        Resources.Theme theme = this.getActivity().getTheme();
        TypedValue style_id = new TypedValue();
        DisplayMetrics  dm = getResources().getDisplayMetrics();
        
        TextView seasonvalue = (TextView) rl.findViewById(R.id.seasonvalue);

        seasonvalue.setText(season);
        
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, style_id, true))
        {
            seasonvalue.setTextAppearance(getActivity(), style_id.data);
        }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, style_id, true))
        {
            seasonvalue.setTextAppearance(getActivity(), style_id.data);
        }
          
        TextView frequencyvalue = (TextView) rl.findViewById(R.id.frequencyvalue);
        
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, style_id, true))
        {
            frequencyvalue.setTextAppearance(getActivity(), style_id.data);
        }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, style_id, true))
        {
            frequencyvalue.setTextAppearance(getActivity(), style_id.data);
        }
        
        frequencyvalue.setText(frequency);
        
        TextView validforvalue = (TextView) rl.findViewById(R.id.validforvalue);

        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, style_id, true))
        {
            validforvalue.setTextAppearance(getActivity(), style_id.data);
        }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, style_id, true))
        {
            validforvalue.setTextAppearance(getActivity(), style_id.data);
        }
        
        validforvalue.setText(validfor);
        
        TextView onlyweekvalue = (TextView) rl.findViewById(R.id.onlyweekvalue);
        
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, style_id, true))
        {
            onlyweekvalue.setTextAppearance(getActivity(), style_id.data);
        }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, style_id, true))
        {
            onlyweekvalue.setTextAppearance(getActivity(), style_id.data);
        }

        onlyweekvalue.setText(onlyweek);
        
        TextView dish_difficulty_value = (TextView) rl.findViewById(R.id.dish_difficulty_value);
        
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, style_id, true))
        {
            dish_difficulty_value.setTextAppearance(getActivity(), style_id.data);
        }
        else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, style_id, true))
        {
            dish_difficulty_value.setTextAppearance(getActivity(), style_id.data);
        }

        dish_difficulty_value.setText(dish_difficulty);
    }
    
    
    
    
    /**
     * Season codes are 1-based indexes into R.array.season_values: "3" gives entry 2. The text
     * "null" gives entry 0. A code of 0, one past the array's length or non-numeric text throws an
     * exception.
     */
    private String getSeasonValue(String season)
    {
        String season_val;
        
        if (!season.equals("null"))
        {
            int season_int = Integer.parseInt(season);
            String[] season_values = getActivity().getResources().getStringArray(R.array.season_values);
            season_val = season_values[season_int - 1];
        }
        else
        {
            String[] season_values = getActivity().getResources().getStringArray(R.array.season_values);
            season_val = season_values[0];
        }
        
        return season_val;
    }
    
    
    
    
    /**
     * Frequency codes are 1-based like seasons: "1" gives entry 0 of R.array.frequency_values, and
     * the text "null" also gives entry 0.
     */
    private String getFrequencyValue(String frequency)
    {
        String frequency_val;
        
        if (!frequency.equals("null"))
        { 
            int frequency_int = Integer.parseInt(frequency);
            String[] frequency_values = getActivity().getResources().getStringArray(R.array.frequency_values);
            frequency_val = frequency_values[frequency_int - 1];
        }
        else
        {
            String[] frequency_values = getActivity().getResources().getStringArray(R.array.frequency_values);
            frequency_val = frequency_values[0]; 
        }
        
        return frequency_val;
    }
    
    
    
    
    /**
     * Validfor codes are 1-based into R.array.validfor_values: "2" gives entry 1, and the text
     * "null" falls back to entry 0.
     */
    private String getValidforValue(String validfor)
    {
        String validfor_val;
        
        if (!validfor.equals("null"))
        {
            int validfor_int = Integer.parseInt(validfor);
            String[] validfor_values = getActivity().getResources().getStringArray(R.array.validfor_values);
            validfor_val = validfor_values[validfor_int - 1];
        }
        else
        {
            String[] validfor_values = getActivity().getResources().getStringArray(R.array.validfor_values);
            validfor_val = validfor_values[0];
        }
        
        return validfor_val;
    }
    
    
    
    
    /**
     * Unlike the other lookups, onlyweek codes are 0-based and an empty string is also accepted.
     * "2" gives entry 2 of R.array.onlyweek_values, while "0", "" and "null" all give entry 0.
     */
    private String getOnlyweekValue(String onlyweek)
    {
        String onlyweek_val;
        
        if (!onlyweek.equals("null") && !onlyweek.equals(""))
        {
            int onlyweek_int = Integer.parseInt(onlyweek);
            String[] onlyweek_values = getActivity().getResources().getStringArray(R.array.onlyweek_values);
            onlyweek_val = onlyweek_values[onlyweek_int];
        }
        else
        {
            String[] onlyweek_values = getActivity().getResources().getStringArray(R.array.onlyweek_values);
            onlyweek_val = onlyweek_values[0];
        }
        
        return onlyweek_val;
    }
    
}
