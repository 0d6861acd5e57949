/*
 * Shows the evaluation of one day's menu as a leaf image, an intro line, a title and a list of
 * messages. getEvaluation requests it for the cday extra: online it fetches the answer and also
 * keeps it in the file cache, offline it reads that cache. parseEvaluation turns the JSON into an
 * Evaluation through ParserEvaluation, and setUI draws it. The back button returns to PagerMenu,
 * and the home icon closes the screen.
 */
package com.belnero.prod.menuterraneus.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.Evaluation;
import com.belnero.prod.menuterraneus.objects.Message;

import java.io.File;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evaluation Menu Activity Class
 * Class used to show a evaluation of the actual menu
 * and is composed of a number of leafs, text summary and a 
 * set of messages
 */

public class MenuEvaluation extends SherlockActivity {
	/**
	 * Built in onCreate before getEvaluation, which needs it for the request parameters.
	 */
	private Helper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_evaluation);
		helper=new Helper(this);
		getEvaluation();
		getSupportActionBar().setHomeButtonEnabled(true);
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Back goes to PagerMenu and clears the activities above it, while home in
				// onOptionsItemSelected only finishes.
				Intent intent=new Intent(getApplicationContext(),PagerMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
		});
	}
	
	//Set UI with parsed info from the evaluation object
	private void setUI(Evaluation eval){
		// The leaf count picks the drawable menu_equilibrado_<n>, so 3 gives menu_equilibrado_3; a
		// missing drawable yields id 0.
		int resID = getResources().getIdentifier("menu_equilibrado_".concat(Integer.toString(eval.getLeafs())), "drawable", getPackageName());
		ImageView leafs=(ImageView)findViewById(R.id.leafs);
		leafs.setImageResource(resID);
		TextView intro=(TextView)findViewById(R.id.date);
		intro.setText(eval.getIntro());
		TextView title=(TextView)findViewById(R.id.eval_tag);
		title.setText(eval.getTitle());
		LinearLayout container=(LinearLayout)findViewById(R.id.messages);
		// Messages are appended in list order, one inflated view each.
		for(int i=0;i<eval.getResponses().size();i++){
			Message msg=eval.getResponses().get(i);
			View msg_view=createTextView(msg.getMsg(),msg.getType());
			container.addView(msg_view);
		}
	}
	
	private View createTextView(String msg,String type){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the layout attributes on the layout's root, so the
		// container's default layout parameters apply.
		View view=inflater.inflate(R.layout.evaluation_message, null);
		TextView texto=(TextView)view.findViewById(R.id.msg);
		texto.setText(msg);
		Resources.Theme theme = this.getTheme();
		TypedValue themeId = new TypedValue();
		// The theme's small text appearance applies when the attribute resolves; otherwise the
		// layout's own style stays.
		if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, themeId, true)) {
	        texto.setTextAppearance(this, themeId.data);
	    }
		
		// 5 dp on every side, converted to pixels by the helper for the screen density.
		int padding=helper.pxFromDp(5);
		texto.setPadding(padding, padding, padding, padding);
		return view;
	}
	
	private void getEvaluation(){
		//Get the day to get evaluation
		String cday=getIntent().getStringExtra("cday");
		String url=getString(R.string.base_url)+"t3=m,13"+"&cday="+cday+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		AQuery aq=new AQuery(this);
		// Online requests pass expire -1 and fileCache(true), so the answer is also stored on
		// disk. The offline branch looks it up by the same URL, cday included.
		if(helper.checkConex()){
			AjaxCallback<JSONObject> cb=new AjaxCallback<JSONObject>();
			cb.handler(this, "parseEvaluation").url(url).expire(-1).fileCache(true).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}else{
			File json=aq.getCachedFile(url);
			// Bad JSON leaves object null, and parseEvaluation ignores it; with no cached file,
			// the screen closes with a toast.
			if(json!=null){
				String aux=helper.readCachedFile(json);
				JSONObject object=null;
				try {
					object=new JSONObject(aux);
				} catch (JSONException e) {
				}
				parseEvaluation("",object,null);
			}else{
				this.finish();
				Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void parseEvaluation(String url, JSONObject json,
			AjaxStatus status) {
		// A null response leaves the screen empty and the progress bar showing.
		if(json!=null){
			ParserEvaluation parser=new ParserEvaluation();
			Evaluation eval=parser.parseEvaluation(json);
			setUI(eval);
			ProgressBar progress=(ProgressBar)findViewById(R.id.progress);
			progress.setVisibility(View.INVISIBLE);
		}

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:{
	    		finish();
				break;
	    	}
		}		
	
		return super.onOptionsItemSelected(item);
	}
	

}
