/*
 * Lets the user create a dish or edit an existing one on up to four pager pages (ingredients,
 * assignation, description, type), then sends the result to the server with AQuery. When the
 * intent carries a "url" extra, it first asks the server for the dish's last-updated stamp and
 * compares it with the stamp kept in preferences. It then loads the dish fresh, accepts a cached
 * reply, or reads the cached file when offline, and parseDetails builds the pages and the pager.
 * Without the extra, four empty pages are built at once and saving creates a dish. Pages report
 * back through passDataToActivity and updateValues, which copy shared values into every page that
 * exists, and the save menu reads each page to build the request.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.objects.Ingredient;
import com.svenkapudija.imagechooser.AlertDialogImageChooser;
import com.svenkapudija.imagechooser.ImageChooser;
import com.svenkapudija.imagechooser.ImageChooserListener;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ImageChooserListener result and error methods on this class do nothing. The anonymous
 * listener in onActivityResult handles the chosen image, and only onDismiss here acts, by
 * switching on the assignation page's progress.
 */
public class DishDetailEdit extends SherlockFragmentActivity implements ImageChooserListener, ActivityCommunicator{
	/**
	 * url is the dish detail request from the intent, and null marks a new dish. After a
	 * successful create it becomes "", so later saves, back and home treat the dish as existing.
	 * id is the dish id sent with the requests.
	 */
	private String url, id;
	private AsignationEdit asignation;
	private DescriptionEdit description;
	private IngredientsEdit ingredients;
	private DishTypeEdit dishtype;
	/**
	 * These flags are "1"/"0" strings sent to the server unchanged. parseDetails replaces them
	 * with the server's values, and deleteDialog and updateValues change active.
	 */
	private String active = "1";
	protected String favorite = "1";
	protected String precooked = "0";
	private String name, cat2, cat3, cat4;
	private ImageChooser chooser;
	/**
	 * image_change makes createURLNewDish attach the chosen image. update_img is set only by a
	 * refreshing load and is passed to each page built after that load.
	 */
	private boolean image_change = false, update_img = false;
	private AQuery aq;
	private Helper helper;
	private Menu menu;
	private DishDetailHelper dishHelper;
	/**
	 * Both are set from the dish's user_id in parseDetails. For a new dish user_id_string stays
	 * null and user_id stays 0, so the page guards need the null check to tell a new dish from a
	 * user of id 10 or below.
	 */
	private int user_id;
	private String user_id_string;
	
	private PagerAdapter adapter;
    private List<Fragment> fragments;
    private String[] titles;
    private TitlePageIndicator indicator;
    private ViewPager pager;
    
    public FragmentCommunicator fragmentCommunicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		helper = new Helper(this);
		dishHelper = new DishDetailHelper(this, helper, this);
		
		this.setContentView(R.layout.dish_detail);
		this.setSupportProgressBarIndeterminateVisibility(false);
	
	    aq = new AQuery(this);
	    
	    // Request code 1 must match the check in onActivityResult. The activity also listens for
	    // the chooser being dismissed.
	    chooser = new AlertDialogImageChooser(this, 1);
		chooser.setOnDismissListener(this);
		
		// A null url selects the new-dish branch below. Otherwise the pages are built only when
		// the asynchronous requests return, in parseDetails.
		url = getIntent().getStringExtra("url");
		id = getIntent().getStringExtra("id");
		
		if (url != null){
			getLastUpdated();
		}else{
			getSupportActionBar().setTitle(getString(R.string.new_dish));
			fragments = new Vector<Fragment>();
	  
	        // name and cat2 to cat4 are still null here, because only parseDetails sets them. The
	        // pages go in the order ingredients, assignation, description, type, and the page-2
	        // check in setFragments counts on that order.
	        ingredients = IngredientsEdit.newInstance(fillIngredients(null), "1", "1", name, "", cat2, cat3, cat4, update_img, null, "", "0");
	        fragments.add(ingredients);
	        
	        asignation = AsignationEdit.newInstance("1", "1", name, "", "null", "null", "null", "null", "3", "3", "1", "null", update_img, null, "", "0");
	        fragments.add(asignation);
	        
	        String desc = "";
	        description = DescriptionEdit.newInstance("1", "1", name, "null", "null", "null", "null", desc, update_img, null, "", "0");
	        fragments.add(description);
	        
	        dishtype = DishTypeEdit.newInstance("2", "1", "1", name, "",cat2, cat3, cat4, update_img, null, "", "0");
	        fragments.add(dishtype);
	        
	        titles = getResources().getStringArray(R.array.dishes_titles);
	        
	       setFragments();
		}
		
