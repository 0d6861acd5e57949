/*
 * A fragment that shows one dish's assignment settings and lets the user edit them: its name, the
 * favorite and precooked toggles, category and family, season, frequency, weeks, validity,
 * difficulty and photo. newInstance packs every value into the argument Bundle, and onCreateView
 * reads them back, fills the spinners and then calls setDish to bind views and listeners. When
 * user_id is "0" a read-only layout is used, with a TextView for the name and an icon for the
 * category; otherwise the layout has an EditText and spinners. Edits reach the host through
 * ActivityCommunicator.passDataToActivity and through direct calls on DishDetailEdit, so the host
 * has to be both. The host reads the current choices back through the public getters and pushes a
 * chosen photo in through recieveImage and setProgress.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.SpinnerIconCategoryAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.svenkapudija.imagechooser.AlertDialogImageChooser;
import com.svenkapudija.imagechooser.ImageChooser;
import com.svenkapudija.imagechooser.StorageOption;

import java.io.File;
import java.util.Vector;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;

public class AsignationEdit extends SherlockFragment {
	
	/**
	 * Opened when the dish image is tapped in the editable layout. Its dismiss callback goes to
	 * the hosting DishDetailEdit.
	 */
	private ImageChooser chooser;
	
	private TextView dish_name_system;
	private EditText dish_name;
	/**
	 * precooked is bound to the view with id R.id.active, not one named after it.
	 */
	private ImageView dish_img, favorite,precooked;
	private Spinner category_spinner, family_spinner, season, frequency, 
		onlyweeks, validfor, dish_difficulty;
	private TextView family_tag;
	private String[] categories, category_icons;
	/**
	 * When user_id is "0" the read-only mode is chosen. A null id marks a dish with no id yet, so
	 * the toggles change local values instead of calling the host's network actions. family_value
	 * is written only by the family spinner's listener.
	 */
	private String user_id, id, family_value, precooked_value, fav_value;
	private AQuery aq;
	private Bitmap photo;
	private Helper helper;
	private SpinnerIconCategoryAdapter category_adapter;
	private AsignationAdapter familyAdapter;
	private ScrollView rl;
	/**
	 * True only while the selected category has a family list; getFamily returns "" when it is
	 * false.
	 */
	private boolean family = false;
	/**
	 * When true, the image loads without the cached bitmap as a placeholder.
	 */
	private Boolean update_img = false;
	
	private Context context;
	private ActivityCommunicator activityCommunicator;

	/**
	 * Every value is stored as a string under the key onCreateView reads back. Several checks
	 * treat the literal string "null" as absent. user_id must not be null, because equals is
	 * called on it.
	 */
	public static AsignationEdit newInstance(String active, String favorite, String name,String img_url,String cat2, String cat3, String cat4,String season,String frequency,String validfor,String onlyweek, String dish_difficulty, boolean update_img, String id,String user_id, String precooked) {
		AsignationEdit f = new AsignationEdit();
		Bundle args = new Bundle();
		args.putString("season", season);
		args.putString("frequency", frequency);
		args.putString("validfor", validfor);
		args.putString("onlyweek", onlyweek);
		args.putString("dish_difficulty", dish_difficulty);	
		args.putString("active", active);
		args.putString("precooked", precooked);
		args.putString("favorite", favorite);
		args.putString("name", name);
		args.putString("img_url", img_url);
		args.putString("cat2", cat2);
		args.putString("cat3", cat3);	
		args.putString("cat4", cat4);
		args.putBoolean("update_img", update_img);
		args.putString("id", id);
		args.putString("user_id", user_id);
		f.setArguments(args);
		return f;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
	  
	    // A ClassCastException is thrown here if the host activity does not implement
	    // ActivityCommunicator.
	    activityCommunicator = (ActivityCommunicator)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment builds no view, so rl and the other view fields stay
		// unset.
		if (container==null){
			return null;
		}else{

			helper = new Helper(getActivity());
			user_id = this.getArguments().getString("user_id");
			
			// The "0" layout holds a TextView for dish_name and an ImageView for category. The
			// other layout holds an EditText and Spinners under the same ids, so later casts
			// depend on this choice.
			if (user_id.equals("0"))
				rl = (ScrollView) inflater.inflate(R.layout.asignation_edit_system, container, false);			
			else
				rl = (ScrollView) inflater.inflate(R.layout.asignation_edit, container, false);			
			
			chooser = new AlertDialogImageChooser(this.getActivity(), 1);
			// The host must be a DishDetailEdit, or this cast throws.
			chooser.setOnDismissListener((DishDetailEdit) getActivity());

			// categories and category_icons are parallel arrays: spinner position i shows
			// categories[i] and maps to the numeric id in category_icons[i].
			categories = this.getResources().getStringArray(R.array.categories);
			category_icons = this.getResources().getStringArray(R.array.category_icons);
			
			FrameLayout img_layout = (FrameLayout) rl.findViewById(R.id.img_layout);
			int height;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Smaller image area on low density screens
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
				// Low-density screens get 10% of the screen height, others 35%. For 800 px that is
				// 80 or 280 pixels.
				height = (int) (metrics.heightPixels*0.10);
			}else{
				height = (int) (metrics.heightPixels*0.35);
			}
			// The height in pixels is written straight into the existing layout params and takes
			// effect when the view is laid out.
			img_layout.getLayoutParams().height = height;
			
			update_img = this.getArguments().getBoolean("update_img");
			String season = this.getArguments().getString("season");
			String frequency = this.getArguments().getString("frequency");
			String validfor = this.getArguments().getString("validfor");
			String onlyweek = this.getArguments().getString("onlyweek");
			String dish_difficulty = this.getArguments().getString("dish_difficulty");
			// Difficulty arrives as label text and is turned into a 1-based index first; the other
			// four are passed on as strings.
			fillSpinners(season, frequency, validfor, onlyweek, searchDifficultyIndex(dish_difficulty));

			
			aq = new AQuery(getActivity());
			fav_value = getArguments().getString("favorite");
			precooked_value = this.getArguments().getString("precooked");
			id = this.getArguments().getString("id");
			String name = this.getArguments().getString("name");
			String img_url = this.getArguments().getString("img_url");
			
			String cat2 = this.getArguments().getString("cat2");
			String cat3 = this.getArguments().getString("cat3");
			String cat4 = this.getArguments().getString("cat4");
			
			
			// setDish reads fav_value, precooked_value, id and aq, so those fields have to be
			// assigned before this call.
			setDish(name,img_url,cat2,cat3,cat4);
		}
		return rl;
	}

	/**
	 * Searches category_icons linearly for the id written as a string. For example, an id whose
	 * string sits at index 4 returns 4. When nothing matches it returns 0, the first category.
	 */
	private int indexCategory(int id){
		int index=0;
		for (int i=0; i<category_icons.length; i++){
			if (category_icons[i].equals(Integer.toString(id))){
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void setDish(String name, String img_url, String cat2, String cat3, final String cat4){
		if (user_id.equals("0")){
			dish_name_system = (TextView) rl.findViewById(R.id.dish_name);
			dish_name_system.setText(name);
		}else{
			dish_name = (EditText) rl.findViewById(R.id.dish_name);
			dish_name.setText(name);
			dish_name.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each keystroke sends the whole current text to the host under
					// "desc"/"dish_name".
					activityCommunicator.passDataToActivity("desc", "dish_name", s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
				        int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		
		favorite = (ImageView) rl.findViewById(R.id.favorite);
		setFavorite(fav_value);
		favorite.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// A dish that already has an id is toggled through the host's doFavorite, which
				// this code calls only with a connection; otherwise a toast is shown. A dish with
				// no id is toggled locally.
				if(id!=null){
					if (helper.checkConex()){
						DishDetailEdit activity = (DishDetailEdit) getActivity();
						activity.doFavorite(fav_value);
					}else{
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
	     			}
				}else{
					DishDetailEdit activity = (DishDetailEdit) getActivity();
					// Both switchValues calls receive the old fav_value, so the host field and the
					// local field get the same result. Swapping these two lines would feed the
					// already switched value into the second call.
					activity.favorite = activity.switchValues(fav_value);
					fav_value = activity.switchValues(fav_value);
					activity.updateValues("favorite",fav_value);
				}

			}
		});
		
		precooked = (ImageView) rl.findViewById(R.id.active);
		setPrecooked(precooked_value);
		precooked.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(id!=null){				
					if (helper.checkConex()){
						DishDetailEdit activity = (DishDetailEdit) getActivity();
						activity.doPrecooked(precooked_value);
					}else{
						Toast.makeText(getActivity(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
	     			}
				}else{
					DishDetailEdit activity = (DishDetailEdit) getActivity();
					// Same order as for favorite: the host field is computed before
					// precooked_value is overwritten.
					activity.precooked = activity.switchValues(precooked_value);
					precooked_value = activity.switchValues(precooked_value);
					activity.updateValues("precooked",precooked_value);
				}

			}
		});

		
		
		
		if (user_id.equals("0")){
			// In read-only mode the category is shown only as an icon that Helper derives from
			// cat2 and cat3.
			int cat_icon = helper.getCategoryIcon(cat2,cat3);
			setCategory(cat_icon);
		}else{
			family_spinner = (Spinner) rl.findViewById(R.id.family);
			family_tag = (TextView) rl.findViewById(R.id.family_tag);
			category_spinner = (Spinner) rl.findViewById(R.id.category);
			category_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long rowId) {
					// Looks up the drawable "category_<id>" by name. getIdentifier yields 0 when
					// no such drawable exists, and that number is what is sent to the host as the
					// category.
					int resourceId = getActivity().getResources().getIdentifier("category_" + category_icons[position], "drawable", getActivity().getPackageName());
					
					// These spinner positions are the categories that get a family spinner.
					// addFamilySpinner builds an adapter only for the ids 28, 23, 31, 38, 45 and
					// 19.
					if (position==4 || position==6 || position==7 || position==8 || position==15 || position==16){
						family_tag.setTextColor(Color.BLACK);
						addFamilySpinner(category_icons[position], cat4);	
						family = true;
					}else{
						family = false;
						family_tag.setTextColor(Color.GRAY);						
						family_spinner.setEnabled(false);		
						
						// The family spinner is cleared with an empty adapter only if a family
						// adapter was set before. family is false either way, so getFamily returns
						// "".
						if (familyAdapter!=null){
							familyAdapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, new String[0]);
							family_spinner.setAdapter(familyAdapter);
						}
					}
					activityCommunicator.passDataToActivity("desc", "category", Integer.toString(resourceId));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {									
				}
			});
			
			category_adapter = new SpinnerIconCategoryAdapter (getActivity(), R.layout.category_spinner , categories);
			category_spinner.setAdapter(category_adapter);
		 
	        // cat3 takes priority over cat2, and "null", "0" and "" all count as empty. The
	        // selection fires onItemSelected at the next layout, which calls addFamilySpinner with
	        // cat4 and restores the saved family that way. With neither value set, the spinner
	        // stays on position 0.
	        if(!cat3.equals("null") && !cat3.equals("0") && !cat3.equals("")){
	        	category_spinner.setSelection(indexCategory(Integer.parseInt(cat3)));
	        }else if(!cat2.equals("null") && !cat2.equals("0") && !cat2.equals("")){
	        	category_spinner.setSelection(indexCategory(Integer.parseInt(cat2)));
	        }
		}

		
		String thumbnail_url = img_url;
		
		// Load the image from its original URL
		final String big_img_url = thumbnail_url;
		// The same caching flags are used either way. Only a pending image update drops the cached
		// bitmap that would otherwise show while loading. AQuery.RATIO_PRESERVE keeps the aspect
		// ratio.
		if (!update_img){
			// In AQuery's image call, the two true flags enable memory and file caching, 0 asks
			// for no down-sampling, and R.drawable.dish is shown if loading fails.
			Bitmap bitmap = aq.getCachedImage(thumbnail_url);
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(thumbnail_url, true,true,0,R.drawable.dish,bitmap , AQuery.FADE_IN,AQuery.RATIO_PRESERVE);	
		}else{
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(thumbnail_url, true,true,0,R.drawable.dish,null , AQuery.FADE_IN,AQuery.RATIO_PRESERVE);
		}
		
		dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		
		dish_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (user_id.equals("0")){
					// Read-only mode only enlarges the image in a popup titled with the dish name.
					helper.popupPhoto(big_img_url, aq, dish_name_system.getText().toString());
				}else{
					// Where to save the chosen image
					float height = ((float) 2000)/((float) 3);
					chooser.saveImageTo(StorageOption.SD_CARD_ROOT, 
							"Menuterraneus", 
							dish_name.getText().toString(), 
							(int)height, 
							1024);
					chooser.show();
					// Only for the chooser: the image stays hidden and the progress bar shown
					// until setProgress(true) is called.
					setProgress(false);
				}
			}
		});
	}
	
	/**
	 * Reloads the dish image from a new URL by the same rules as setDish, using the update_img
	 * flag read from the arguments.
	 */
	public void setImage (String img_url){
		String thumbnail_url = img_url;
		// Load the image from its original URL
		if (!update_img){
			
			Bitmap bitmap = aq.getCachedImage(thumbnail_url);
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(thumbnail_url, true,true,0,R.drawable.dish,bitmap , AQuery.FADE_IN,AQuery.RATIO_PRESERVE);	
		}else{
			aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).auth(helper.getAuthHandle()).image(thumbnail_url, true,true,0,R.drawable.dish,null , AQuery.FADE_IN,AQuery.RATIO_PRESERVE);
		}
		
	}
	
	/**
	 * true shows the image and hides the spinner; false does the reverse. dish_img must already be
	 * set by setDish.
	 */
	public void setProgress (boolean ok){
		ProgressBar pb = (ProgressBar) rl.findViewById(R.id.progress);
		
		if (ok){
			pb.setVisibility(ProgressBar.INVISIBLE);
			dish_img.setVisibility(ImageView.VISIBLE);
			
		}else{
			//Make progressbar visible during loading and make the dish image invisible
			pb.setVisibility(ProgressBar.VISIBLE);
			dish_img.setVisibility(ImageView.INVISIBLE);	
		}
	}
	

	/**
	 * Precondition: category is one of the six handled ids, or values stays null. This holds
	 * because the only caller passes it only when a family adapter was built. The loop starts at
	 * 1, so entry 0 never matches, and the last matching index wins. An id that is not found gives
	 * 0, the first entry.
	 */
	private int indexFamily(String id, String category) {
		String[] values=null;
		if (category.equals("28")){
			values=this.getResources().getStringArray(R.array.id_crema_verduras);				
		}else if (category.equals("23")){
			values=this.getResources().getStringArray(R.array.id_verduras);			
		}else if (category.equals("31")){
			values=this.getResources().getStringArray(R.array.id_legumbres);			
		}else if (category.equals("38")){
			values=this.getResources().getStringArray(R.array.id_picada);			
		}else if (category.equals("45")){
			values=this.getResources().getStringArray(R.array.id_pescados);			
		}else if (category.equals("19")){
			values=this.getResources().getStringArray(R.array.id_pasta);			
		}
		
		int index=0;
		for (int i=1; i<values.length; i++){
			if (values[i].equals(id)){
				index = i;
			}
		}
		return index;
	}
	
	private void addFamilySpinner(final String category, String cat4){
		family_spinner.setEnabled(true);	
		// Reset so that a category without a family list leaves no new adapter to set.
		familyAdapter=null;
		if (category.equals("28")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_verduras));		
		}else if (category.equals("23")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_crema_verduras));			
		}else if (category.equals("31")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_legumbres));			
		}else if (category.equals("38")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_picada));			
		}else if (category.equals("45")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_pescados));			
		}else if (category.equals("19")){
			familyAdapter = new AsignationAdapter(context, R.layout.asignation_spinner, this.getResources().getStringArray(R.array.family_pasta));			
		}
		
		if (familyAdapter!=null){
	        family_spinner.setAdapter(familyAdapter);
	        familyAdapter.notifyDataSetChanged();
	        // cat4 is the value the fragment was created with, so each time a family category is
	        // selected again the spinner jumps back to cat4's index, or to 0 if cat4 is not in
	        // that category's list.
	        if((!cat4.equals("") && !cat4.equals("0") && !cat4.equals("null"))){
	        	//Selected on the next layout, when the listener below is already set
		    	family_spinner.setSelection(indexFamily(cat4, category));
			}
		}
		
		
    
		// The listener is replaced on every call, so it always maps positions through the id array
		// of the latest category. Positions index straight into the id_ arrays, which therefore
		// have to line up with the displayed family arrays.
		family_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
					long rowId) {
				if (category.equals("28")){
					family_value=getResources().getStringArray(R.array.id_crema_verduras)[position];				
				}else if (category.equals("23")){
					family_value=getResources().getStringArray(R.array.id_verduras)[position];			
				}else if (category.equals("31")){
					family_value=getResources().getStringArray(R.array.id_legumbres)[position];			
				}else if (category.equals("38")){
					family_value=getResources().getStringArray(R.array.id_picada)[position];			
				}else if (category.equals("45")){
					family_value=getResources().getStringArray(R.array.id_pescados)[position];			
				}else if (category.equals("19")){
					family_value=getResources().getStringArray(R.array.id_pasta)[position];			
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {				
			}
		});
	}
	/**
	 * Shows a photo chosen by the user, decoded again from the saved file, and keeps it in photo
	 * for getImageBitmap. aq and dish_img are created here if setDish has not run yet.
	 */
	public void recieveImage(Bitmap bitmap, File file_bitmap, int widthPx){
		
		if (aq==null){
			aq = new AQuery(getActivity());
		}
		
		if (dish_img==null)
			dish_img = (ImageView) rl.findViewById(R.id.dish_img);
		
		photo = BitmapFactory.decodeFile(file_bitmap.getAbsolutePath());

		aq.id(rl.findViewById(R.id.dish_img)).progress(rl.findViewById(R.id.progress)).image(photo,AQuery.RATIO_PRESERVE);
	}
	
	/**
	 * With no photo chosen, the default dish drawable is decoded and returned.
	 */
	public Bitmap getImageBitmap(){
		if(photo==null)
			photo = BitmapFactory.decodeResource(getResources(), R.drawable.dish);
		return photo;
	}
	
	/**
	 * Besides updating the icon, the value is written back into the arguments, so a recreated
	 * fragment starts from the new state.
	 */
	public void setFavorite(String fav){
		helper.setFavorite(fav, rl, favorite);
		fav_value = fav;
		getArguments().putString("favorite", fav);
	}
	public void setPrecooked(String pre){
		helper.setPrecooked(pre, rl, precooked);
		precooked_value = pre;
		getArguments().putString("precooked", pre);
	}
	
	/**
	 * Only valid in the read-only layout, where R.id.category is an ImageView; in the editable
	 * layout it is a Spinner and this cast would fail.
	 */
	public void setCategory(int cat_icon){
		ImageView cat = (ImageView) rl.findViewById(R.id.category);
    	cat.setImageResource(cat_icon);
	}
	
	/**
	 * Editable mode only: category_spinner is never assigned in read-only mode. The result is the
	 * numeric id string from category_icons.
	 */
	public String getCategory(){
		
		return category_icons[category_spinner.getSelectedItemPosition()];
	}

	/**
	 * Editable mode only; dish_name is the EditText bound in setDish.
	 */
	public String getName() {
		return dish_name.getText().toString();
	}
	

	
	/**
	 * season, frequency and validfor arrive 1-based, so "3" selects position 2. onlyweek is
	 * 0-based and is used as is. Difficulty arrives already as a 1-based index, where 0 means not
	 * found and leaves the default selection. "null" skips a selection, and for onlyweek so does
	 * "".
	 */
	private void fillSpinners(String season_pos, String frequency_pos, String validfor_pos, String onlyweek_pos, int dish_difficulty_pos) {
		
		
		season = (Spinner) rl.findViewById(R.id.season);
		AsignationAdapter season_adapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, this.getResources().getStringArray(R.array.season_values));
        season.setAdapter(season_adapter);
        if(!season_pos.equals("null")){
        	season.setSelection(Integer.parseInt(season_pos)-1);
        }


        frequency = (Spinner) rl.findViewById(R.id.frequency);
		AsignationAdapter frequency_adapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, this.getResources().getStringArray(R.array.frequency_values));
        frequency.setAdapter(frequency_adapter);
        if(!frequency_pos.equals("null")){
        	frequency.setSelection(Integer.parseInt(frequency_pos)-1);
        }
      
        onlyweeks = (Spinner) rl.findViewById(R.id.onlyweeks);
		AsignationAdapter onlyweeks_adapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, this.getResources().getStringArray(R.array.onlyweek_values));
        onlyweeks.setAdapter(onlyweeks_adapter);
        if(!onlyweek_pos.equals("null") && !onlyweek_pos.equals(""))
        	onlyweeks.setSelection(Integer.parseInt(onlyweek_pos));
        
        
        validfor = (Spinner) rl.findViewById(R.id.validfor);
		AsignationAdapter validfor_adapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, this.getResources().getStringArray(R.array.validfor_values));
        validfor.setAdapter(validfor_adapter);
        if(!validfor_pos.equals("null"))
        	validfor.setSelection(Integer.parseInt(validfor_pos)-1);
        
        dish_difficulty = (Spinner) rl.findViewById(R.id.dishdifficulties);
        AsignationAdapter dish_difficulty_adapter = new AsignationAdapter(getActivity(), R.layout.asignation_spinner, this.getResources().getStringArray(R.array.dishdifficulty_values));
        dish_difficulty.setAdapter(dish_difficulty_adapter);
        if (dish_difficulty_pos>0){
        	dish_difficulty.setSelection(dish_difficulty_pos-1);
        }
        
	}
	
	/**
	 * Matches the label text against the difficulty array and returns its 1-based index, or 0 if
	 * there is none. A label at index 2 returns 3, fillSpinners selects position 2, and
	 * getDishDifficulty later returns "3".
	 */
	private int searchDifficultyIndex(String dish_difficulty) {
		String[] dish_difficulty_values = this.getResources().getStringArray(R.array.dishdifficulty_values);
		for(int i = 0; i<dish_difficulty_values.length;i++){
			if(dish_difficulty_values[i].equals(dish_difficulty))
				return i+1;
		}
		return 0;
	}
	
	
	
	/**
	 * The order is season, frequency, onlyweeks, validfor. The offsets mirror fillSpinners (+1 for
	 * all but onlyweeks), so the values read in come back out in the same form.
	 */
	public Vector<Integer> getAsignations(){
		Vector<Integer> asignations = new Vector<Integer>();
		asignations.add(season.getSelectedItemPosition()+1);
		asignations.add(frequency.getSelectedItemPosition()+1);
		asignations.add(onlyweeks.getSelectedItemPosition());
		asignations.add(validfor.getSelectedItemPosition()+1);
		
		return asignations;
	}
	
	
	public String getDishDifficulty(){
		// Returns the 1-based position as a number string, not the label text that came in through
		// the arguments.
		return Integer.toString(dish_difficulty.getSelectedItemPosition()+1);
	}
	
	public String getFavorite(){
		return fav_value;
	}
	
	public String getPrecooked(){
		return precooked_value;
	}
	/**
	 * family_value stays null until the family spinner has reported a selection.
	 */
	public String getFamily(){
		if (family){
			return family_value;
		}else{
			return "";
		}
	}
}
