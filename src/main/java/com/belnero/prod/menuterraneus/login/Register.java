/*
 * Registers a new account, either from a validated form or through a Facebook profile, and then
 * logs the user in. onCreate loads the country list into the spinner and wires the buttons. The
 * create button validates the form in doRegister and posts it. On success parseRegister calls
 * doLogin, and parseAuthentication stores the user in preferences and opens PagerProfile. The
 * Facebook path opens or reuses the active Session, reads the profile in facebookRequest and hands
 * it to helper.facebookAuth, whose listener may open a FacebookLoginDialog.
 */
package com.belnero.prod.menuterraneus.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.BuildConfig;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.ResultsListener;
import com.belnero.prod.menuterraneus.profile.PagerProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods parseCountries, parseRegister and parseAuthentication are AQuery reply
 * handlers, reached by name through cb.handler(this, ...), so renaming them breaks the requests
 * that name them.
 */
public class Register extends SherlockActivity {

	private CheckBox check_legal;
	private RelativeLayout progress;
	private EditText name, birth_date, zip_code, password, email; 
	private Spinner country;
	/**
	 * Maps a country display name to its code, the reverse of the server's values object; it stays
	 * null until a parseCountries reply holds country values.
	 */
	private HashMap<String, String> countries;
	/**
	 * Birth date as yyyy-MM-dd for the server, set only by the date picker; if the user never
	 * picks one it stays null and no birth parameter is sent.
	 */
	private String date_value;
	private Helper helper;
	
	/**
	 * Keeps repeated touch events on the birth date field from opening more than one picker; the
	 * picker's dismiss listener sets it back to false.
	 */
	private boolean showing = false;
	/**
	 * Profile values from the Graph reply, kept in fields so the helper listener can later pass
	 * them to FacebookLoginDialog.
	 */
	private String facebookMail, facebookName, facebookToken, facebookBirthday, facebookLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be requested before setContentView; it enables the action bar spinner that
        // doRegister turns on and parseRegister turns off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		setContentView(R.layout.register);
		setSupportProgressBarIndeterminateVisibility(false);
		
		helper = new Helper(this);
		// Runs after helper is created, because getCountries reads the helper's SSL factory and
		// auth handle.
		getCountries();
		
		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		zip_code = (EditText) findViewById(R.id.zipcode);
		check_legal = (CheckBox) findViewById(R.id.terms_check);
		country = (Spinner) findViewById(R.id.country);
		progress = (RelativeLayout) findViewById(R.id.progress);  
		
		birth_date = (EditText) findViewById(R.id.birth_date);
		// Opens the picker on touch and returns false, so the field still receives the touch as
		// usual.
		birth_date.setOnTouchListener(new View.OnTouchListener(){
    		public boolean onTouch(View v, MotionEvent event) {
    		    if (v == birth_date && !showing){ 
    		    	dateDialog();
    		    	showing = true;
    		    } 
    		    return false;
    		}});
		
