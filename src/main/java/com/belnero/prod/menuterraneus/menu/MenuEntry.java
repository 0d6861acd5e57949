/*
 * Shows one day's lunch and dinner, taken from serialized Lunch and Dinner fragment arguments, in
 * the diary_menu layout, with up to three dish rows per meal. onCreateView reads the arguments
 * and, for each meal, either fills the rows through setLunch or setDinner or covers them with an
 * overlay image when the meal is marked out. setLunch1, setLunch2, setDinner1 and setDinner2 each
 * build a two-item popup with createActions. The popup's first item collapses or restores the
 * sibling row of the same meal and calls doUniqueDish, whose server answer reaches
 * parseUniqueDish, which relabels the first item of both popups of that meal. The popup's second
 * item and the row-3 change icon call dishChange, which starts DishChange with that dish's data,
 * and tapping a highlighted row opens DishDetail through seeDetail. The fields rl, helper, lunch,
 * dinner and day are set in onCreateView and read by every later handler and request.
 */
package com.belnero.prod.menuterraneus.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.Dinner;
import com.belnero.prod.menuterraneus.objects.Lunch;
import com.belnero.prod.menuterraneus.quickactions.QuickAction;
import com.belnero.prod.menuterraneus.quickactions.QuickActionGrid;
import com.belnero.prod.menuterraneus.quickactions.QuickActionWidget;
import com.belnero.prod.menuterraneus.quickactions.QuickActionWidget.OnQuickActionClickListener;

