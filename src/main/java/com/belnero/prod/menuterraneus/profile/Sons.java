/*
 * Shows the user's children from the fragment arguments as rows, each with a name, an id, a
 * reformatted birth date, a school, an edit button that opens AddSon, and a radio button that
 * marks the default child. Checking a radio button sends the new default to the server and
 * unchecks the other rows. With no children and no_sons not "1", a single button instead toggles
 * the server's no-children flag. The add button opens AddSon with the zipcode and the default
 * child's school id, which populateSons records.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.util.ArrayList;

import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class Sons extends SherlockFragment {

	private LinearLayout rl;
	private LinearLayout scroll_content;	
	/**
	 * The school id of the child matching default_son_id, set in populateSons. It stays null when
	 * no child matches or the list is empty, and it is passed to AddSon by the add button.
	 */
	private String school_id;
	private Helper helper;
	private String no_sons;
	
	/**
	 * Arguments are the only input; onCreateView reads every key stored here.
	 */
	public static Sons newInstance(ArrayList<Son> sons,String default_son_id, String zipcode, String no_sons) {
        
		Sons profile = new Sons();
        Bundle bundle = new Bundle();
        
        bundle.putSerializable("sons", sons);
        bundle.putString("default_son_id", default_son_id);
        bundle.putString("zipcode", zipcode);
        bundle.putString("no_sons", no_sons);
        profile.setArguments(bundle);
        
        return profile;
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
	    // A null container means no parent to attach to, so no view is built.
	    if (container == null) {
	        return null;
	    }

	    helper = new Helper(getActivity());
	    
	    rl = (LinearLayout) inflater.inflate(R.layout.sons, container, false);
	    
	    scroll_content = (LinearLayout) rl.findViewById(R.id.scroll_content);
	    no_sons = getArguments().getString("no_sons");
	    
	    ArrayList<Son> sons = (ArrayList<Son>) getArguments().getSerializable("sons");
	    
	    if(sons.size()>0){
		    populateSons(sons,getArguments().getString("default_son_id"));
		    // updateReference treats every child of scroll_content as a son_entry row. This holds
		    // here because only entry rows were added on this branch.
		    updateReference(getArguments().getString("default_son_id"));
	    } else {
	    	if(!no_sons.equals("1")){
	    		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout action_layout = (RelativeLayout) li.inflate(R.layout.action_buttons, null);
				Button action = (Button) action_layout.findViewById(R.id.action_button);
				action.setText(getString(R.string.no_son));
				action.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(helper.checkConex()){
				    		// An empty value or "0" sends "1", and any other value sends "0". The
				    		// field itself is left as loaded, so a tap after a refusal sends the same.
				    		String value;
				    		if(!no_sons.equals("") && !no_sons.equals("0")){
				    			value = "0";
				    		} else {
				    			value = "1";
				    		}
				    		updateNoSons(value);
						} else {
							Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
						}
					}
				});
				// On the no-children path this button is the first child of scroll_content.
				// parseupdateNoSons removes index 0 on that assumption.
				scroll_content.addView(action_layout);	    	
	    	}
	    }
	    
	    Button add = (Button) rl.findViewById(R.id.add_son);
	    add.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if(helper.checkConex()){
					Intent intent = new Intent(getActivity(),AddSon.class);		
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("zipcode", getArguments().getString("zipcode")); 
					intent.putExtra("school_id", school_id); 
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
			}
	    	
	    });
	    
	    return rl;
	    
	}

	private void populateSons(ArrayList<Son> sons,final String default_son_id){

		for(int i = 0; i < sons.size(); i++){

			final Son son = sons.get(i);
			
			View layout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.son_entry, null);

			TextView son_name = (TextView) layout.findViewById(R.id.son_name);
			son_name.setText(sons.get(i).getSon_name());

			TextView son_id = (TextView) layout.findViewById(R.id.son_id);
			son_id.setText(sons.get(i).getSon_id());
			
			TextView son_birth_date = (TextView) layout.findViewById(R.id.son_birth_date);
			// Birth dates are read as yyyy-MM-dd and shown as dd-MM-yyyy, so "2010-03-25" is
			// displayed as "25-03-2010".
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime entry_date = fmt.parseDateTime(sons.get(i).getSon_birth_date());
			son_birth_date.setText(DateTimeFormat.forPattern("dd-MM-yyyy").print(entry_date));
			
			TextView school_name = (TextView) layout.findViewById(R.id.school_name);
			school_name.setText(sons.get(i).getSchool_name());

			ImageView edit_son = (ImageView) layout.findViewById(R.id.edit_son);
			edit_son.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(helper.checkConex()){
						Intent intent = new Intent(getActivity(),AddSon.class);		
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("son", son);
						intent.putExtra("zipcode", getArguments().getString("zipcode"));
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
					}
				}
			});

			RadioButton reference = (RadioButton) layout.findViewById(R.id.default_son); 
			
			// The matching row is checked and its school recorded. If several ids match, the last
			// one's school wins.
			if(sons.get(i).getSon_id().equals(default_son_id)){
				reference.setChecked(true);
				school_id = son.getSchool_id(); 
			}
			
			// The listener is attached after the initial setChecked, so marking the stored default
			// does not send a server update.
			reference.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each row inflates its own RadioButton, so checking one does not clear the
					// others; updateReference does that. When offline, the choice still shows
					// locally, but nothing is sent.
					if(isChecked){
						if(helper.checkConex()){
							updateDefaultSon(son.getSon_id());
							updateReference(son.getSon_id());
						} else {
							updateReference(son.getSon_id());
							Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
						}
					}				
				}
				
			});
			scroll_content.addView(layout);
		}
	}
		
	private void updateReference(String son_id){
		
		for(int i = 0; i < scroll_content.getChildCount(); i++){
		
			View view = scroll_content.getChildAt(i);
			TextView id = (TextView) view.findViewById(R.id.son_id);
			RadioButton reference = (RadioButton) view.findViewById(R.id.default_son); 
			// Only rows whose shown id differs are unchecked; the matching row keeps its current
			// state.
			if(!id.getText().equals(son_id)) reference.setChecked(false);
			
		}		

	}
	
	private void updateDefaultSon(String son_id){
		
		String url = getString(R.string.base_url)+"t3=u,16&son_id="+son_id+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();

		AQuery aq = new AQuery(getActivity());

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// AQuery invokes parseupdateDefaultSon by name through reflection, so that method must
		// remain public with this signature.
		cb.handler(this, "parseupdateDefaultSon").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);		
	}

	private void updateNoSons(String value){
		
		// The value comes from the no-children button: "0" or "1", chosen from the loaded no_sons
		// field.
		String url = getString(R.string.base_url)+"t3=u,21&no_sons="+value+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();

		AQuery aq = new AQuery(getActivity());

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseupdateNoSons").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);		
		
	}

	public void parseupdateDefaultSon(String url, JSONObject json, AjaxStatus status){

		if(json != null){	    	
			// A status code of "OK" shows the server's status text and records the profile update
			// through Helper. Any other code shows the warning text instead. A null response shows
			// nothing.
			if(json.optJSONObject("status").optString("code").equals("OK")){
				Toast.makeText(getActivity(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
				helper.saveProfileUpdate();
			} else {
				Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();	    		
			}
		} 

	}

	public void parseupdateNoSons(String url, JSONObject json, AjaxStatus status){

		if(json != null){	    	
			if(json.optJSONObject("status").optString("code").equals("OK")){
				Toast.makeText(getActivity(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
				// On success the no-children button, added at index 0, is removed, so it cannot be
				// tapped again.
				scroll_content.removeViewAt(0);
				helper.saveProfileUpdate();
			} else {
				Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();	    		
			}
		} 

	}

}