		Button create = (Button) findViewById(R.id.create_account);
		create.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// When helper.checkConex() returns false only a toast is shown and no request is
				// sent.
				if (helper.checkConex()){
					doRegister();
				} else 
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show(); 
			} 
		});
		
		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				termsDialog();
			}
		});
		
		// Debug builds only: the Facebook SDK logs then include access tokens.
		if (BuildConfig.DEBUG)
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		
		ImageView facebook = (ImageView) findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				progress.setVisibility(View.VISIBLE);
				// Marks the Facebook flow as started, so that a later cancel or denial in
				// onSessionStateChange is reported to the user.
				pendingAction = PendingAction.DO_REGISTER;
				
				// An open active session goes straight to the profile request. Otherwise (none, or a
				// closed one) a new session is made active and opened, and the callback issues the
				// request once the state is OPENED.
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(Register.this);
					Session.setActiveSession(session);
					session.openForRead(new Session.OpenRequest(Register.this).setCallback(callback).setPermissions(PERMISSIONS));
				} else
					facebookRequest(session);
			}
		});
	}

	/**
	 * Set to DO_REGISTER by the Facebook tap and set back to NONE only after a cancel or a denied
	 * authorization.
	 */
	private PendingAction pendingAction = PendingAction.NONE;

	private enum PendingAction {NONE, DO_REGISTER}

	private static final List<String> PERMISSIONS = Arrays.asList("email, user_about_me, user_birthday, user_location");

	/**
	 * Routes every state change of the session opened by the Facebook tap to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * A cancel or denied authorization after the Facebook tap (which sets the pending action)
	 * hides the overlay, shows the dialog and clears the action. OPENED and OPENED_TOKEN_UPDATED
	 * fetch the profile. All other states are ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {	
		if (pendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).
			setTitle(R.string.cancel).
			setMessage(R.string.permission_not_granted).
			setPositiveButton(R.string.ok, null).
			show();
			progress.setVisibility(View.GONE);
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED)
			facebookRequest(session);
	}
	
	private void facebookRequest(final Session session){
		// Fetches the current user's profile asynchronously; a null user in the reply is ignored.
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null){
					// Registration needs an email, so a profile without one hides the overlay and
					// shows a toast instead.
					if (user.getProperty("email") != null){
						facebookMail = user.getProperty("email").toString();
						facebookName = user.getName();
						facebookToken = session.getAccessToken();

						// The Graph birthday arrives as MM/dd/yyyy and is re-printed as
						// dd-MM-yyyy, e.g. "03/25/1980" becomes "25-03-1980". A missing one is "".
						facebookBirthday = "";
						if (user.getBirthday() != null) {
							DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
							DateTime birth = dtf.parseDateTime(user.getBirthday());
							
							dtf = DateTimeFormat.forPattern("dd-MM-yyyy");
							facebookBirthday = dtf.print(birth);
						}
						
						facebookLocale = user.getProperty("locale").toString();

						// The listener is registered before facebookAuth is called. Any result hides
						// the overlay; only a Boolean one opens the Facebook login dialog.
						helper.setListener(new ResultsListener() {
							public void onResultsSucceeded(Object result) {
								progress.setVisibility(View.GONE);
								if (result instanceof Boolean) {					
									FacebookLoginDialog dialog = new FacebookLoginDialog(Register.this, facebookMail, facebookName, facebookToken, facebookBirthday, facebookLocale);
									dialog.facebookDialog();
								}
							}        
						});

						// Sends the profile values just read, with the same birthday string that
						// is later passed to the dialog.
						helper.facebookAuth(facebookMail, facebookName, null, null, facebookToken, facebookBirthday);
					} else {
						progress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), getString(R.string.no_email_fb), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		final String NAME = "name";
		final String ID = "id";
		final String PICTURE = "picture";	
		final String EMAIL = "email";
		final String FIELDS = "fields";
		// Names the Graph fields explicitly, joined into one list such as
		// "id,name,picture,email,birthday,..."; the birthday and locale read in the callback
		// depend on being listed here.
		String REQUEST_FIELDS = TextUtils.join(",", new String[] { ID , NAME, PICTURE, EMAIL, "birthday", "first_name", "last_name", "middle_name", "locale","location" });
		Bundle parameters = new Bundle();
		parameters.putString(FIELDS, REQUEST_FIELDS);         
		request.setParameters(parameters);
		// Returns at once; onCompleted runs when the reply arrives.
		request.executeAsync();
	}
	
	/**
	 * Passes the result of the Facebook login screen back to the active Session, so the open
	 * started by the Facebook tap can finish and reach the status callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		session.onActivityResult(this, requestCode, resultCode, data);
		if (session.getState() == SessionState.OPENED){
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(Arrays.asList("email", "user_birthday", "user_location"));
			request.setCallback(callback);
		}
	}
	
	// Request the country list
	private void getCountries(){
		// The reply is delivered to parseCountries by method name.
		String url = getString(R.string.base_url)+"t3=u,1";
		AQuery aq = new AQuery(getApplicationContext());
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseCountries").url(url).type(JSONObject.class);
		// setSSF is called on the AjaxCallback class, before the request is issued, so the request
		// uses the helper's socket factory.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	/**
	 * A null json means the request failed and, like a reply without "data" or without the
	 * country values, leaves the spinner untouched.
	 */
	public void parseCountries(String url, JSONObject json, AjaxStatus status){
		JSONObject data = json == null ? null : json.optJSONObject("data");
		JSONObject formparams = data == null ? null : data.optJSONObject("formparams");
		JSONObject countryParam = formparams == null ? null : formparams.optJSONObject("country");
		if (countryParam != null && countryParam.optJSONObject("values") != null) {
			String key, value;
			// Each successful reply builds a new map and replaces any earlier one.
			countries = new HashMap<String, String>();
			JSONObject values = countryParam.optJSONObject("values");
			Iterator<String> iter = values.keys();
			while (iter.hasNext()) {
				key = iter.next();
				try {
					value = (String) values.get(key);
					// Stored reversed, display name to code: values {"ES": "Spain"} gives "Spain"
					// mapped to "ES", which lets doRegister turn the spinner selection back into a
					// code. Two codes with the same display name keep whichever is iterated last.
					countries.put(value, key);
				} catch (JSONException e) { }
			}

			helper.setCountrySpinner(countries, "", country);
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are 0-based and Joda's are 1-based: picking 25 March 1980 arrives
			// as (1980, 2, 25), giving date_value "1980-03-25" and the field text "25-03-1980".
			DateTime date = new DateTime(year, (monthOfYear+1), dayOfMonth, 0, 0);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			date_value = fmt.print(date);
			
			fmt = DateTimeFormat.forPattern("dd-MM-yyyy");
			birth_date.setText(fmt.print(date));
		}
	};

	private void dateDialog(){
		// The picker opens on 1 January 1975, since month 0 is January.
		DatePickerDialog dateDialog = new DatePickerDialog(this, mDateSetListener, 1975, 0, 1);
		dateDialog.show();
        // Clearing the flag on any dismiss, whether after a date is set or after a cancel, lets
        // the next touch open a new picker.
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });
	}

	private void doRegister(){
		// The name is sent as typed, while the password and email are trimmed; the checks below
		// read the raw field text again.
		final String name_value = name.getText().toString();
		final String pass_value = password.getText().toString().trim();
		final String email_value = email.getText().toString().trim();

		final String zipcode_value = zip_code.getText().toString();
		// The spinner holds display names; the server expects the code mapped from it. Before the
		// country list has loaded there is no map, and an unmapped name gives no code.
		final String country_value = (countries != null) ? countries.get((String)country.getSelectedItem()) : null;

		String legal_value;
		if (check_legal.isChecked()) legal_value = "1"; 
		else legal_value = "0";

		// Checks run in this order and only the first failing one is reported. With the ES country
		// code, a zip code is also required.
		if (name.getText().toString().equals("")) 
			Toast.makeText(getApplicationContext(), getString(R.string.no_name_register), Toast.LENGTH_SHORT).show();
		else if (password.getText().toString().equals(""))
			Toast.makeText(getApplicationContext(), getString(R.string.no_password), Toast.LENGTH_SHORT).show();
		else if (password.getText().toString().length() < 6)
			Toast.makeText(getApplicationContext(), getString(R.string.short_password), Toast.LENGTH_SHORT).show();
		else if (email.getText().toString().equals("") || !email.getText().toString().contains("@")) 
			Toast.makeText(getApplicationContext(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
		else if (TextUtils.isEmpty(country_value)) 
			Toast.makeText(getApplicationContext(), getString(R.string.no_country), Toast.LENGTH_SHORT).show();
		else if (!check_legal.isChecked()) 
			Toast.makeText(getApplicationContext(), getString(R.string.no_terms), Toast.LENGTH_SHORT).show();
		else if (country_value.equals("ES") && zip_code.getText().toString().equals(""))
			Toast.makeText(getApplicationContext(), getString(R.string.no_zip_code), Toast.LENGTH_SHORT).show();
		else {
			// The overlay stays up until parseRegister or, after a successful registration,
			// parseAuthentication handles the reply.
			progress.setVisibility(View.VISIBLE);
			setSupportProgressBarIndeterminateVisibility(true);

			// Posts the form to t3=u,2; the reply goes to parseRegister.
			String url = getString(R.string.base_url)+"t3=u,2";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", name_value);
			params.put("pass", pass_value);
			params.put("email", email_value);
			params.put("cp", zipcode_value);
			params.put("country", country_value);
			params.put("legal", legal_value);
			params.put("active", "1");
			params.put("app-key-order", "1");
			// Derived by the helper from the same trimmed email and password that doLogin later
			// sends.
			params.put("app-key-emp", helper.getAppKeyEmp(email_value, pass_value));
			// Birth is optional and is sent only after the picker has set it.
			if (date_value != null) params.put("birth", date_value);
			AQuery aq = new AQuery(getApplicationContext());
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseRegister").params(params).url(url).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
	}

	/**
	 * On "OK", logs in with the trimmed email and password it registered with. On any other status, shows the first
	 * non-empty field error from msgerr, checked in the order password, email, cp, legal.
	 */
	public void parseRegister(String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			if (json.optJSONObject("status").optString("code").equals("OK")){
				Toast.makeText(getApplicationContext(), getString(R.string.register_ok), Toast.LENGTH_SHORT).show();
				// doLogin receives the trimmed field values, and the overlay stays visible while
				// the login request runs.
				doLogin(email.getText().toString().trim(), password.getText().toString().trim());
			} else {
				// Show the first non-empty field error
				String error = null;
				// Each condition assigns error as a side effect, so the chain stops at the first
				// non-empty message and error keeps it. optString returns "" for a missing key, so
				// when all four are empty error ends as "".
				if ((error = json.optJSONObject("status").optJSONObject("msgerr").optString("password")) != null && !error.equals("")){
				} else if ((error = json.optJSONObject("status").optJSONObject("msgerr").optString("email")) != null && !error.equals("")){
				} else if ((error = json.optJSONObject("status").optJSONObject("msgerr").optString("cp")) != null && !error.equals("")){
				} else if ((error = json.optJSONObject("status").optJSONObject("msgerr").optString("legal")) != null && !error.equals("")){}
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				progress.setVisibility(View.GONE);
			}
		} else {
			progress.setVisibility(View.GONE);
		}
		// The progress bar is hidden when a response body arrived, and also after a failed request.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	private void doLogin(String email_value, String password_value){
		AQuery aq = new AQuery(getApplicationContext());
		String auth_url = getString(R.string.base_url);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email_value);
		params.put("pass", password_value);
		params.put("api-auth", "login");
		// Unlike doRegister, app-key-order is put here as the int 1, and the request also carries
		// api-auth "login" and the helper's language.
		params.put("app-key-order", 1);
		params.put("app-key-emp", helper.getAppKeyEmp(email_value, password_value));
		params.put("lang", helper.getLang());

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseAuthentication").params(params).url(auth_url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	public void parseAuthentication (String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			// Any success value other than the string "false", including a missing key (optString
			// gives ""), counts as a login.
			if (!json.optString("success").equals("false")){ // Login ok
				String cmd_app = json.optJSONObject("user").optString("cmd_app");
				String user_name = json.optJSONObject("user").optString("name");
				String user_id = json.optJSONObject("user").optString("id");
				String user_email = json.optJSONObject("user").optString("email");
				String lang = json.optJSONObject("user").optString("lang");
				// Only Catalan switches the locale: both the process default and this activity's
				// resources are updated, so the welcome toast below is already read in Catalan.
				if (json.optJSONObject("user").optString("lang").equals("ca")){
					Locale appLoc = new Locale("ca");
					Locale.setDefault(appLoc);
					Configuration appConfig = new Configuration();
					appConfig.locale = appLoc;
					getResources().updateConfiguration(appConfig, getResources().getDisplayMetrics());
				}

				// Stores the user fields under these preference keys through the helper, for other
				// screens to read.
				helper.savePreferencesValue("cmd_app", cmd_app);
				helper.savePreferencesValue("user_id", user_id);
				helper.savePreferencesValue("user_name", user_name);
				helper.savePreferencesValue("email", user_email);
				helper.savePreferencesValue("lang", lang);

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.welcome_message)+" "+user_name, Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(this, PagerProfile.class);
				// CLEAR_TOP removes any activities above an existing PagerProfile in the task; the
				// extras pass selected_page 0 and showDialog true.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("selected_page", 0);
				intent.putExtra("showDialog", true);
				startActivity(intent);
			} else { // Invalid data
				String error = json.optJSONObject("error").optString("login");
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				progress.setVisibility(View.GONE);
			}	
		} else
			progress.setVisibility(View.GONE);
	}

	private void termsDialog(){
		int resourceId;
		String data;
		AlertDialog.Builder termsDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
		termsDialog.setTitle(getString(R.string.terms_tag));
		// The raw resource is looked up by name at run time rather than through a generated R id.
		resourceId = getResources().getIdentifier("terms_and_conditions", "raw", getPackageName());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.terms_and_conditions, null);
		TextView msg = (TextView) layout.findViewById(R.id.terms);
		data = readRawTextFile(resourceId);
		msg.setText(data);
		termsDialog.setView(layout);
		termsDialog.setPositiveButton(getString(R.string.ok), null);
		termsDialog.show();
	}

	/**
	 * Reads a raw resource line by line and ends each line with '\n', so "a\r\nb" becomes
	 * "a\nb\n"; an IOException while reading returns null.
	 */
	private String readRawTextFile(int resId) {
		InputStream inputStream = getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop, so analytics records when this screen is visible.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
}
