/*
 * Fragment where the user edits menu preferences: cooking skill, diet level, a weekday-menu flag
 * and an optional grid of lunch and dinner checkboxes for each weekday, all shown in one scroll
 * view. newInstance packs the starting values into the arguments. onCreateView reads them into
 * fields and the map `params`, and radio and checkbox listeners keep those current as the user
 * taps. On save, updateProfile puts every value into one request URL and sends it with AQuery, and
 * AQuery calls back parseUpdateProfile by name. The setup helpers read `metrics` and the inflated
 * root, so they must run after inflation inside onCreateView.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.AlertDialog.Builder;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class MenuOptions extends SherlockFragment{

	/**
	 * Only one of rl and rl_small is ever assigned, chosen by screen density; every lookup repeats
	 * the same density test so it reads the root that was actually inflated.
	 */
	private ScrollView rl;
	private ScrollView rl_small;
	private DisplayMetrics metrics;
	/**
	 * These three fields start from the fragment arguments, change only inside listeners, and are
	 * sent to the server exactly as stored.
	 */
	private String cooking_skills_value;
	private String diet_value;
	private String diary_menu_value;
	private CheckBox uniqueDish;
	private LinearLayout uniqueContainer;
	private LinearLayout tags;
	/**
	 * Keys look like "3_comida" or "3_cena", one pair per weekday row; values are "1"/"0" or
	 * "true"/"false", and updateProfile maps both forms to 1 or 0.
	 */
	private Map<String, Object> params;
	private Helper helper;
	private boolean hasSons = false;

	//Fragment factory method
	public static MenuOptions newInstance(String cooking_skills,  String diet, String diary_menu, String pu, HashMap<Integer, String> pu_lunch, HashMap<Integer, String> pu_dinner, ArrayList<Son> sons, boolean showDialog) {

		MenuOptions profile = new MenuOptions();

		// showDialog is stored with putSerializable as a boxed Boolean, so getBoolean in
		// onCreateView can read it back.
		Bundle bundle = new Bundle(); 
		bundle.putString("cooking_skills", cooking_skills);
		bundle.putString("diary_menu", diary_menu);
		bundle.putString("diet", diet);
		bundle.putString("pu_weekday", pu);
		bundle.putSerializable("pu_lunch", pu_lunch);
		bundle.putSerializable("pu_dinner", pu_dinner);
		bundle.putSerializable("sons", sons);
		bundle.putSerializable("showDialog", showDialog);
		profile.setArguments(bundle);
		
		return profile;
	}


	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// With no parent container there is nowhere to attach the layout, so no view is built and
		// no field below is set.
		if (container == null) {
			return null;
		}

		helper = new Helper(getActivity());
		
		Button save;


		metrics = getResources().getDisplayMetrics();

		// Screens at or below low density fill rl_small, all others fill rl; both inflate the same
		// layout.
		if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			rl_small = (ScrollView) inflater.inflate(R.layout.menu_options, container, false);
			save = (Button) rl_small.findViewById(R.id.save);
			uniqueDish = (CheckBox) rl_small.findViewById(R.id.unique_dish);
			uniqueContainer = (LinearLayout) rl_small.findViewById(R.id.unique_dish_container);
			tags = (LinearLayout) rl_small.findViewById(R.id.tags);
		}else{
			rl = (ScrollView) inflater.inflate(R.layout.menu_options, container, false);
			save = (Button) rl.findViewById(R.id.save);
			uniqueDish = (CheckBox) rl.findViewById(R.id.unique_dish);
			uniqueContainer = (LinearLayout) rl.findViewById(R.id.unique_dish_container);
			tags = (LinearLayout) rl.findViewById(R.id.tags);
		}

		//Show dialog
		if(getArguments().getBoolean("showDialog")){
			helper.msgDialog(getString(R.string.configure_menu_options));
		}


		// This listener is attached before the restore below calls setChecked(true), so restoring
		// a saved "1" also builds the weekday rows through setUniqueDish.
		uniqueDish.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					tags.setVisibility(View.VISIBLE);
					setUniqueDish();
				}else{
					tags.setVisibility(View.INVISIBLE);
					int count = uniqueContainer.getChildCount();
					// Removing index 2 again and again, count-2 times, clears every child from
					// position 2 on and keeps the first two; with count 10 that is eight removals.
					// Entries already in params stay.
					for(int i=2;i<count;i++){
						uniqueContainer.removeViewAt(2);
					}
				}


			}

		});

		// params must exist before setChecked(true) below, because that fires setUniqueDish, which
		// writes into it.
		params = new HashMap<String, Object>();
		// The pu_weekday argument must be non-null, since equals is called on it.
		if(getArguments().getString("pu_weekday").equals("1")){
			uniqueDish.setChecked(true);
		}
		//Cooking skills
		cooking_skills_value = getArguments().getString("cooking_skills");
		setCookingSkills();
		//Sport
		diet_value = getArguments().getString("diet");
		setDiet();
		//Diary menu
		if(((ArrayList<Son>)getArguments().getSerializable("sons")).size() > 0){
			hasSons = true;
		}
		diary_menu_value = getArguments().getString("diary_menu");
		setDiaryMenu();

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The request goes out only when helper.checkConex() returns true; otherwise a
				// short toast is shown and nothing is sent.
				if(helper.checkConex()){
					updateProfile();
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
				}
			}
		});
		

		if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			return rl_small;
		}else{
			return rl;
		}
	}

	private void setCookingSkills() {

		RadioButton basic_skills;
		RadioButton normal_skills;
		if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			basic_skills = (RadioButton) rl_small.findViewById(R.id.basic_skill);
			normal_skills = (RadioButton) rl_small.findViewById(R.id.normal_skill);
		}else{
			basic_skills = (RadioButton) rl.findViewById(R.id.basic_skill);
			normal_skills = (RadioButton) rl.findViewById(R.id.normal_skill);
		}


		// Any value other than "Basico" checks the normal-skill button, but the field keeps its
		// original text. For example "X" is still sent as "X" unless the user taps a button.
		if(cooking_skills_value.equals("Basico")){
			basic_skills.setChecked(true);
			normal_skills.setChecked(false);
		}else{
			basic_skills.setChecked(false);
			normal_skills.setChecked(true);
		}
		
		// Listeners are added after the initial checks, so restoring state does not overwrite the
		// value. Each listener unchecks the other button, whose own listener then sees false and
		// does nothing, which leaves exactly one button checked.
		basic_skills.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(isChecked){
					normal_skills.setChecked(false);
					cooking_skills_value = "Basico";
				}
			}
		});

		normal_skills.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					basic_skills.setChecked(false);
					cooking_skills_value = "Alto";
				}

			}
		});
		

	}
	
	private void setDiaryMenu() {
		
		RadioButton diary_menu;
		RadioButton no_diary_menu;
		LinearLayout diaryMenuLayout;
		
		if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			diaryMenuLayout = (LinearLayout) rl_small.findViewById(R.id.diary_menu_layout);
			diary_menu = (RadioButton) rl_small.findViewById(R.id.diary_menu);
			no_diary_menu = (RadioButton) rl_small.findViewById(R.id.no_diary_menu);
		}else{
			diaryMenuLayout = (LinearLayout) rl.findViewById(R.id.diary_menu_layout);
			diary_menu = (RadioButton) rl.findViewById(R.id.diary_menu);
			no_diary_menu = (RadioButton) rl.findViewById(R.id.no_diary_menu);
		}
		
		
		if(!hasSons){
			// A zero height hides the weekday-menu section when there are no sons, but
			// diary_menu_value is still sent.
			diaryMenuLayout.getLayoutParams().height = 0;
		}
		
		// Only "Si" checks the yes button; anything else shows "No" but keeps the original string
		// until the user taps.
		if(diary_menu_value.equals("Si")){
			diary_menu.setChecked(true);
			no_diary_menu.setChecked(false);
		}else{
			diary_menu.setChecked(false);
			no_diary_menu.setChecked(true);
		}
		
		diary_menu.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(isChecked){
					no_diary_menu.setChecked(false);
					diary_menu_value = "Si";
				}
			}
		});

		no_diary_menu.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					diary_menu.setChecked(false);
					diary_menu_value = "No";
				}

			}
		});
		
	}

	/**
	 * Appends one row per entry of the weekdays array to uniqueContainer. Row 0 is a toggle-all
	 * row and is always unchecked.
	 */
	private void setUniqueDish() {

		String[] options = getActivity().getResources().getStringArray(R.array.weekdays);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE); 

		HashMap<Integer, String> pu_lunch = (HashMap<Integer, String>)getArguments().getSerializable("pu_lunch");
		HashMap<Integer, String> pu_dinner = (HashMap<Integer, String>)getArguments().getSerializable("pu_dinner");

		for(int i=0;i<options.length;i++){
			
			final int index = i;
			View v = inflater.inflate(R.layout.unique_dish_item, null);
			TextView weekDay = (TextView) v.findViewById(R.id.week_day);
			weekDay.setText(options[i]);

			CheckBox lunch = (CheckBox) v.findViewById(R.id.lunch);
			//Primera casilla esta en blanco
			if(i>0 && pu_lunch.get(i-1) != null && !pu_lunch.get(i-1).equals("")){
				lunch.setChecked(true);
				params.put(Integer.toString(i).concat("_comida"), "1");
			}else{
				lunch.setChecked(false);
				params.put(Integer.toString(i).concat("_comida"), "0");
			}
			
			// Attached after the initial setChecked, so building a row does not fire it.
			lunch.setOnCheckedChangeListener(new OnCheckedChangeListener() {


				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					//First option, set FalseAll or TrueAll
					if(index == 0){
						// Row 0 sets every lunch box at once; its own "0_comida" entry is not
						// updated here.
						setAllCheckBox(isChecked, true);
					}else{
						if(isChecked){
							params.put(Integer.toString(index).concat("_comida"), "1");
						}else{
							params.put(Integer.toString(index).concat("_comida"), "0");
						}
					}
					
				}
			});

			CheckBox dinner = (CheckBox) v.findViewById(R.id.dinner);
			if(i>0 && pu_dinner.get(i-1) != null && !pu_dinner.get(i-1).equals("")){
				dinner.setChecked(true);
				params.put(Integer.toString(i).concat("_cena"), "1");
			}else{
				dinner.setChecked(false);
				params.put(Integer.toString(i).concat("_cena"), "0");
			}
			dinner.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					//First option, set FalseAll or TrueAll
					if(index == 0){
						setAllCheckBox(isChecked, false);
					}else{
						if(isChecked){
							params.put(Integer.toString(index).concat("_cena"), "1");
						}else{
							params.put(Integer.toString(index).concat("_cena"), "0");
						}
					}
				}
			});


			// Rows go after the children that the uncheck handler keeps, so unchecking and
			// rechecking rebuilds them cleanly.
			uniqueContainer.addView(v);
		}

	}



	/**
	 * Each setChecked call also fires that row's own listener, which records "1"/"0" under the
	 * row's key; the loop then writes "true"/"false" strings, which updateProfile treats as the
	 * same values.
	 */
	private void setAllCheckBox(boolean checked, boolean lunch) {

		for(int i=3;i<uniqueContainer.getChildCount();i++){

			if(lunch){
				CheckBox check = (CheckBox) uniqueContainer.getChildAt(i).findViewById(R.id.lunch);
				check.setChecked(checked);
				params.put(Integer.toString(i-3).concat("_comida"), Boolean.toString(checked));
			}else{
				CheckBox check = (CheckBox) uniqueContainer.getChildAt(i).findViewById(R.id.dinner);
				check.setChecked(checked);
				params.put(Integer.toString(i-3).concat("_cena"), Boolean.toString(checked));
			}
		}

	}

	private void helpDialog(){
		// ContextThemeWrapper applies the AboutDialog style to this dialog only.
		AlertDialog.Builder helpDialog =  new Builder(new ContextThemeWrapper(getActivity(), R.style.AboutDialog));
		helpDialog.setTitle(getString(R.string.diet_help_title));
		// The help text is parsed as HTML so its markup shows as styled text.
		Spanned help = Html.fromHtml(getString(R.string.diet_help));
		helpDialog.setMessage(help);
		// The OK button has no listener, so tapping it only closes the dialog.
		helpDialog.setPositiveButton(getString(R.string.ok), null);
		helpDialog.show();
	}

	private void setDiet() {

		ImageView help;
		RadioButton diet_light;
		RadioButton diet_normal;
		RadioButton diet_sport;

		if(metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
			help = (ImageView) rl_small.findViewById(R.id.help);
			diet_light = (RadioButton) rl_small.findViewById(R.id.diet_light);
			diet_normal = (RadioButton) rl_small.findViewById(R.id.diet_normal);
			diet_sport = (RadioButton) rl_small.findViewById(R.id.diet_sport);
		}else{
			help = (ImageView) rl.findViewById(R.id.help);
			diet_light = (RadioButton) rl.findViewById(R.id.diet_light);
			diet_normal = (RadioButton) rl.findViewById(R.id.diet_normal);
			diet_sport = (RadioButton) rl.findViewById(R.id.diet_sport);
		}
		
		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				helpDialog();
			}
		});
		
		// "0" checks light, "1" checks normal, and any other value checks sport, while diet_value
		// itself stays unchanged.
		if(diet_value.equals("0")){
			diet_light.setChecked(true);
			diet_normal.setChecked(false);
			diet_sport.setChecked(false);
		}else if(diet_value.equals("1")){
			diet_light.setChecked(false);
			diet_normal.setChecked(true);
			diet_sport.setChecked(false);
		}else{
			diet_light.setChecked(false);
			diet_normal.setChecked(false);
			diet_sport.setChecked(true);
		}

		// The three listeners keep the diet buttons mutually exclusive; only the button being
		// checked writes its code.
		diet_light.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(isChecked){
					diet_normal.setChecked(false);
					diet_sport.setChecked(false);
					diet_value = "0";
				}
			}
		});

		diet_normal.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					diet_light.setChecked(false);
					diet_sport.setChecked(false);
					diet_value = "1";
				}

			}
		});

		diet_sport.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					diet_light.setChecked(false);
					diet_normal.setChecked(false);
					diet_value = "2";
				}
			}
		});

	}

	private void updateProfile() {

		// Values are joined into the query string without encoding, and lang is always "es".
		String url = getString(R.string.base_url) + "t3=u,26" + 
				"&cooking_skills=" + cooking_skills_value +
				"&activity=" + diet_value + 
				"&weekdays_menu=" + diary_menu_value +
				"&lang=" + "es" +
				"&cmd-app=" + helper.getCmdApp() + 
				"&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

		// The day keys 1 through 7 must exist in params. setUniqueDish creates them while the box
		// is checked, and only when the weekdays array has at least eight entries.
		if(uniqueDish.isChecked()){

			url = url + "&pu_weekdays=" + "1"; 

			for(int i=1;i<8;i++){
				String value = (String) params.get(Integer.toString(i)+"_comida");
				// "false" and "0" become 0, anything else becomes 1. For example,
				// "3_comida"="true" is sent as "&3_comida=1".
				if(value.equals("false") || value.equals("0")){
					value = "0";
				}else{
					value = "1";
				}
				
				url = url + "&" + Integer.toString(i).concat("_comida").concat("=").concat(value);

				value = (String) params.get(Integer.toString(i)+"_cena");

				if(value.equals("false") || value.equals("0")){
					value = "0";
				}else{
					value = "1";
				}


				url = url + "&" + Integer.toString(i).concat("_cena").concat("=").concat(value);
			}

		}else{
			url = url + "&pu_weekdays=" + "0";
		}
		
		AQuery aq = new AQuery(getActivity());
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// AQuery finds the callback by this method name, so renaming parseUpdateProfile or making
		// it non-public breaks the response handling.
		cb.handler(this, "parseUpdateProfile").url(url).type(JSONObject.class);
		// setSSF is static, so it sets the SSL socket factory for every later AjaxCallback, not
		// just this one.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
		
	}
	
	/**
	 * json is null when the request gave no JSON result, and then nothing is shown or saved. The
	 * response must carry both a "status" and a "data" object. When the fragment was detached
	 * before the answer, getActivity() is null: nothing is shown, but the answer is still kept.
	 */
	public void parseUpdateProfile(String url, JSONObject json, AjaxStatus status){
		
		if(json != null){

			if(json.optJSONObject("status").optString("code").equals("OK")){
				if(getActivity() != null)
					Toast.makeText(getActivity(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
				// The profile update is saved locally only when the status code is "OK".
				helper.saveProfileUpdate();
			}else if(getActivity() != null){
				Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();
			}
			
			// If the server's language differs from the stored one, it is saved, made the JVM
			// default, and applied to the activity's resources. For example, "en" against a stored
			// "es" switches both to "en".
			if(!json.optJSONObject("data").optString("lang").equals(helper.getLang())){
				helper.savePreferencesValue("lang", json.optJSONObject("data").optString("lang"));
				
				Locale appLoc = new Locale(json.optJSONObject("data").optString("lang"));
				Locale.setDefault(appLoc);
				Configuration appConfig = new Configuration();
				appConfig.locale = appLoc;
				if(getActivity() != null)
					getActivity().getResources().updateConfiguration(appConfig, getActivity().getResources().getDisplayMetrics());
			}
		}
				
	}

}