import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class MenuEntry extends SherlockFragment{
	
	/**
	 * Inflated layout; onCreateView returns it as the fragment's view.
	 */
	private View root;
	/**
	 * The view with id root inside the inflated layout; it is the scope for every findViewById
	 * lookup, including those made from click handlers.
	 */
	private RelativeLayout rl;
	
	//clases auxiliares
	private Dinner dinner;
	/**
	 * Read from the arguments in onCreateView; setLunch1, setLunch2, createActions and dishChange
	 * read this field, not a parameter.
	 */
	private Lunch lunch;
	/**
	 * Built from the host activity in onCreateView; it supplies dp-to-pixel conversion, category
	 * icons, the connectivity check and the request parameters.
	 */
	private Helper helper;
	
	/**
	 * Popups for lunch rows 1 and 2 and dinner rows 1 and 2; each is replaced whenever its
	 * setLunch1/2 or setDinner1/2 runs again, and parseUniqueDish edits their first item in place.
	 */
	private QuickActionWidget mBarL1;
	private QuickActionWidget mBarL2;
	private QuickActionWidget mBarD1;
	private QuickActionWidget mBarD2;
	
    /**
     * Read from the arguments after the meals are drawn; it is only used later, as the date
     * parameter in doUniqueDish and as an extra in dishChange.
     */
    private String day;
    /**
     * The uniqueDish flag from the latest doUniqueDish call for each meal; parseUniqueDish picks
     * one by whether the answered URL contains "lunch".
     */
    private boolean uniqueLunch, uniqueDinner;
	
	/**
	 * Packs the meals and day under the keys "lunch", "dinner" and "day"; onCreateView reads those
	 * same keys, so both sides must change together.
	 */
	public static MenuEntry newInstance(Lunch lunch, Dinner dinner, String day) {
		MenuEntry entry = new MenuEntry();
        Bundle bundle = new Bundle();
        bundle.putSerializable("lunch", lunch);
        bundle.putSerializable("dinner", dinner);
        bundle.putString("day", day);
        entry.setArguments(bundle);
        return entry;
    }

    /**
     * Dinner is drawn before lunch; both branches need rl and helper, so these two must be
     * assigned first.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no parent container the fragment shows nothing, so returning null here leaves every
    	// other field unset.
    	if (container == null) {
            return null;
        }
    	helper = new Helper(getActivity());
        root = inflater.inflate(R.layout.diary_menu, container, false);
        rl = (RelativeLayout) root.findViewById(R.id.root);
        dinner = (Dinner) getArguments().getSerializable("dinner");
        // An out meal gets dinnerOut's overlay and never builds popups, so mBarD1 and mBarD2 stay
        // unset for it.
        if (!dinner.isDinner_out()){
        	setDinner(dinner);
        }else{
        	dinnerOut();
        }
        
        lunch = (Lunch) getArguments().getSerializable("lunch");
        if (!lunch.isLunch_out()){
        	setLunch(lunch);
        }else{
        	lunchOut();
        }
        // Assigned after the meals are drawn; that is enough, because day is only read by handlers
        // and requests that run after this method returns.
        day = getArguments().getString("day");

        return root;
    }
    
    /**
     * Builds the popup for a dish row; tag is "l1", "l2", "d1" or "d2", and tag.contains("1")
     * tells whether the tapped row is row 1 (sibling row 2) or row 2 (sibling row 1).
     */
    private QuickActionWidget createActions(final String tag, final boolean lunchB){
    	
    	final QuickActionWidget mBar = new QuickActionGrid( getActivity(), 2 ,false);
	    
	    int dishIcon;
	    int dishResource;
	    int changeIcon;
	    //Here we pick the icons depending on if its a lunch or not, and if its a unique dish or a double one
	    if (lunchB){
	    	// Example: getLunch_pu() "1" or "2" means a row is collapsed, so item 0 offers the
	    	// two-dishes icon and label; "" or "0" means both rows show, so it offers the
	    	// unique-dish one.
	    	if (!lunch.getLunch_pu().equals("") && !lunch.getLunch_pu().equals("0")){
	    		dishIcon = R.drawable.menu_dos_platos;
	    		dishResource = R.string.two_dishes;
	    	}else{
	    		dishIcon = R.drawable.menu_plato_unico;
	    		dishResource = R.string.unique_dish_tag;
	    	}
	    	changeIcon = R.drawable.comida_change_selector;
	    }else{
	    	if (!dinner.getDinner_pu().equals("") && !dinner.getDinner_pu().equals("0")){
	    		dishIcon = R.drawable.menu_dos_platos;
	    		dishResource = R.string.two_dishes;
	    		}else{
	    			dishIcon = R.drawable.menu_plato_unico;
	    			dishResource = R.string.unique_dish_tag;
	    		}
	    	changeIcon = R.drawable.cena_change_selector;
	    }
	    // Adding qa_unique first makes it position 0 and the change item position 1; the click
	    // listener below and parseUniqueDish's get(0) both rely on that order.
	    QuickAction qa_unique = new QuickAction(getActivity(), dishIcon, getResources().getString(dishResource));
	    QuickAction qa_dish_change = new QuickAction(getActivity(), changeIcon, getResources().getString(R.string.dish_change_tag));
	    
	    mBar.addQuickAction(qa_unique);
	    mBar.addQuickAction(qa_dish_change);

	    mBar.setOnQuickActionClickListener(new OnQuickActionClickListener(){
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				// Item 0 toggles the sibling row; its height tells its state: WRAP_CONTENT means
				// shown and 0 means collapsed, which is also how setLunch and setDinner hide rows.
				if (position == 0){
					
					//toggle the other dish of the container
					RelativeLayout container;
					if (lunchB){
						container = (RelativeLayout) rl.findViewById(R.id.lunch);
						if (tag.contains("1")){
							
							// Sibling shown: collapse it and its divider, and send false, so a
							// successful answer relabels item 0 to offer two dishes again.
							if (rl.findViewById(R.id.lunch2).getLayoutParams().height == LayoutParams.WRAP_CONTENT){
								doUniqueDish(true, "1", false);
								rl.findViewById(R.id.lunch2).getLayoutParams().height = 0;
								container.findViewById(R.id.lunch2_divider).getLayoutParams().height = 0;
							}else{
								// Sibling collapsed: send true, refill the row, restore both
								// dividers and the height; a successful answer relabels item 0 to
								// the unique-dish label.
								doUniqueDish(true, "1", true);
								// setLunch2 rewrites row 2's text, icon and listeners and replaces
								// mBarL2 with a new popup before the row becomes visible again.
								setLunch2((TextView)rl.findViewById(R.id.lunch2_dish));
								// Both dividers are set back to 1 dp because either may have been
								// zeroed by setLunch or by an earlier collapse.
								container.findViewById(R.id.lunch2_divider).getLayoutParams().height = helper.pxFromDp(1);
								container.findViewById(R.id.lunch1_divider).getLayoutParams().height = helper.pxFromDp(1);
								rl.findViewById(R.id.lunch2).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
							}
						}else{
							if (rl.findViewById(R.id.lunch1).getLayoutParams().height == LayoutParams.WRAP_CONTENT){
								doUniqueDish(true, "2", false);
								rl.findViewById(R.id.lunch1).getLayoutParams().height = 0;
								container.findViewById(R.id.lunch1_divider).getLayoutParams().height = 0;
							}else{
								doUniqueDish(true, "2", true);
								setLunch1((TextView)rl.findViewById(R.id.lunch1_dish));
								container.findViewById(R.id.lunch1_divider).getLayoutParams().height = helper.pxFromDp(1);
								container.findViewById(R.id.lunch2_divider).getLayoutParams().height = helper.pxFromDp(1);
								rl.findViewById(R.id.lunch1).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
							}
						}
					}else{
						container = (RelativeLayout) rl.findViewById(R.id.dinner);
						if (tag.contains("1")){
							
							if (rl.findViewById(R.id.dinner2).getLayoutParams().height == LayoutParams.WRAP_CONTENT){
								doUniqueDish(false, "1", false);
								rl.findViewById(R.id.dinner2).getLayoutParams().height = 0;
								container.findViewById(R.id.dinner2_divider).getLayoutParams().height = 0;
							}else{
								doUniqueDish(false, "1", true);
								setDinner2((TextView)rl.findViewById(R.id.dinner2_dish));
								container.findViewById(R.id.dinner1_divider).getLayoutParams().height = helper.pxFromDp(1);
								container.findViewById(R.id.dinner2_divider).getLayoutParams().height = helper.pxFromDp(1);
								rl.findViewById(R.id.dinner2).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
							}
						}else{
							if (rl.findViewById(R.id.dinner1).getLayoutParams().height == LayoutParams.WRAP_CONTENT){
								doUniqueDish(false, "2", false);
								rl.findViewById(R.id.dinner1).getLayoutParams().height = 0;
								container.findViewById(R.id.dinner1_divider).getLayoutParams().height = 0;
							}else{
								doUniqueDish(false, "2", true);
								setDinner1((TextView)rl.findViewById(R.id.dinner1_dish));
								container.findViewById(R.id.dinner1_divider).getLayoutParams().height = helper.pxFromDp(1);
								container.findViewById(R.id.dinner2_divider).getLayoutParams().height = helper.pxFromDp(1);
								rl.findViewById(R.id.dinner1).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
							}
						}
					}
					// Runs once after any of the four branches changed heights, on the whole root
					// rather than only the meal container.
					LayoutWrapContentUpdater.wrapContentAgain(rl, true);
				}else if (position == 1){
					// Item 1 passes the popup's tag straight to dishChange, whose branches match
					// "l1", "l2", "d1" and "d2".
					dishChange(tag);
				}
			}   
	    });
    	return mBar;
    }
    
    /**
     * The lunch is out, so the first dish name is shown and the dishes are covered by the out image.
     */
    private void lunchOut(){
    	//the dishes
    	((TextView)rl.findViewById(R.id.lunch1_dish)).setText(lunch.getLunch1_name());
    	// INVISIBLE keeps each row's space in the layout, so the overlay added below sits over the
    	// area the rows still occupy, which GONE would not keep.
    	rl.findViewById(R.id.lunch1).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.lunch1_divider).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.lunch2).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.lunch2_divider).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.lunch3).setVisibility(ImageView.INVISIBLE);
    	//the layer
    	ImageView img = new ImageView(getActivity());
    	img.setImageResource(R.drawable.out_img);
    	img.setScaleType(ScaleType.CENTER_INSIDE);
    	// The overlay fills the width to the right of the tag column and is centered; the RIGHT_OF
    	// rule names a sibling, so the overlay must go into the lunch container that holds
    	// lunch_tag_container.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.RIGHT_OF, R.id.lunch_tag_container);
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    	img.setLayoutParams(params);
    	((RelativeLayout)rl.findViewById(R.id.lunch)).addView(img);
    }
    
    /**
     * The dinner is out, so the first dish name is shown and the dishes are covered by the out image.
     */
    private void dinnerOut(){
    	//the dishes
    	((TextView)rl.findViewById(R.id.dinner1_dish)).setText(dinner.getDinner1_name());
    	// Same treatment as lunchOut, applied to the dinner container and its tag column.
    	rl.findViewById(R.id.dinner1).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.dinner1_divider).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.dinner2).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.dinner2_divider).setVisibility(ImageView.INVISIBLE);
    	rl.findViewById(R.id.dinner3).setVisibility(ImageView.INVISIBLE);
    	//the layer
    	ImageView img = new ImageView(getActivity());
    	img.setImageResource(R.drawable.out_img);
    	img.setScaleType(ScaleType.CENTER_INSIDE);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.RIGHT_OF, R.id.dinner_tag_container);
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    	img.setLayoutParams(params);
    	((RelativeLayout)rl.findViewById(R.id.dinner)).addView(img);
    }
    
    /**
     * Here sets the lunch stuff, color for the unique dish, collapse the dish rows depending
     * of if its unique dish or a double one, seting the names on the first case.
     * @param lunch the lunch to show
     */
    private void setLunch(final Lunch lunch){
    	// Theme, TypedValue and display metrics are only used at the end to pick the text
    	// appearance of the three names.
    	Resources.Theme theme = getActivity().getTheme();
    	TypedValue styleID = new TypedValue();
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	TextView lunch1_name = (TextView)rl.findViewById(R.id.lunch1_dish);
    	// getLunch_pu() "2" collapses row 1 and "1" collapses row 2; any other value, such as ""
    	// or "0", fills both rows.
    	if (!lunch.getLunch_pu().equals("2")){
	    	setLunch1(lunch1_name);
	    }else{
	    	//"removes" dish
	    	RelativeLayout lunchContainer = (RelativeLayout)rl.findViewById(R.id.lunch);
	    	// The row is hidden by a zero height, not by visibility, so createActions' toggle sees
	    	// it as collapsed and can restore it.
	    	rl.findViewById(R.id.lunch1).getLayoutParams().height = 0;
	    	LayoutWrapContentUpdater.wrapContentAgain(lunchContainer, true);
	    	//color tag
	    	TextView lunch_tag = (TextView)rl.findViewById(R.id.lunch_tag_container);
	    	// The tag takes one of two fixed colors depending on whether row 1 has an id ("" and
	    	// "-1" count as none); the row-1 divider is zeroed either way.
	    	if (lunch.getLunch1_id().equals("") || lunch.getLunch1_id().equals("-1")){
	    		lunch_tag.setBackgroundColor(Color.parseColor("#707173"));
	    		lunchContainer.findViewById(R.id.lunch1_divider).getLayoutParams().height = 0;
	    	}else{
	    		lunch_tag.setBackgroundColor(Color.parseColor("#f8b820"));
	    		lunchContainer.findViewById(R.id.lunch1_divider).getLayoutParams().height = 0;
	    	}
	    }
	    TextView lunch2_name = (TextView)rl.findViewById(R.id.lunch2_dish);
	    if (!lunch.getLunch_pu().equals("1")){
	    	setLunch2(lunch2_name);
	    }else{
	    	//"removes" dish
	    	RelativeLayout lunchContainer = (RelativeLayout)rl.findViewById(R.id.lunch);
	    	// Row 2 and its divider are both zeroed before the container is asked to wrap its
	    	// content again.
	    	rl.findViewById(R.id.lunch2).getLayoutParams().height = 0;
	    	lunchContainer.findViewById(R.id.lunch2_divider).getLayoutParams().height = 0;
	    	LayoutWrapContentUpdater.wrapContentAgain(lunchContainer, true);
	    	
	    	if (!(lunch.getLunch1_id().equals("") || lunch.getLunch1_id().equals("-1"))){
	    		lunchContainer.findViewById(R.id.lunch2_divider).getLayoutParams().height = 0;
	    	}else{
	    		lunchContainer.findViewById(R.id.lunch2_divider).getLayoutParams().height = 0;
	    	}
	    }
	    TextView lunch3_name = (TextView)rl.findViewById(R.id.lunch3_dish);
	    // Row 3 is never collapsed; its text is set even when empty, which clears it.
	    lunch3_name.setText(lunch.getLunch3_name());
	    
	    //change image
	    if (!lunch.getLunch3_name().equals("")){
	    	ImageView lunch3_cat = (ImageView)rl.findViewById(R.id.lunch3_img);
		    int icon = helper.getCategoryIcon(lunch.getLunch3_cat2(), lunch.getLunch3_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(lunch.getLunch3_cat());
		    }
		    lunch3_cat.setImageResource(icon);
	    }
	    
	    // Row 3 has no sibling to toggle, so its change icon calls dishChange directly instead of
	    // opening a popup.
	    ImageView lunch3_change = (ImageView)rl.findViewById(R.id.lunch3_change);
	    lunch3_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dishChange("l3");
			}
		});
	    // An empty id hides the change icon and leaves the row unhighlighted; any other id
	    // highlights it, and every id except "0" also opens the detail view on tap.
	    if (lunch.getLunch3_id().equals("")){
	    	lunch3_change.setVisibility(ImageView.INVISIBLE);
	    }else{
	    	RelativeLayout lunch3 = (RelativeLayout) rl.findViewById(R.id.lunch3);
	    	lunch3.setBackgroundColor(Color.parseColor("#ffe9b2"));
	    	if (!lunch.getLunch3_id().equals("0")){
	    		lunch3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!lunch.getLunch3_id().equals("")){
							seeDetail(lunch.getLunch3_id());
						}
					}
				});
	    	}
	    }
	    
	    // At extra-high density or above the theme's medium text appearance is used, otherwise the
	    // small one; if the medium one cannot be resolved it also falls back to small, and if
	    // neither resolves the names keep their layout style.
	    if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)){
	    	lunch1_name.setTextAppearance(getActivity(), styleID.data);
	    	lunch2_name.setTextAppearance(getActivity(), styleID.data);
	    	lunch3_name.setTextAppearance(getActivity(), styleID.data);
	    }else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)){
	    	lunch1_name.setTextAppearance(getActivity(), styleID.data);
	    	lunch2_name.setTextAppearance(getActivity(), styleID.data);
	    	lunch3_name.setTextAppearance(getActivity(), styleID.data);
	    }

    }
    
    /**
     * Sets de lunch1 textview, and in case be the unique dish, sets the corresponding color.
     * @param lunch1_name the name textview of the first dish
     */
    private void setLunch1(TextView lunch1_name){
    	// The text is set before the empty-name check, so an empty name still clears what the row
    	// showed before.
    	lunch1_name.setText(lunch.getLunch1_name());
    	
    	//change image
    	if (!lunch.getLunch1_name().equals("")){
	    	ImageView lunch1_cat = (ImageView)rl.findViewById(R.id.lunch1_img);
		    int icon = helper.getCategoryIcon(lunch.getLunch1_cat2(), lunch.getLunch1_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(lunch.getLunch1_cat());
		    }
		    lunch1_cat.setImageResource(icon);
    	}
	    
	    ImageView lunch1_change = (ImageView)rl.findViewById(R.id.lunch1_change);
	    // A new popup is stored on each call; the click listener reads mBarL1 when tapped, so it
	    // always shows the latest popup and its relabeled first item.
	    mBarL1 = createActions("l1", true);
	    lunch1_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBarL1.show(v, true);
			}
		});
	    TextView lunch_tag = (TextView)rl.findViewById(R.id.lunch_tag_container);
	    // An id of "" or "-1" hides the change icon and leaves the row and tag colors as they
	    // were; any other id highlights the row, recolors the tag, and except for "0" opens the
	    // detail view on tap.
	    if (lunch.getLunch1_id().equals("") || lunch.getLunch1_id().equals("-1")){
	    	lunch1_change.setVisibility(ImageView.INVISIBLE);
	    }else{
	    	RelativeLayout lunch1 = (RelativeLayout) rl.findViewById(R.id.lunch1);
	    	lunch1.setBackgroundColor(Color.parseColor("#ffe9b2"));
	    	if (!lunch.getLunch1_id().equals("0")){
	    		lunch1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The id is checked again when tapped, so the detail view only opens for a
						// non-empty id.
						if (!lunch.getLunch1_id().equals("")){
							seeDetail(lunch.getLunch1_id());
						}
					}
				});
	    	}
	    	lunch_tag.setBackgroundColor(Color.parseColor("#f8b820"));
	    }
    }
    
    /**
     * Sets the lunch2 textview, and if its the unique dish sets the corresponding color.
     * @param lunch2_name the name textview of the second dish
     */
    private void setLunch2(TextView lunch2_name){
    	lunch2_name.setText(lunch.getLunch2_name());
    	
    	//change image
    	if (!lunch.getLunch2_name().equals("")){
    		ImageView lunch2_cat = (ImageView)rl.findViewById(R.id.lunch2_img);
		    int icon = helper.getCategoryIcon(lunch.getLunch2_cat2(), lunch.getLunch2_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(lunch.getLunch2_cat());
		    }
		    lunch2_cat.setImageResource(icon);
	    }
	    
	    ImageView lunch2_change = (ImageView)rl.findViewById(R.id.lunch2_change);
	    mBarL2 = createActions("l2", true);
	    lunch2_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBarL2.show(v, true);
			}
		});
	    // Only an empty id hides the change icon here, and this row never recolors the tag.
	    if (lunch.getLunch2_id().equals("")){
	    	lunch2_change.setVisibility(ImageView.INVISIBLE);
	    }else{
	    	RelativeLayout lunch2 = (RelativeLayout) rl.findViewById(R.id.lunch2);
	    	lunch2.setBackgroundColor(Color.parseColor("#ffe9b2"));
	    	if (!lunch.getLunch2_id().equals("0")){
	    		lunch2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!lunch.getLunch2_id().equals("")){
							seeDetail(lunch.getLunch2_id());
						}
					}
				});
	    	}
	    }
    }
    
    /**
     * Follows setLunch, except that a collapsed row's divider gets a fixed background color before
     * its height is zeroed, and the tag is never recolored.
     */
    private void setDinner(final Dinner dinner){
    	Resources.Theme theme = getActivity().getTheme();
    	TypedValue styleID = new TypedValue();
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	TextView dinner1_name = (TextView)rl.findViewById(R.id.dinner1_dish);
    	// getDinner_pu() "2" collapses row 1 and "1" collapses row 2, the same mapping as for
    	// lunch.
    	if (!dinner.getDinner_pu().equals("2")){
	    	setDinner1(dinner1_name);
	    }else{
	    	//"removes" dish
	    	RelativeLayout dinnerContainer = (RelativeLayout)rl.findViewById(R.id.dinner);
	    	rl.findViewById(R.id.dinner1).getLayoutParams().height = 0;
	    	LayoutWrapContentUpdater.wrapContentAgain(dinnerContainer, true);
	    	
	    	dinnerContainer.findViewById(R.id.dinner1_divider).setBackgroundColor(Color.parseColor("#7c7b79"));
	    	
	    	
	    	//Hide the bottom divider
	    	dinnerContainer.findViewById(R.id.dinner1_divider).getLayoutParams().height = 0;
	    }
	    TextView dinner2_name = (TextView)rl.findViewById(R.id.dinner2_dish);
	    if (!dinner.getDinner_pu().equals("1")){
	    	setDinner2(dinner2_name);
	    }else{
	    	//"removes" dish
	    	RelativeLayout dinnerContainer = (RelativeLayout)rl.findViewById(R.id.dinner);
	    	rl.findViewById(R.id.dinner2).getLayoutParams().height = 0;
	    	dinnerContainer.findViewById(R.id.dinner2_divider).setBackgroundColor(Color.parseColor("#7c7b79"));
	    	
	    	dinnerContainer.findViewById(R.id.dinner2_divider).getLayoutParams().height = 0;
	    	LayoutWrapContentUpdater.wrapContentAgain(dinnerContainer, true);
	    }
	    TextView dinner3_name = (TextView)rl.findViewById(R.id.dinner3_dish);
	    dinner3_name.setText(dinner.getDinner3_name());
	    
	    //change image
	    if (!dinner.getDinner3_name().equals("")){
		    ImageView dinner3_cat = (ImageView)rl.findViewById(R.id.dinner3_img);
		    int icon = helper.getCategoryIcon(dinner.getDinner3_cat2(), dinner.getDinner3_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(dinner.getDinner3_cat());
		    }
		    dinner3_cat.setImageResource(icon);
	    }
	    
	    ImageView dinner3_change = (ImageView)rl.findViewById(R.id.dinner3_change);
	    dinner3_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dishChange("d3");
			}
		});
	    // Row 3 of dinner gets no highlight; the change icon hides on an empty id, while the
	    // detail listener is attached for every id except "0" and itself ignores an empty one.
	    if (dinner.getDinner3_id().equals("")){
	    	dinner3_change.setVisibility(ImageView.INVISIBLE);
	    }
	    RelativeLayout dinner3 = (RelativeLayout) rl.findViewById(R.id.dinner3);
	    if (!dinner.getDinner3_id().equals("0")){
	    	dinner3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!dinner.getDinner3_id().equals("")){
						seeDetail(dinner.getDinner3_id());
					}
				}
			});
	    }
	    
	    
	    // Same density and text-appearance choice as at the end of setLunch.
	    if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)){
	    	dinner1_name.setTextAppearance(getActivity(), styleID.data);
	    	dinner2_name.setTextAppearance(getActivity(), styleID.data);
	    	dinner3_name.setTextAppearance(getActivity(), styleID.data);
	    }else if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)){
	    	dinner1_name.setTextAppearance(getActivity(), styleID.data);
	    	dinner2_name.setTextAppearance(getActivity(), styleID.data);
	    	dinner3_name.setTextAppearance(getActivity(), styleID.data);
	    }
    }
    
    private void setDinner1(TextView dinner1_name){
    	// Like setLunch1, but the row is never highlighted and the tag is never recolored.
    	dinner1_name.setText(dinner.getDinner1_name());
    	
    	//change image
    	if (!dinner.getDinner1_name().equals("")){
	    	ImageView dinner1_cat = (ImageView)rl.findViewById(R.id.dinner1_img);
		    int icon = helper.getCategoryIcon(dinner.getDinner1_cat2(), dinner.getDinner1_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(dinner.getDinner1_cat());
		    }
		    dinner1_cat.setImageResource(icon);
    	}
	    
	    ImageView dinner1_change = (ImageView)rl.findViewById(R.id.dinner1_change);
	    mBarD1 = createActions("d1", false);
	    dinner1_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBarD1.show(v, true);
			}
		});
	    if (dinner.getDinner1_id().equals("") || dinner.getDinner1_id().equals("-1")){
	    	dinner1_change.setVisibility(ImageView.INVISIBLE);
	    }
	    RelativeLayout dinner1 = (RelativeLayout) rl.findViewById(R.id.dinner1);
	    // The detail listener is skipped for "0" and "-1"; an empty id still gets a listener,
	    // whose inner check then does nothing.
	    if (!dinner.getDinner1_id().equals("0") && !dinner.getDinner1_id().equals("-1")){
	    	dinner1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!dinner.getDinner1_id().equals("")){
						seeDetail(dinner.getDinner1_id());
					}
				}
			});
	    }
    }
    
    private void setDinner2(TextView dinner2_name){
    	dinner2_name.setText(dinner.getDinner2_name());
    	
    	//change image
    	if (!dinner.getDinner2_name().equals("")){
	    	ImageView dinner2_cat = (ImageView)rl.findViewById(R.id.dinner2_img);
		    int icon = helper.getCategoryIcon(dinner.getDinner2_cat2(), dinner.getDinner2_cat3());
		    if (icon == 0){
		    	icon = getCategorySelfIcon(dinner.getDinner2_cat());
		    }
		    dinner2_cat.setImageResource(icon);
    	}
	    
	    ImageView dinner2_change = (ImageView)rl.findViewById(R.id.dinner2_change);
	    mBarD2 = createActions("d2", false);
	    dinner2_change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBarD2.show(v, true);
			}
		});
	    // Only an empty id hides the change icon; the detail listener follows the same "0" and
	    // empty-id rules as dinner row 3.
	    if (dinner.getDinner2_id().equals("")){
	    	dinner2_change.setVisibility(ImageView.INVISIBLE);
	    }
	    RelativeLayout dinner2 = (RelativeLayout) rl.findViewById(R.id.dinner2);
	    if (!dinner.getDinner2_id().equals("0")){
	    	dinner2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!dinner.getDinner2_id().equals("")){
						seeDetail(dinner.getDinner2_id());
					}
				}
			});
	    }
    }
    
  //to launch the detail activity
    private void seeDetail(final String id){
    	//param for the json
    	String url = getString(R.string.base_url) + "t3=d,9" +
    			"&id=" + id +
    			"&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + 
    			"&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
    	
    	//call detail activity
		Intent i = new Intent(getActivity(), DishDetail.class);
		// The URL holds the dish id plus language and app parameters from helper; DishDetail gets
		// it together with the raw id and a menu flag set to true.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("url", url);
		i.putExtra("id", id);
		i.putExtra("menu", true);
		startActivity(i);
    }
    
    private void dishChange(final String index){
    	// Without a connection nothing starts and a short toast shows the no_function text
    	// instead.
    	if (helper.checkConex()){
    		//call dish change activity
    		Intent i = new Intent(getActivity(), DishChange.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Each index copies that dish's name, image URL, four category values, meal type and
    		// row number; an index matching no branch still starts DishChange, with only the
    		// selected menu and day.
    		if (index.equals("l1")){
    			i.putExtra("dish_name", lunch.getLunch1_name());
    			i.putExtra("urlimg", lunch.getLunch1_urlimg());
    			i.putExtra("cat", lunch.getLunch1_cat());
    			i.putExtra("cat2", lunch.getLunch1_cat2());
    			i.putExtra("cat3", lunch.getLunch1_cat3());
    			i.putExtra("cat4", lunch.getLunch1_cat4());
    			i.putExtra("typus", "lunch");
    			i.putExtra("index", "1");
    		}else if (index.equals("l2")){
    			i.putExtra("dish_name", lunch.getLunch2_name());
    			i.putExtra("urlimg", lunch.getLunch2_urlimg());
    			i.putExtra("cat", lunch.getLunch2_cat());
    			i.putExtra("cat2", lunch.getLunch2_cat2());
    			i.putExtra("cat3", lunch.getLunch2_cat3());
    			i.putExtra("cat4", lunch.getLunch2_cat4());
    			i.putExtra("typus", "lunch");
    			i.putExtra("index", "2");
    		}else if (index.equals("l3")){
    			i.putExtra("dish_name", lunch.getLunch3_name());
    			i.putExtra("urlimg", lunch.getLunch3_urlimg());
    			i.putExtra("cat", lunch.getLunch3_cat());
    			i.putExtra("cat2", lunch.getLunch3_cat2());
    			i.putExtra("cat3", lunch.getLunch3_cat3());
    			i.putExtra("cat4", lunch.getLunch3_cat4());
    			i.putExtra("typus", "lunch");
    			i.putExtra("index", "3");
    		}else if (index.equals("d1")){
    			i.putExtra("dish_name", dinner.getDinner1_name());
    			i.putExtra("urlimg", dinner.getDinner1_urlimg());
    			i.putExtra("cat", dinner.getDinner1_cat());
    			i.putExtra("cat2", dinner.getDinner1_cat2());
    			i.putExtra("cat3", dinner.getDinner1_cat3());
    			i.putExtra("cat4", dinner.getDinner1_cat4());
    			i.putExtra("typus", "dinner");
    			i.putExtra("index", "1");
    		}else if (index.equals("d2")){
    			i.putExtra("dish_name", dinner.getDinner2_name());
    			i.putExtra("urlimg", dinner.getDinner2_urlimg());
    			i.putExtra("cat", dinner.getDinner2_cat());
    			i.putExtra("cat2", dinner.getDinner2_cat2());
    			i.putExtra("cat3", dinner.getDinner2_cat3());
    			i.putExtra("cat4", dinner.getDinner2_cat4());
    			i.putExtra("typus", "dinner");
    			i.putExtra("index", "2");
    		}else if (index.equals("d3")){
    			i.putExtra("dish_name", dinner.getDinner3_name());
    			i.putExtra("urlimg", dinner.getDinner3_urlimg());
    			i.putExtra("cat", dinner.getDinner3_cat());
    			i.putExtra("cat2", dinner.getDinner3_cat2());
    			i.putExtra("cat3", dinner.getDinner3_cat3());
    			i.putExtra("cat4", dinner.getDinner3_cat4());
    			i.putExtra("typus", "dinner");
    			i.putExtra("index", "3");
    		}
    		
    		// The cast requires the host activity to be a PagerMenu; any other host throws
    		// ClassCastException here.
    		i.putExtra("selected_menu", ((PagerMenu)getActivity()).getSelectedMenu());
			i.putExtra("day", day);
    		startActivity(i);
    	}else{
    		Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Getting the id (if exists) of the category image selector.
     *
     * @param cat   identifier of the category
     */
     private int getCategorySelfIcon(final String cat){
         // Looks up a drawable named "category_" followed by cat in the app's package;
         // getIdentifier returns 0 when no such drawable exists.
         return getResources().getIdentifier("category_" + cat, "drawable",
                 getActivity().getPackageName());
     }
     
     /**
      * Sets a lunch or dinner, to unique dish
      * @param lunch true for lunch
      */
     private void doUniqueDish(boolean lunch, String pos, boolean uniqueDish){
    	//param for the json
    	String url = getString(R.string.base_url) + "t3=m,11";
  		// Language, app command and key parameters come from helper, as in seeDetail.
  		url += "&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + 
  				"&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
  		if (lunch){
  			url += "&type=lunch" + "&date=" + day; 
		}else{
			url += "&type=dinner" + "&date=" + day;
		}
  		// parseUniqueDish reads exactly one character after "pos=", so pos must stay a single
  		// character such as "1" or "2".
  		url += "&pos=" + pos;
  		
  		// The callback reads the meal's field when the response arrives, not the value at request
  		// time. A second toggle of the same meal sent before the first answer comes back overwrites it.
  		if (lunch){
  			this.uniqueLunch = uniqueDish;
  		}else{
  			this.uniqueDinner = uniqueDish;
  		}
  		
		AQuery aq = new AQuery(getActivity());
		AjaxCallback<JSONObject> cb= new AjaxCallback<JSONObject>();
		// AQuery calls back by method name, so parseUniqueDish must stay public and keep the
		// (String, JSONObject, AjaxStatus) signature.
		cb.handler(this, "parseUniqueDish").url(url).type(JSONObject.class);
		// setSSF is called on the class, not on this callback, so it applies to AjaxCallback
		// requests in general.
		AjaxCallback.setSSF(helper.getSSL());
		// The request is authenticated with helper's auth handle and sent without blocking; the
		// rows were already toggled before this call.
		aq.auth(helper.getAuthHandle()).ajax(cb);
     }
     
     public void parseUniqueDish(String url, JSONObject json, AjaxStatus status){
    	 // A null json, one without data, a false data.value, or any other answer leaves the action
    	 // labels as they were. The rows were already toggled before the request.
    	 if (json != null && json.optJSONObject("data") != null){
 			if (json.optJSONObject("data").optBoolean("value")){
 				// Example: a URL ending in "&pos=2" gives "2", the single character after the
 				// first "pos=" in the URL.
 				String pos = url.substring(url.indexOf("pos=") + 4, url.indexOf("pos=") + 5);
 				
 				int uniqueIcon1;
 	    	    int uniqueTag1;
 	    	    int uniqueIcon2;
 	    		int uniqueTag2;
 	    		
 				// The type parameter in the URL picks the meal flag; true gives both rows the
 				// unique-dish icon and label, false gives both the two-dishes ones.
 				if (url.contains("lunch") ? uniqueLunch : uniqueDinner){
		    		uniqueIcon1 = R.drawable.menu_plato_unico;
	    	    	uniqueTag1 = R.string.unique_dish_tag;
	    	    	uniqueIcon2 = R.drawable.menu_plato_unico;
	    	    	uniqueTag2 = R.string.unique_dish_tag;
		    	}else{
		    		uniqueIcon1 = R.drawable.menu_dos_platos;
	    	    	uniqueTag1 = R.string.two_dishes;
	    	    	uniqueIcon2 = R.drawable.menu_dos_platos;
	    	    	uniqueTag2 = R.string.two_dishes;
		    	}
				
				// All four chosen values are one icon and one label, so both branches give the
				// meal's two popups the same first item and differ only in which is written first.
				if (url.contains("lunch")){
					if (pos.equals("1")){
						// The existing QuickAction objects in mBarL1 and mBarL2 are changed in
						// place, so both popups must already exist when the answer arrives.
						mBarL1.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon1);
	    				mBarL1.getmQuickActions().get(0).mTitle = getString(uniqueTag1);
	    				
	    				mBarL2.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon2);
	    				mBarL2.getmQuickActions().get(0).mTitle = getString(uniqueTag2);
					}else{
						mBarL2.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon1);
	    				mBarL2.getmQuickActions().get(0).mTitle = getString(uniqueTag1);
	    				
	    				mBarL1.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon2);
	    				mBarL1.getmQuickActions().get(0).mTitle = getString(uniqueTag2);
					}
				}else{
					if (pos.equals("1")){
						mBarD1.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon1);
	    				mBarD1.getmQuickActions().get(0).mTitle = getString(uniqueTag1);
	    				
	    				mBarD2.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon2);
	    				mBarD2.getmQuickActions().get(0).mTitle = getString(uniqueTag2);
					}else{
						mBarD2.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon1);
	    				mBarD2.getmQuickActions().get(0).mTitle = getString(uniqueTag1);
	    				
	    				mBarD1.getmQuickActions().get(0).mDrawable = getResources().getDrawable(uniqueIcon2);
	    				mBarD1.getmQuickActions().get(0).mTitle = getString(uniqueTag2);
					}
				}
				
 			}
 		}
     }
}
