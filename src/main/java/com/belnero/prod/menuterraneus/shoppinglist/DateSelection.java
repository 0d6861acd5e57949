/*
 * Lets the user pick a start date and then a finish date from a 14-day grid that ends at the last
 * menu date, and passes both to DishSelection along with the parsed menu. onCreate checks the
 * connection and calls newGetMenu, which asks the server for the menu changed since a stored date,
 * or reads the saved copy when no connection is found. The answer returns through newParseMenu,
 * which keeps the saved menu file current and then either fills the grid with setDates or offers
 * to generate a menu. The finish flag splits the screen into two phases: the action bar's next
 * item moves to the finish phase and runs setDates again, and home steps back.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.menu.ParserMenu;
import com.belnero.prod.menuterraneus.objects.ParsedMenu;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class DateSelection extends SherlockActivity{

	private Helper helper;
	/**
	 * Replaced by the server menu in newParseMenu; its date list drives setDates and the whole
	 * object goes to DishSelection.
	 */
	private ParsedMenu parsed;

	private Menu menu;
	/**
	 * Phase flag: false while the start date is chosen, true while the finish date is chosen.
	 * Click listeners read it at click time, so they follow the current phase.
	 */
	private boolean finish = false;

	/**
	 * Kept as yyyy-MM-dd text; null until a cell is clicked or matched from the intent extras.
	 */
	private String start_date;
	private String finish_date;

	/**
	 * The cells currently drawn as selected, kept so that a new pick can reset the old cell's
	 * background.
	 */
	private TextView start_view;
	private TextView finish_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_selection);

		helper = new Helper(this);
		parsed = new ParsedMenu();

		getSupportActionBar().setHomeButtonEnabled(true);

		if(helper.checkConex()){
			newGetMenu();
		} else {
			Toast.makeText(this, getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void newGetMenu() {
		AQuery aq = new AQuery(this);

		String menu_updated = helper.getPreferences().getString("menu_update", "");
		boolean profile_updated = helper.getPreferences().getBoolean("profileUpdated", false);

		String url = getString(R.string.base_url)+"t3=m,12&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1"+"&app-key-cmd="+helper.getAppKeyCmd();

		// The stored update date is sent only while the profile is unchanged. Otherwise the
		// request falls back to the start of the current year, so the whole year's menu comes
		// back.
		if(!menu_updated.equals("") && !profile_updated){
			url = url+"&menu_updated_date="+menu_updated;
		} else {
			// Setting the day of year to its minimum and then the time to midnight turns any
			// moment in a year into that year's first day at 00:00:00, printed as yyyy-01-01
			// 00:00:00.
			DateTime startYear = new DateTime();
			startYear = startYear.dayOfYear ().withMinimumValue();
			startYear = startYear.withTimeAtStartOfDay(); //To set the time to midnight
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			menu_updated = fmt.print(startYear);
			url = url+"&menu_updated_date="+menu_updated;
		}

		if(helper.checkConex()){
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// The same URL comes again until the stored date changes, so, as PagerMenu does for a
			// changed menu, expire(-1) asks the server every time; the file cache is still written.
			cb.handler(this, "newParseMenu").url(url).expire(-1).fileCache(true).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);

		} else {
			// Offline path: the menu that newParseMenu last wrote to menu_saved in the AQuery
			// cache directory is used in place of a server answer.
			File json = aq.getCachedFile( AQUtility.getCacheDir(this).getAbsolutePath() + "/menu_saved");
			if (json == null){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				this.finish();
			} else {
				String aux = helper.readCachedFile(json);

				// If the saved text is not valid JSON, object stays null and newParseMenu does
				// nothing, so the grid stays hidden behind the progress bar.
				JSONObject object = null;
				try {
					object = new JSONObject(aux);
				} catch (JSONException e) {
				}
				newParseMenu("", object, null);
			}
		}
	}

	/**
	 * AQuery calls this by name through cb.handler(this, "newParseMenu"), so it must stay public
	 * with this signature. A null response, or one without "data", is ignored.
	 */
	public void newParseMenu(String url, JSONObject json, AjaxStatus status){
		if(json != null && json.optJSONObject("data") != null){
			// UPDATED means the server has nothing newer, so the menu is read back from the file
			// written by an earlier answer.
			if(json.optJSONObject("data").optString("code").equals("UPDATED")){
				//El menú ya está actualizado, volvemos a leer del archivo.
				AQuery aq = new AQuery(this);
				File jsonFile = aq.getCachedFile( AQUtility.getCacheDir(this).getAbsolutePath() + "/menu_saved");
				String aux = helper.readCachedFile(jsonFile);
				try {
					json = new JSONObject(aux);
				} catch (JSONException e) {}
			} else {
				// Any other answer is a full menu and overwrites menu_saved, which later UPDATED
				// answers and the offline path read.
				File cache = new File( AQUtility.getCacheDir(this).getAbsolutePath() + "/menu_saved");
				AQUtility.write(cache, json.toString().getBytes());
			}
			parsed = new ParserMenu(this).parseMenu(json, null);

			// An empty date list leaves no last menu date for setDates to work from, so the
			// generate dialog is offered instead.
			if(parsed.getDates().size()>0){
				setDates();
			} else {
				//No hay menús por lo que mostramos un dialog direccionando a la generación de nuevo menú.

				generateDialog();
			}
		}
	}

	private void generateDialog() {
		final AlertDialog.Builder generateDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
		generateDialog.setTitle(getResources().getString(R.string.generate_menu_tag));
		generateDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				helper.generateMenu(parsed.getSons(), parsed.getSon_id(), parsed.getSchool_id());
			}
		});
		generateDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// With CLEAR_TOP, if ShoppingList is already in the task, the activities above it,
				// this one included, are closed.
				Intent intent = new Intent(getApplicationContext(), ShoppingList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		AlertDialog dialog = generateDialog.create();
		dialog.show();
	}

	private void setDates(){
		final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		final DateTime now = new DateTime();
		// A date-only pattern parses to midnight, so every cell date below is also at midnight and
		// the equals tests compare whole days.
		final DateTime date = formatter.parseDateTime(parsed.getDates().get(parsed.getDates().size()-1)); //Take the last menu

		int index = 0;

		// Cell i shows the last date minus (14-i) days. If the last date is the 20th, day_1 shows
		// 7 and day_14 shows 20.
		for(int i=1;i<15;i++){
			final int j = i;  //For inner final variable

			int view_id = this.getResources().getIdentifier("day_"+Integer.toString(i), "id", this.getPackageName());
			final TextView day = (TextView) findViewById(view_id);
			day.setText(Integer.toString(date.minusDays(14-i).getDayOfMonth()));
			
			//We must check if there is a starting date or a finishing date set.
			if(!finish && (getIntent().getStringExtra("start_date")!= null)){
				DateTime start_date = formatter.parseDateTime(getIntent().getStringExtra("start_date"));
				if(date.minusDays(14-i).equals(start_date)){
					day.setBackgroundDrawable(getResources().getDrawable(R.drawable.date_selected_bkg));
					this.start_date = formatter.print(date.minusDays(14-i));
					start_view = day;
				}
			}
			
			if(finish && (getIntent().getStringExtra("finish_date")!= null)){
				DateTime finish_date = formatter.parseDateTime(getIntent().getStringExtra("finish_date"));
				if(date.minusDays(14-i).equals(finish_date)){
					day.setBackgroundDrawable(getResources().getDrawable(R.drawable.date_selected_bkg));
					this.finish_date = formatter.print(date.minusDays(14-i));
					finish_view = day;
				}
			}

			// Records today's cell; if today falls outside the 14 days, index stays 0.
			if(now.withTimeAtStartOfDay().equals(date.minusDays(14-i).withTimeAtStartOfDay())){
				index = i;
			}

			// A new listener is set on every pass, so after the phase switch it replaces the one
			// set earlier.
			day.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Check if the date selected has menu or not.
					if(!((TextView)v).getText().toString().equals(""))
					if(!finish){
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.date_selected_bkg));
						start_date = formatter.print(date.minusDays(14-j));
						// The old start cell is reset only when it is a different cell; otherwise
						// the new highlight would be cleared.
						if(start_view != null && start_view != v){
							start_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_borders));
						}
						start_view = (TextView) v;
					} else {
						DateTime aux = formatter.parseDateTime(start_date);

						DateTime selected_date = date.minusDays(14-j).withTimeAtStartOfDay();

						//To be sure that the finish date is after the starting one
						if (aux.withTimeAtStartOfDay().isBefore(selected_date) || aux.withTimeAtStartOfDay().isEqual(selected_date)){
							v.setBackgroundDrawable(getResources().getDrawable(R.drawable.date_selected_bkg));
							finish_date = formatter.print(date.minusDays(14-j));
							// The old finish cell keeps its highlight when it is also the start
							// cell.
							if(finish_view != null && finish_view != start_view && finish_view != v){
								finish_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_borders));
							}
							finish_view = (TextView) v;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.before_date), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		
		// Greys out and empties the days before today. With index 0 or 1, no cell changes.
		for(int i=1;i<index;i++){
			int view_id = this.getResources().getIdentifier("day_"+Integer.toString(i), "id", this.getPackageName());
			TextView day = (TextView) findViewById(view_id);
			day.setBackgroundDrawable(getResources().getDrawable(R.drawable.date_deactivate_bkg));
			day.setText("");
		}

		((LinearLayout)findViewById(R.id.date_layout)).setVisibility(LinearLayout.VISIBLE);
		((ProgressBar)findViewById(R.id.progress)).setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.date_selection, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(this.menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// In the start phase home closes the screen. In the finish phase it drops the finish
			// pick and returns to the start phase without redrawing the grid.
			if(!finish){
				finish();
			} else {
				if(finish_date != null){
					finish_date = null;
					if(finish_view != null && finish_view != start_view){
						finish_view.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_borders));
					}
				}
				finish = false;
				getSupportActionBar().setTitle(getString(R.string.start_date));
			}
			break;
		case R.id.next:
			if(!finish){
				// Moving on needs a start date; setDates then runs in the finish phase so that the
				// finish extra can be matched.
				if(start_date != null){
					getSupportActionBar().setTitle(getString(R.string.finish_date));
					finish = true;

					setDates();

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_selected_date), Toast.LENGTH_SHORT).show();
				}
			} else {
				if(finish_date != null){
					// DishSelection receives the parsed menu and both yyyy-MM-dd dates; CLEAR_TOP
					// closes any activities above an existing DishSelection.
					Intent intent = new Intent(this, DishSelection.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("parsed_menu", parsed);
					intent.putExtra("start_date", start_date);
					intent.putExtra("finish_date", finish_date);

					startActivity(intent);	
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_selected_date), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// helper is set in onCreate, which runs before onStart, so the event can use it here.
		EasyTracker.getInstance(this).activityStart(this);
		new WoopraManager(helper).sendEvent("Shopping List Date Selection Screen", "Shopping List Date Selection Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
