/*
 * Login screen offering email/password sign-in and Facebook sign-in. A tap on the Facebook image
 * opens or reuses a Facebook session. Once the session is open, facebookRequest fetches the Graph
 * profile, reformats the birthday and calls helper.facebookAuth with no country or zip. If the
 * helper's listener then reports a Boolean result, a FacebookLoginDialog asks for the country and
 * zip. The login button posts the credentials through AQuery, and parseAuthentication hands the
 * reply to the helper and hides the progress overlay. A non-empty helper.getCmdApp() counts as
 * already signed in, so onResume and both sign-in paths go straight to Home.
 */
package com.belnero.prod.menuterraneus.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.ResultsListener;
import com.belnero.prod.menuterraneus.home.Home;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class Login extends SherlockActivity implements View.OnClickListener {

	private Helper helper;
	private AQuery aq;
	private Button login;
	private EditText email,password;
	/**
	 * Filled from the Graph response and kept in fields so the listener can build the country
	 * dialog from them.
	 */
	private String facebookMail,facebookName,facebookToken,facebookBirthday,facebookLocale;
	/**
	 * Overlay shown while a request runs. It is hidden by parseAuthentication, the Facebook
	 * listener, a reported cancel or a profile without email.
	 */
	private RelativeLayout progress;
	//Facebook SDK

	private static final List<String> PERMISSIONS = Arrays.asList("email, user_about_me, user_birthday, user_location, user_hometown");
	/**
	 * DO_REGISTER is set by the Facebook tap and is read only to decide whether a cancel or
	 * authorization error gets an alert.
	 */
	private enum PendingAction { NONE, DO_REGISTER }
	private PendingAction pendingAction = PendingAction.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		helper = new Helper(this);
		getSupportActionBar().hide();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Matches only an exact 320x480 pixel portrait screen; any other size, landscape included,
		// gets the normal layout.
		if(metrics.heightPixels==480 && metrics.widthPixels==320)
			setContentView(R.layout.login_320);
		else
			setContentView(R.layout.login);
		aq = new AQuery(this);
		login = (Button) findViewById(R.id.login);
		// The activity itself is the login button's listener, through onClick(View).
		login.setOnClickListener(this);
		progress = (RelativeLayout) findViewById(R.id.progress);
		//Facebook SDK
		ImageView facebook = (ImageView) findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				pendingAction = PendingAction.DO_REGISTER;
				Session session = Session.getActiveSession();
				// On the first tap, or after a closed (e.g. cancelled) sign-in, a session is opened
				// with the read permissions and the callback continues the flow. Later taps reuse
				// the open session and fetch the profile directly.
				if (session == null || session.isClosed()) {
					session = new Session(Login.this);
					Session.setActiveSession(session);
					session.openForRead(new Session.OpenRequest(Login.this)
					.setCallback(callback)
					.setPermissions(PERMISSIONS));
				} else {
					facebookRequest(session);
				}
			}
		});
	}
	//Facebook SDK

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every state change of a session opened with this callback ends up in
			// onSessionStateChange.
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(final Session session, SessionState state,Exception exception) {
		// A cancel or authorization error after the Facebook tap (which sets the pending action)
		// hides the overlay and is reported; the flag is reset so the alert shows once.
		if (pendingAction != PendingAction.NONE &&
				(exception instanceof FacebookOperationCanceledException ||
						exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.cancel)
			.setMessage(R.string.permission_not_granted)
			.setPositiveButton(R.string.ok, null)
			.show();
			progress.setVisibility(View.GONE);
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
			facebookRequest(session);
		}
	}

	private void facebookRequest(final Session session){

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					// Sign-in needs an email; without one the overlay is hidden and the user is
					// told.
					if(user.getProperty("email")!=null){
						facebookMail = user.getProperty("email").toString();
						facebookName = user.getName();
						facebookToken = session.getAccessToken();
						String userBirthday = user.getBirthday();
						if(userBirthday!=null){
							// Converts Facebook's MM/dd/yyyy form to dd-MM-yyyy, e.g. "03/25/1990"
							// becomes "25-03-1990". A birthday in any other form makes
							// parseDateTime throw.
							DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
							DateTime birth = dtf.parseDateTime(userBirthday);
							dtf = DateTimeFormat.forPattern("dd-MM-yyyy");
							facebookBirthday= dtf.print(birth);
						}
						else
							facebookBirthday = "";
						// The locale is later used by the country dialog to preselect the spinner
						// entry.
						facebookLocale = user.getProperty("locale").toString();
						
						// The listener on the shared helper is replaced before the call. Only a
						// Boolean result opens the country dialog; any other result just hides the
						// overlay.
						helper.setListener(new ResultsListener(){
							@Override
							public void onResultsSucceeded(Object result) {
								progress.setVisibility(View.GONE);
								if(result instanceof Boolean){
									FacebookLoginDialog dialog = new FacebookLoginDialog(Login.this,facebookMail,facebookName,facebookToken,facebookBirthday,facebookLocale);
									dialog.facebookDialog();
								}
							}
						});
						// The first attempt sends no country or zip; the dialog resends with them
						// if the Boolean result asks for it.
						helper.facebookAuth(facebookMail,facebookName,null,null,facebookToken,facebookBirthday);
					}
					else{
						progress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), getString(R.string.no_email_fb), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Request user data
		String NAME="name";
		String ID="id";
		String PICTURE="picture";
		String EMAIL="email";
		String FIELDS = "fields";
		// Joined as "id,name,picture,email,birthday,..." into the "fields" parameter, which limits
		// the Graph reply to these fields.
		String REQUEST_FIELDS = TextUtils.join(",",new String[] {ID,NAME,PICTURE,EMAIL,
				"birthday","first_name","last_name","middle_name","locale","location","significant_other"});

		Bundle parameters = new Bundle();
		parameters.putString(FIELDS, REQUEST_FIELDS);
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Session session = Session.getActiveSession();

		// Forwards the Facebook sign-in result to the session, so it can finish opening and call
		// the status callback.
		session.onActivityResult(this, requestCode, resultCode, data);
		if (session.getState() == SessionState.OPENED) {
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(Arrays.asList("email","user_birthday", "user_location"));
			request.setCallback(callback);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		// A stored command app counts as signed in. Catalan is reapplied before going to Home, and
		// the views below are still wired afterwards.
		if(!helper.getCmdApp().equals("")){	
			// Only a stored "ca" language changes the configuration; any other value leaves the
			// device locale.
			if(helper.getPreferences().getString("lang", "").equals("ca")){
				Locale appLoc = new Locale("ca");
				Locale.setDefault(appLoc);
				Configuration appConfig = new Configuration();
				appConfig.locale = appLoc;
				getApplicationContext().getResources().updateConfiguration(appConfig, getApplicationContext().getResources().getDisplayMetrics());
			}	
			Intent intent = new Intent(this, Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// Views are looked up and listeners set again on every resume.
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		email.setNextFocusDownId(R.id.password);
		password.setNextFocusDownId(R.id.login);
		TextView register_tag = (TextView) findViewById(R.id.register);
		register_tag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The registration screen opens only with a connection; without one a toast is
				// shown.
				if(helper.checkConex()){
					Intent intent = new Intent(getApplicationContext(),Register.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else{
					Toast.makeText(getApplicationContext(),getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView reset_pass = (TextView) findViewById(R.id.reset_pass);
		reset_pass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showResetDialog();
			}
		});
	}

	private void showResetDialog(){

		ResetPasswordDialog passwordDialog = new ResetPasswordDialog(this);
		passwordDialog.resetPasswordDialog();
	}

	@Override
	public void onClick(View v) {

		if(helper.checkConex()){
			progress.setVisibility(View.VISIBLE);
			// Both inputs are trimmed, so leading or trailing spaces in a password are not sent.
			String email_value = email.getText().toString().trim();
			String password_value = password.getText().toString().trim();
			if(helper.getCmdApp().equals("")){	
				String auth_url = getString(R.string.base_url);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("email", email_value);
				params.put("pass", password_value);
				params.put("api-auth", "login");
				params.put("app-key-order", 1);
				// The key is derived by the helper from the trimmed email and password.
				params.put("app-key-emp", helper.getAppKeyEmp(email_value,password_value));
				params.put("lang", helper.getLang());

				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				// AQuery finds parseAuthentication by name, so it must stay public with this
				// signature.
				cb.handler(this, "parseAuthentication").params(params).url(auth_url).type(JSONObject.class);
				AjaxCallback.setSSF(helper.getSSL());
				aq.auth(helper.getAuthHandle()).ajax(cb);
			}
			else{
				Intent intent = new Intent(this, Home.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		else
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow as the credential login but posts to the facebook_auth URL. Country and zip may be
	 * null, and the birthday parameter is left out when it is null or empty.
	 */
	public void facebookAuth(String email,String name, String country,String zipcode,String fbToken,String birthday){

		if(helper.checkConex()){
			if(helper.getCmdApp().equals("")){	
				String auth_url = getString(R.string.facebook_auth);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("email", email);
				params.put("name", name);
				params.put("country", country);
				params.put("cp", zipcode);
				params.put("fbtk", fbToken);
				if(!TextUtils.isEmpty(birthday)){
					params.put("birthday", birthday);
				}
				params.put("fb_app_key", helper.getFbAppKey(fbToken));
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				cb.handler(this, "parseAuthentication").params(params).url(auth_url).type(JSONObject.class);
				AjaxCallback.setSSF(helper.getSSL());
				aq.auth(helper.getAuthHandle()).ajax(cb);
			}
			else{
				Intent intent = new Intent(this, Home.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		else
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles the reply of both sign-in requests; the helper processes the result before the
	 * overlay is hidden.
	 */
	public void parseAuthentication(String url, JSONObject json, AjaxStatus status){

		helper.parseAuthentication(url,json,status);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Starts analytics tracking for this activity; onStop ends it.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing this screen.
		moveTaskToBack(true);
	}
}
