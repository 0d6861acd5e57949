/*
 * Asks the server to regenerate the password for an email address. resetPasswordDialog builds and
 * shows the dialog, and its button calls doGeneratePassword, which checks the address and sends
 * it. AQuery then delivers the reply to parseRegenerate by method name. The dialog and the
 * inflated layout are kept in fields for those later steps, so resetPasswordDialog must run before
 * them.
 */
package com.belnero.prod.menuterraneus.login;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class ResetPasswordDialog {

	private Context context;
	private Helper helper;
	/**
	 * Set by resetPasswordDialog; parseRegenerate dismisses it after a reply with data.
	 */
	private AlertDialog dialog;
	private View layout;
	
	public ResetPasswordDialog(Context context){
		this.context = context;
		helper = new Helper(context);
	}
	
	public void resetPasswordDialog (){ 
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept in a field because doGeneratePassword reads the email input from it later.
		layout = inflater.inflate(R.layout.reset_password, null);

		Button regenerate = (Button) layout.findViewById(R.id.regenerate);
		regenerate.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// When helper.checkConex() returns false only a toast is shown and no request is
				// sent.
				if (helper.checkConex())
					doGeneratePassword();
				else 
					Toast.makeText(context, context.getString(R.string.no_function), Toast.LENGTH_SHORT).show(); 
			} 
		});

		passwordDialog.setTitle(context.getString(R.string.reset_password_tag));
		passwordDialog.setView(layout);
		passwordDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			} });

		dialog = passwordDialog.create();
		dialog.show();
	}
	
	private void doGeneratePassword(){
		EditText email = (EditText) layout.findViewById(R.id.email);
		String email_value = email.getText().toString();
		
		// Uses the same email test as registration: the text must be non-empty and contain "@".
		if (!email_value.equals("")  && email_value.contains("@")){
			String url = context.getString(R.string.base_url)+"t3=h,4&email="+Uri.encode(email_value);

			AQuery aq = new AQuery(context);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// AQuery calls parseRegenerate on this object by name when the reply arrives.
			cb.handler(this, "parseRegenerate").url(url).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		} else 
			Toast.makeText (context, context.getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the server's message and closes the dialog. A null json, or one without "data", leaves
	 * the dialog open for another try.
	 */
	public void parseRegenerate(String url, JSONObject json, AjaxStatus status){
		if (json != null && json.optJSONObject("data") != null){
			Toast.makeText(context, json.optJSONObject("data").optString("msnRemember"), Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		}
	}
}