	    //enable the home button on the action bar
	    getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Both callers fill fragments and titles before calling this, since the adapter is built from
	 * them.
	 */
	private void setFragments(){
		pager = (ViewPager) findViewById(R.id.pager);
        adapter = new DishDetailPagerAdapter(getSupportFragmentManager(), fragments, titles);
        
        // Keeps four pages alive on each side of the current one, so no page of four loses its
        // views while the user swipes. Save reads values from each page.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(adapter);
        // Opens on the assignation page when there are four pages. With a single page, ViewPager
        // clamps index 1 to the last item, 0.
        pager.setCurrentItem(1);             

        indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {          
            public void onPageSelected(int position){
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            	// Hides the keyboard on any page but index 2, the description page in the
            	// four-page order, and only while the input method is accepting text.
            	if(titles.length>1 && (position != 2) && (imm.isAcceptingText()))
                	{
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                	}
            }
            
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageScrollStateChanged(int state) {}
        });
        
        // The progress bar stays visible until pages exist, which for an existing dish is after
        // the load returns.
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
    }
	
	/**
	 * Called by the assignation page, with "desc" as fragment. A "category" value must parse as an
	 * integer, or parseInt throws.
	 */
	public void passDataToActivity(String fragment, String param, String value){
		// The other pages exist only for a new dish, or a user above 10.
		if (fragment.equals("desc") && (user_id_string == null || user_id > 10)){
			//send text description to edit frag
			if (param.equals("category")){
				ingredients.setCategory(Integer.parseInt(value));
				description.setCategory(Integer.parseInt(value));
				dishtype.setCategory(Integer.parseInt(value));
			}
			if (param.equals("dish_name")){
				ingredients.setDishName(value);
				description.setDishName(value);
				dishtype.setDishName(value);
			}
		}
	}
	
	private void getLastUpdated(){
		//get last updated date
		AQuery aq = new AQuery(this);
		
		// Local aq and url shadow the fields. This stamp request is separate from the detail url
		// kept in the field.
		String url = getString(R.string.base_url)+"t3=d,22&dish_id="+id+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();	
		// AQuery calls back by method name through reflection, so parseLastUpdate must stay public
		// with the (String, JSONObject, AjaxStatus) signature.
		cb.handler(this, "parseLastUpdate").url(url).type(JSONObject.class);            
		// setSSF is a static AQuery setting, so it applies to every request, not only this
		// callback.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	public void parseLastUpdate(String url, JSONObject json, AjaxStatus status) {
		if (json != null && json.optJSONObject("data") != null) {
			// optString gives "" when "updated" is missing. That fails to parse in
			// checkLastUpdated and forces a fresh load.
			String last_updated = json.optJSONObject("data").optString("updated");
			checkLastUpdated(last_updated);
		}else{
			// No stamp: a cached reply, or else the server, answers.
			getDish(false);
		}
	}

	private void checkLastUpdated(String last_updated){
		// This is empty on the first visit, because only parseDetails writes this key, after a
		// successful load. Parsing "" throws, so the catch below forces a fresh load.
		String updated = helper.getPreferences().getString("dish_" + id + "_updated", "");
		boolean error = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date upd = new Date();
		Date last_upd = new Date();
		
		try {
			last_upd = formatter.parse(last_updated);
			upd = formatter.parse(updated);
		} catch (ParseException e) {
			// If either stamp fails to parse, the dish is refreshed at once without the connection
			// check. error then stops the code below from loading a second time.
			getDish(true);
			error = true;
		}
		
		if (!error){
			//check connection
			if(helper.checkConex()){
				// When the stored stamp is strictly earlier than the server's, the dish is
				// refreshed. When it is equal or later, a cached reply is accepted. Both stamps
				// use the same second-precision pattern.
				if (upd.before(last_upd)){
					getDish(true);
				}else{
					getDish(false);
				}
			}else{
				//if no connection maybe we have it cached!
				AQuery aq = new AQuery(this);
				// No local url exists in this method, so this is the detail url field, the same
				// url getDish requests.
				File json = aq.getCachedFile(url);
								
				if (json != null){
					String aux = helper.readCachedFile(json);
					JSONObject object = null;
					
					try {
						// If parsing fails, object stays null, and parseDetails then shows the
						// unavailable toast and finishes.
						object = new JSONObject(aux);
					} catch (JSONException e) {}
					
					// Calls parseDetails directly, with an empty url and a null status, in place
					// of a network callback.
					parseDetails("", object, null);
				}else{
					this.finish();
					Toast.makeText(this, getResources().getString(R.string.no_available),Toast.LENGTH_SHORT).show();
				}
					
			}
		}
	}
	
	private void getDish(boolean refresh){
		// A refresh sets update_img before sending, so the pages parseDetails builds afterwards
		// receive true. It also passes expire(-1), while the other branch accepts a cached reply.
		if (refresh){
			update_img = true;
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();	
			cb.handler(this, "parseDetails").url(url).expire(-1).type(JSONObject.class);      
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}else{
			
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();	
			// 7*24*60*60*1000 = 604,800,000 ms, one week, which is well within int range.
			cb.handler(this, "parseDetails").url(url).expire(7*24*60*60*1000).type(JSONObject.class);      
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
	}
	
	public void parseDetails(String url, JSONObject json, AjaxStatus status) {
		 if (json != null) {
			 
			 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			 Date date = new Date();
			 // Stores the device's current time as the load stamp. checkLastUpdated compares it
			 // with the server's stamp on the next visit.
			 String dish_updated = formatter.format(date);
			 helper.savePreferencesValue("dish_" + id + "_updated", dish_updated);
			 
			 // Every field is read from data.dish. optJSONObject returns null for a missing key,
			 // so a reply without data or dish throws here.
			 JSONArray ings = json.optJSONObject("data").optJSONObject("dish").optJSONArray("ingredients");
	         active = json.optJSONObject("data").optJSONObject("dish").optString("active");
	         favorite = json.optJSONObject("data").optJSONObject("dish").optString("favorite");
	         precooked = json.optJSONObject("data").optJSONObject("dish").optString("precooked");
	         
	         name = json.optJSONObject("data").optJSONObject("dish").optString("name");
	         String img_url = json.optJSONObject("data").optJSONObject("dish").optString("urlimg");
	         cat2 = json.optJSONObject("data").optJSONObject("dish").optString("cat2");
	         cat3 = json.optJSONObject("data").optJSONObject("dish").optString("cat3");
	         cat4 = json.optJSONObject("data").optJSONObject("dish").optString("cat4");
	         // parseInt throws NumberFormatException if user_id is empty or not numeric.
	         user_id = Integer.parseInt(json.optJSONObject("data").optJSONObject("dish").optString("user_id"));
	         user_id_string = json.optJSONObject("data").optJSONObject("dish").optString("user_id");
	         
	         fragments = new Vector<Fragment>();
	         
	         // With user_id at 10 or below, only the assignation page is added, and ingredients,
	         // description and dishtype stay null. The guards elsewhere rely on this.
	         if (user_id>10){//users with id up to 10 can't see or edit the ingredients
	        	 ingredients = IngredientsEdit.newInstance(fillIngredients(ings), active, favorite, name, img_url, cat2, cat3, cat4, update_img, id, user_id_string, precooked);
	        	 fragments.add(ingredients);
	         }
	         
	         String season = json.optJSONObject("data").optJSONObject("dish").optString("season");
	         String frequency = json.optJSONObject("data").optJSONObject("dish").optString("frequency");
	         String validfor = json.optJSONObject("data").optJSONObject("dish").optString("validfor");
	         String onlyweek = json.optJSONObject("data").optJSONObject("dish").optString("onlyweeks");
	         String dish_difficulty = json.optJSONObject("data").optJSONObject("dish").optString("dish_difficulty");
	         asignation = AsignationEdit.newInstance(active, favorite, name, img_url, cat2, cat3, cat4, season, frequency, validfor, onlyweek, dish_difficulty, update_img, id, user_id_string, precooked);
	         fragments.add(asignation);
	         
	         if (user_id>10){
	        	 String desc = json.optJSONObject("data").optJSONObject("dish").optString("description");
	        	 description = DescriptionEdit.newInstance(active, favorite, name, img_url, cat2, cat3, cat4, desc, update_img, id, user_id_string, precooked);
	        	 fragments.add(description);
	         }
	         
	         if (user_id>10){
	        	 String type_value = json.optJSONObject("data").optJSONObject("dish").optString("weight");
	        	 dishtype = DishTypeEdit.newInstance(type_value, active, favorite, name, img_url, cat2, cat3, cat4, update_img, id, user_id_string, precooked);
	        	 fragments.add(dishtype);
	         }
	        
	         titles = getResources().getStringArray(R.array.dishes_titles);
	         
	         // Keeps one title and pads the array with two empty strings. If the array holds one
	         // title per page in the four-page order, length-3 is index 1, the assignation
	         // position.
	         if (user_id<=10){
	        	 String title = titles[titles.length-3];
	        	 titles = new String[]{title, "", ""};
	         }
	         
	         setFragments();    
		 }else{
			 // A failed request: there is no dish to edit.
			 Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			 finish();
		 }
	}
	
	
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.save_dish, menu);
			
	        // The first menu item is hidden and disabled for a new dish, since there is nothing on
	        // the server to delete or restore yet.
	        if (url == null){
	        	menu.getItem(0).setEnabled(false);
	        	menu.getItem(0).setVisible(false);
	        }
	        // The icon follows active at the moment the menu is built. deleteDialog swaps it later
	        // through the saved menu field.
	        if (active.equals("1")){
	        	menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.eliminar));
	        }else{
	        	menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.recuperar_navbar));
	        }

			// Kept so that deleteDialog can change the first item's icon after a confirmation.
			this.menu = menu;
			return super.onCreateOptionsMenu(menu);
		}
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    // This local shadows the field, so the decisions below read this.url.
		    String url = "";
		    
			switch(item.getItemId())
		    {
		    case android.R.id.home:
		    	// A new dish returns to the Dishes list with CLEAR_TOP. An existing one reopens
		    	// DishDetail with a t3=d,9 request for its id.
		    	if (this.url == null){
		    		Intent intent = new Intent(this, Dishes.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		if (!active.equals("1")){
		    			intent.putExtra("deleted", true);
		    		}
		    		startActivity(intent);
		    	}else{
		    		url = getString(R.string.base_url)+"t3=d,9&id="+id+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		    		Intent intent = new Intent(this, DishDetail.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		intent.putExtra("url", url);
		    		intent.putExtra("id", id);
		    		startActivity(intent);
		    	}
		    break;
		    case R.id.delete:
		    	if (helper.checkConex()){
		    		deleteDialog();
		    	}else{
		    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_edit), Toast.LENGTH_SHORT).show();
		    	}
		    	// Unlike the other cases, this returns the superclass result instead of true.
		    	return super.onOptionsItemSelected(item);
		    case R.id.save:
		    	if(helper.checkConex()){
		    		setSupportProgressBarIndeterminateVisibility(true);
		    		String desc = "";
		    		Vector<Integer> asigs = new Vector<Integer>();
		    		String dish_difficulty = "";
		    		String type_value = "";
		    		
		    		// Limited users go through the smaller update request with a null type, so no
		    		// weight is sent. The method returns before touching description and dishtype,
		    		// which are null for these users.
		    		if (user_id_string != null && user_id <= 10){//users with id up to 10 can't edit the ingredients
		    			//GET ASSIGNATION DATA
			       	 	asigs = asignation.getAsignations();
			       	 	dish_difficulty = asignation.getDishDifficulty();
			       	 	
		    			createURLUpdateDish(asigs, dish_difficulty, null);
		    			return true;
		    		}
		    		//GET DESCRIPTION DATA
		    		desc = description.getDescription();
		    		// Newlines are sent as <br/>, for example "a\nb" becomes "a<br/>b".
		    		desc = desc.replace("\n", "<br/>");
		    		   
		    		//GET ASSIGNATION DATA
		    		asigs = asignation.getAsignations();
		    		dish_difficulty = asignation.getDishDifficulty();
		    		   
		    		//GET TYPE DATA
		    		type_value = dishtype.getType();
		    		   
		    		// The same builder serves both paths. The flag picks the create or the update
		    		// action inside it.
		    		if (this.url == null){
		    			createURLNewDish(desc, asigs, dish_difficulty, type_value, true);
		    		}else{
		    			createURLNewDish(desc, asigs, dish_difficulty, type_value, false);
		    		}
		    	}else{
		    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
		    	}
		    break;
	
		    default:
	            return super.onOptionsItemSelected(item);
		    }
			
		    return true;
		}
	
	 private void createURLUpdateDish(Vector<Integer> asigs, String dish_difficulty, String type_value){
         // The asignation vector is read by position: 0 season, 1 frequency, 2 onlyweeks, 3
         // validfor. It needs at least four entries or get throws.
         String season = "&season="+Integer.toString(asigs.get(0));
         String validfor = "&validfor="+Integer.toString(asigs.get(3));
         String onlyweeks = "&onlyweeks="+Integer.toString(asigs.get(2));
         String frequency = "&frequency="+Integer.toString(asigs.get(1));
         String dish_difficulty_value = "&dish_difficulty="+ dish_difficulty;
         String type = "";
         
         // Save passes null here, so this request never carries a weight value.
         if (type_value != null){
        	 type = "&weight="+ type_value;
         }
         
         // Values are appended without URL encoding. With no params set, AQuery sends this as a
         // GET.
         String url = getString(R.string.base_url)+"t3=d,15&"+
		                   								"dish_id="+ id+
		                   								season+
		                   								validfor+
		                   								onlyweeks+
		                   								frequency+
		                   								dish_difficulty_value+
		                   								type+
		                   								"&active="+ active +
		                   								"&favorite="+ asignation.getFavorite()+ 
		                	   							"&precooked="+ asignation.getPrecooked()+
		                   								"&lang="+ helper.getLang()+
		                   								"&cmd-app="+ helper.getCmdApp()+
		                   								"&app-key-order=1&app-key-cmd="+ helper.getAppKeyCmd();
           
           AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
           cb.handler(this, "parseResultUpdateDish").url(url).type(JSONObject.class);           
       	   AjaxCallback.setSSF(helper.getSSL());
		   aq.auth(helper.getAuthHandle()).ajax(cb);
	 }
     
     /**
      * Only a non-null reply stops the spinner. An ERROR code shows the cat_clasif text from
      * status.msgerr.
      */
     public void parseResultUpdateDish(String url, JSONObject json, AjaxStatus status) {
         if (json != null) {
        	 setSupportProgressBarIndeterminateVisibility(false);
	    	 if (json.optJSONObject("status").optString("code").equals("ERROR")){
	    		 Toast.makeText(getApplicationContext(), json.optJSONObject("status").optJSONObject("msgerr").optString("cat_clasif"), Toast.LENGTH_SHORT).show();
	    	 }else{
	    		 Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
	    	 }
         }   
     }
	 
	 /**
	  * Most fields travel as request params. Ingredients go into the URL as repeated array keys,
	  * URL-encoded. Validation runs after the params, including any image file, are
	  * built but before anything is sent. On failure the spinner stops and the joined messages are
	  * shown.
	  */
	 private void createURLNewDish(String desc, Vector<Integer> asigs, String dish_difficulty, String type, boolean new_dish){
         // Action t3=d,4 creates a dish and t3=d,5 updates one. For an update, the dish id travels
         // as the "id" param.
         String url = getString(R.string.base_url);
    	 
    	 if (new_dish)
       		  url += "t3=d,4";
         else
       		  url += "t3=d,5";
         
    	 Map<String, Object> params = new HashMap<String, Object>();
    	 
    	 // The chosen bitmap is written to a file first, so the request carries the file itself.
    	 // With a File in params, AQuery sends a multipart POST.
    	 if (image_change)
    		 params.put("img", new File(saveFile(asignation.getImageBitmap())));
    	 
    	 if (!new_dish)
    		 params.put("id", id);
    	 
         params.put("name", asignation.getName());
         // "Usuario" is sent when no user name is stored.
         params.put("author", helper.getPreferences().getString("user_name", "Usuario"));
         params.put("cat_clasif",  asignation.getCategory());
         if (!desc.equals("null"))
        	 params.put("description", desc);
         // cat4 is sent only when the family is neither null nor empty.
         if (asignation.getFamily() != null && !asignation.getFamily().equals(""))
        	 params.put("cat4",  asignation.getFamily());
         params.put("season", Integer.toString(asigs.get(0)));
         params.put("validfor", Integer.toString(asigs.get(3)));
         params.put("onlyweeks", Integer.toString(asigs.get(2)));
         params.put("frequency", Integer.toString(asigs.get(1)));
         params.put("dish_difficulty", dish_difficulty);
         params.put("weight", type);
         params.put("favorite", asignation.getFavorite());
         params.put("active", active);
         params.put("precooked", asignation.getPrecooked());
         // The map keeps one value per key, so this put replaces the description put above.
         params.put("description", description.getDescription().replace("\n", "<br/>"));
         // Example: "olive oil", 2, "tbsp" becomes
         // "&ingredient[]=olive%20oil&quantity[]=2&measure[]=tbsp".
         url += createIngredients(ingredients.getIngredients());
         
         params.put("cmd-app", helper.getCmdApp());
         params.put("app-key-order", 1);
         params.put("app-key-cmd", helper.getAppKeyCmd());
         params.put("lang", helper.getLang());
         
         // The asignation values come from Integer.toString, which never returns null or "". So
         // only name, category, difficulty and type can fail here.
         String error = checkDetails(asignation.getName(), asignation.getCategory(), Integer.toString(asigs.get(3)), 
        		 Integer.toString(asigs.get(0)), Integer.toString(asigs.get(2)), Integer.toString(asigs.get(1)), dish_difficulty, type);
         
         if (error.equals("")){
        		 // The spinner started in onOptionsItemSelected stops in parseResultNewDish, and
        		 // only when a reply arrives.
        		 AQuery aq = new AQuery(getApplicationContext());
		         AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		         cb.handler(this, "parseResultNewDish").url(url).params(params).type(JSONObject.class);          
		         AjaxCallback.setSSF(helper.getSSL());
				aq.auth(helper.getAuthHandle()).ajax(cb);        
         }else{
        	 setSupportProgressBarIndeterminateVisibility(false);
        	 // The message is the error_dish string followed by the messages checkDetails joined.
        	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_dish)+" "+ error, Toast.LENGTH_SHORT).show();
         }
	 }
	 
	 private void deleteDialog(){
	     String msg = "";
	     if (active.equals("1"))
	    	 msg = getString(R.string.delete_dish);
	     else
	    	 msg = getString(R.string.restore_dish);
	 	  
	      // The click listener's own parameter is named id and shadows the field, so the field is
	      // copied to dish_id here.
	      final String dish_id = id;
	 	  
	      // Not cancelable, so only the two buttons close the dialog.
	      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
	      builder.setTitle(getResources().getString(R.string.atention))
	                	 .setMessage(msg)
	                	 .setCancelable(false)
	                	 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	            			 public void onClick(DialogInterface dialog, int id) {
	            				 // doActive receives the value held before the flip. The icon and
	            				 // active then flip locally without waiting for any result.
	            				 dishHelper.doActive(active, user_id_string, dish_id);
	            				 if (active.equals("1")){
	            					 menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.recuperar_navbar));
	            					 active = "0";
	            				 }else{
	            					 menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.eliminar));
	            					 active = "1";
	            				 }
	            			 }
            		 })
                	 .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            			 public void onClick(DialogInterface dialog, int which) {
	            				 dialog.dismiss();
	            			 }
                	 });                          
	          AlertDialog alert = builder.create();
	 	  
	          alert.show();
	 }
	 
	 protected void doFavorite(final String favorite){
			dishHelper.doFavorite(favorite, user_id_string, id);
	 }
	 
	 protected void doPrecooked(final String precooked){
			dishHelper.doPrecooked(precooked, user_id_string, id);
	 }
	 
	 /**
	  * Returns "1" for "0" and "0" for anything else, so "1" gives "0" and "" gives "0". A null
	  * value throws.
	  */
	 public String switchValues(String value){
		 return value.equals("0") ? "1" : "0";
	 }
	 
	 public void updateValues(String param, String value){
		if (param.equals("favorite")){
			asignation.setFavorite(value);
			// The same page guard used in passDataToActivity applies here.
			if (user_id_string == null || user_id > 10){
				ingredients.setFavorite(value);
				description.setFavorite(value);
				dishtype.setFavorite(value);
			}
		}else if (param.equals("precooked")){
			asignation.setPrecooked(value);
			if (user_id_string == null || user_id > 10){
				ingredients.setPrecooked(value);
				description.setPrecooked(value);
				dishtype.setPrecooked(value);
			}
		}else if (param.equals("active")){
			// Only the field changes. The menu icon is left as it is.
			this.active = value;
		}
	 }
	 
	 /**
	  * Appends one message per missing field, with a space before each but the first. An empty
	  * name and a category of "0" give the no_name text, a space, and then the no_category text.
	  * An empty result means the details are valid.
	  */
	 private String checkDetails(String name, String category, String validfor, String season, String onlyweeks, String frequency, String dish_difficulty, String type_value)
	 {
		 String error = "";
			if(name==null || name.equals("")){	 
				error+=getResources().getString(R.string.no_name);
			}
			// Besides null and "", the category values "-1" and "0" count as no category.
			if(category==null || category.equals("") || category.equals("-1") || category.equals("0")){	 
				error+=" "+getResources().getString(R.string.no_category);
			}
			if(validfor==null || validfor.equals("")){	 
				error+=" "+getResources().getString(R.string.no_validfor);
			}
			if(season==null || season.equals("")){	 
				error+=" "+getResources().getString(R.string.no_season);
			}
			if(onlyweeks==null || onlyweeks.equals("")){	 
				error+=" "+getResources().getString(R.string.no_onlyweeks);
			}
			if(frequency==null || frequency.equals("")){	 
				error+=" "+getResources().getString(R.string.no_frequency);
			}
			if(dish_difficulty==null || dish_difficulty.equals("")){	 
				error+=" "+getResources().getString(R.string.no_dish_difficulty);
			}
			if(type_value==null || type_value.equals("")){	 
				error+=" "+getResources().getString(R.string.no_type);
			}
			
		 return error;
	 }
	 
	 /**
	  * Only a non-null reply stops the spinner. On ERROR, the status warning text is shown.
	  */
	 public void parseResultNewDish(String url, JSONObject json, AjaxStatus status) {
         if (json != null) {
        	 setSupportProgressBarIndeterminateVisibility(false);
	    	 if (json.optJSONObject("status").optString("code").equals("ERROR")){
	    		 Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("warning") , Toast.LENGTH_SHORT).show();
	    	 }else{
	    		 if (this.url == null){
	    			 Toast.makeText(getApplicationContext(), getResources().getString(R.string.created), Toast.LENGTH_SHORT).show();
	    		 }else{
	    			 Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show(); 
	    		 }
	    		 
	    		 // Setting url to "" marks the dish as existing. The next save sends t3=d,5, and
	    		 // back and home open DishDetail.
	    		 this.url = "";
	    		 // The id comes from the reply, so a dish just created is updated and opened by
	    		 // its new server id.
	    		 id = json.optJSONObject("data").optString("id");
	    	 }
         }   
     }

	  
	 
	 /**
	  * Every save writes to the same aux.jpg in the app's files directory at JPEG quality 70. The
	  * path is returned even if writing failed.
	  */
	 private String saveFile(Bitmap bitmap){
  		// Store image as JPEG in the app's files location
 		FileOutputStream out = null;
 		try {
 			out = new FileOutputStream(getFilesDir() + File.separator + "aux.jpg");
 			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
 		} catch (Exception e) {
 			e.printStackTrace();
 		} finally {
 			try {
 				if (out != null) {
 					out.close();
 				}
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
 		return getFilesDir() + File.separator + "aux.jpg";
  	}
	 
	 /**
	  * Returns "" for an empty vector. Otherwise each ingredient adds three keys, so two
	  * ingredients produce six.
	  */
	 private String createIngredients(Vector<Ingredient> ings){
		 //ORDER IS ingredient -> quantity -> measure
		 String ingredients = "";
		 
		 for (int i=0; i<ings.size(); i++){	 
			ingredients += "&ingredient[]="+Uri.encode(ings.get(i).getIngredient()); 
			ingredients += "&quantity[]="+Uri.encode(ings.get(i).getQuantity());
			ingredients += "&measure[]="+Uri.encode(ings.get(i).getMeasure());
		 }
		 
		 return ingredients;
	 }

	 /**
	  * Both branches return the same vector. A null array, as for a new dish, gives an empty one.
	  */
	 private Vector<Ingredient> fillIngredients(JSONArray ingredients){

		Vector<Ingredient> ings = new Vector<Ingredient>();

		//no ingredients when creating a new dish
		if (ingredients != null){			
			for (int i=0; i<ingredients.length(); i++){
				String quantity = ingredients.optJSONObject(i).optString("quantity");
				String measure = ingredients.optJSONObject(i).optString("measure");
				String ingredient = ingredients.optJSONObject(i).optString("ingredient");
				// The server's ingredient id is kept alongside quantity, measure and name.
				String id = ingredients.optJSONObject(i).optString("id");
				
				Ingredient ing = new Ingredient(id, quantity, measure, ingredient);
				ings.add(ing);
			}
			
			return ings;
		}else{
			return ings;
		}
		
	 }
	 
	 
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		  super.onActivityResult(requestCode, resultCode, data);
	      // 1 is the request code given to the chooser in onCreate. Other results are only passed
	      // to the superclass.
	      if (requestCode == 1){
	          chooser.onActivityResult(getApplicationContext(), data, new ImageChooserListener() {
				
				public void onResult(Bitmap image, File savedImage) {
					// Set before the pages receive the image, so the next save attaches the file.
					image_change = true;
					// The pages receive the screen width in pixels together with the bitmap and
					// its saved file.
					DisplayMetrics metrics = DishDetailEdit.this.getResources().getDisplayMetrics();
					
					asignation.recieveImage(image, savedImage, metrics.widthPixels);
					// The other pages exist only for a new dish, or a user above 10.
					if (user_id_string == null || user_id > 10){
						ingredients.recieveImage(image, savedImage, metrics.widthPixels);
						description.recieveImage(image, savedImage, metrics.widthPixels);
						dishtype.recieveImage(image, savedImage, metrics.widthPixels);
					}
				}
				
				public void onError(String message) {
					// A failed pick clears the assignation page's image.
					asignation.setImage("");
				}

				public void onDismiss() {}
	          });
	      }
	}
	
	@Override
	public void onBackPressed(){
		// The superclass call finishes the activity. For an existing dish, DishDetail is then
		// started with CLEAR_TOP.
		super.onBackPressed();
		
		 if (this.url == null){
	    		this.finish();
	    	}else{
	    		String url = getString(R.string.base_url)+"t3=d,9&id="+ id+"&cmd-app="+ helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
	    		Intent intent = new Intent(this, DishDetail.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		intent.putExtra("url", url);
	    		intent.putExtra("id", id);
	    		startActivity(intent);
	    	}
	}
	
	// NO-OP
	@Override
	public void onResult(Bitmap image, File savedImages){}

	// NO-OP	
	@Override
	public void onError(String message){}

	//image chooser dismissed
	@Override
	public void onDismiss() {
		// Runs when the chooser dialog closes.
		asignation.setProgress(true);
	}
	
	 @Override
	    public void onStart() {
	        super.onStart();
	        // The analytics start here pairs with the stop in onStop. The Woopra screen event is
	        // sent on every start, not only on the first.
	        EasyTracker.getInstance(this).activityStart(this); 
	        
	        WoopraManager woopra = new WoopraManager(helper);
		    woopra.sendEvent("Dish Detail Edit Screen", "Dish Detail Edit Screen");
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this); 
	  }

	
}
