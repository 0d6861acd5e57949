/*
 * Lets the user pick a school through chained spinners and hands the choice back to AddSon.
 * Choosing a province requests its localities, and choosing a locality requests its schools; both
 * come back through reflective AQuery callbacks that fill the spinners and the lookup maps. Once a
 * school list has loaded, changing the school type repeats the school request with the type
 * filter. Save writes the chosen school's name and id onto the Son received in the intent and
 * starts AddSon with that Son, the zipcode and the province position.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.SpinnerAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolSearch extends SherlockActivity {
	
	private Spinner locality;
	private Spinner province;
	private Spinner school;
	private Spinner school_type;

	/**
	 * Maps each locality name shown in the spinner to the key the server sent for it; rebuilt on
	 * every locality response.
	 */
	private HashMap<String,String> localities;
	/**
	 * Maps school name to school id. If two schools share a name, the later one in the response
	 * overwrites the earlier, so Save resolves that name to the last id.
	 */
	private HashMap<String,String> schools;
	private HashMap<String,String> school_ids;
	private Helper helper;
	private String zipcode;
	/**
	 * Becomes true after the first school list arrives. It keeps the type spinner's selection
	 * event from requesting schools before any locality has been chosen.
	 */
	private boolean searched = false;
	private Son son;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout choice below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		helper = new Helper(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Only an exact 320x480 pixel screen gets the compact layout. Any other size, including
		// 480x320, uses the default layout.
		if(metrics.heightPixels==480 && metrics.widthPixels==320){
			setContentView(R.layout.search_school_320);
		} else {
			setContentView(R.layout.search_school);
		}
		
		setSupportProgressBarIndeterminateVisibility(false);

		getSupportActionBar().setHomeButtonEnabled(true);
		zipcode = getIntent().getStringExtra("zipcode");
		son = (Son) getIntent().getSerializableExtra("son");
		
		province = (Spinner) findViewById(R.id.province);
		SpinnerAdapter provincesAdapter = new SpinnerAdapter(this,R.layout.other_spinner,getResources().getStringArray(R.array.provinces));
		province.setAdapter(provincesAdapter);
		// The province is preselected from the zipcode before the listener is attached. The
		// selection event delivered when the spinner is laid out then loads that province's
		// localities.
		province.setSelection(helper.searchProvince(zipcode));		
		province.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener(){


					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The progress indicator stays visible until parseLocalities hides it.
						setSupportProgressBarIndeterminateVisibility(true);
						getLocalities();									
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {			
					}

		});

		locality = (Spinner) findViewById(R.id.locality);
		locality.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// An empty locality entry triggers no request. Any other entry loads the
						// schools for that locality.
						if(!((String)locality.getSelectedItem()).equals("")){
							setSupportProgressBarIndeterminateVisibility(true);
							getSchools((String)locality.getSelectedItem());	
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {			
					}
			
		});


		school_type = (Spinner) findViewById(R.id.school_type);
		SpinnerAdapter typesAdapter = new SpinnerAdapter(this,R.layout.other_spinner,getResources().getStringArray(R.array.school_type));
		school_type.setAdapter(typesAdapter);	
		school_type.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if(searched){
							getSchools((String)locality.getSelectedItem());		
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {			
					}
			
		});

		school = (Spinner) findViewById(R.id.school);

	    Button save = (Button) findViewById(R.id.save);
	    save.setOnClickListener(new View.OnClickListener(){
	    	
			@Override
	    	public void onClick(View v) {

				// No school to take back while no school list has loaded or the list is empty.
				if(school.getSelectedItem() == null){
					Toast.makeText(getApplicationContext(), getString(R.string.no_school), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(getApplicationContext(),AddSon.class);
				// With CLEAR_TOP, an AddSon already in the back stack is brought forward and the
				// activities above it are dropped.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				son.setSchool_name((String) school.getSelectedItem());
				// The id is looked up by display name because the spinner holds only names.
				son.setSchool_id(schools.get(school.getSelectedItem()));
				
				intent.putExtra("son", son);
				intent.putExtra("zipcode", zipcode);
				intent.putExtra("province", province.getSelectedItemPosition());
				intent.putExtra("school_id", schools.get(school.getSelectedItem()));
				startActivity(intent);
				finish();
	   		}
	    	
	    });		

	    Button cancel = (Button) findViewById(R.id.cancel);
	    cancel.setOnClickListener(new View.OnClickListener(){
	    	
			@Override
	    	public void onClick(View v) {

				finish();
	    	}
	    });
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:

				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getLocalities(){

		String province_value = (String)province.getSelectedItem();
		// The request is built from the base URL, the selected province name, and the language,
		// app and key values that Helper supplies.
		String url = getString(R.string.base_url)+"t3=c,12"+"&sf_province="+province_value+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		
		AQuery aq = new AQuery(getApplicationContext());

	    AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	    // AQuery calls parseLocalities by name through reflection, so that method must stay public
	    // with the (String, JSONObject, AjaxStatus) signature.
	    cb.handler(this, "parseLocalities").url(url).expire(1471228928L).type(JSONObject.class);

	    // The SSL socket factory is set statically on AjaxCallback, so it applies to every request
	    // made after this point.
	    AjaxCallback.setSSF(helper.getSSL());
	    aq.auth(helper.getAuthHandle()).ajax(cb);		
	}
	
	public void parseLocalities(String url, JSONObject json, AjaxStatus status) {

	    if(json != null){	    	

			// "data" is an object whose keys are locality keys and whose values are names. For
			// example, {"12":"B","7":"A"} gives localities {B=12, A=7} and a spinner showing A, B.
			String[] values = new String[json.optJSONObject("data").length()];

			localities = new HashMap<String,String>();
			int j = 0;

			for (Iterator<String> iter = json.optJSONObject("data").keys();iter.hasNext();) {
				String key = iter.next();
				String value = json.optJSONObject("data").optString(key);
				localities.put(value,key);
				values[j] = value;
				j++;
			 }

			// The names are sorted because JSON object key order is not fixed, which keeps the
			// list alphabetical.
			Arrays.sort(values);
			SpinnerAdapter localitiesAdapter = new SpinnerAdapter(this,R.layout.other_spinner,values);
			locality.setAdapter(localitiesAdapter);		

	    } else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
	    }
	    // The progress indicator is hidden on both success and failure.
	    setSupportProgressBarIndeterminateVisibility(false);
	}

	private void getSchools(String locality_value){

		String province_value = (String)province.getSelectedItem();
		String url = getString(R.string.base_url)+"t3=c,13"+"&sf_province="+province_value;
		
		// A null or empty locality leaves the filter out, so the search covers the whole province.
		if((locality_value != null) && !locality_value.equals("")){
			url += "&sf_locality="+locality_value;
		} 
			
		// Position 0 of the type spinner means no type filter. Any other position sends the entry
		// at the same index in school_type_values, so position 2 sends school_type_values[2].
		if(school_type.getSelectedItemPosition()>0){
			url += "&sf_stype="+getResources().getStringArray(R.array.school_type_values)[school_type.getSelectedItemPosition()];
		}
		
		url += "&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		
		AQuery aq = new AQuery(getApplicationContext());

	    AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	    cb.handler(this, "parseSchools").url(url).expire(1471228928L).type(JSONObject.class);

	    AjaxCallback.setSSF(helper.getSSL());
	    aq.auth(helper.getAuthHandle()).ajax(cb);		
	}
	
	public void parseSchools(String url, JSONObject json, AjaxStatus status) {

	    if(json != null){	    	

			// "data" is an array of [id, name] pairs. ["45","Centro"] gives schools {Centro=45},
			// school_ids {45=Centro} and the spinner entry "Centro", in server order without
			// sorting.
			String[] values = new String[json.optJSONArray("data").length()];

			schools = new HashMap<String,String>();
			school_ids = new HashMap<String,String>();

			for(int i = 0; i<json.optJSONArray("data").length();i++){
				JSONArray school_array = json.optJSONArray("data").optJSONArray(i);
				schools.put(school_array.optString(1),school_array.optString(0));
				school_ids.put(school_array.optString(0),school_array.optString(1));
				values[i] = school_array.optString(1);
			}

			SpinnerAdapter schoolsAdapter = new SpinnerAdapter(this,R.layout.other_spinner,values);
			school.setAdapter(schoolsAdapter);		
			// Only a successful response sets this flag, which from then on lets school type
			// changes rerun the search.
			searched = true;
	    } else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
	    }
	    setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Report the activity start to Analytics
		EasyTracker.getInstance(this).activityStart(this);

		// A Woopra event is sent on every start, including each return to this screen.
		WoopraManager woopra = new WoopraManager(helper);		
		woopra.sendEvent("School Search Screen", "School Search Screen");

	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);

	}
}
