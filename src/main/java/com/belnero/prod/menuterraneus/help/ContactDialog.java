/*
 * Shows a themed dialog where the user picks a subject from a spinner and types a message, then
 * sends both to the server when OK is pressed. contactDialog builds the dialog and stores the
 * inflated layout and spinner in fields, and doContact later reads them. So contactDialog must run
 * before any send. The request goes out through AQuery with keys supplied by Helper. AQuery then
 * calls parseContact, which shows the server's status text as a toast.
 */
package com.belnero.prod.menuterraneus.help;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class ContactDialog {
	  private final Context context;
	  /**
	   * Set by contactDialog; doContact reads the selected item from it when OK is pressed.
	   */
	  private Spinner subjects;
	  private Helper helper;
	  private View layout;

	  public ContactDialog(Context context) {
	    this.context = context;
	    helper = new Helper(context);
	  }
	  
	  /**
	   * A message that is exactly empty gets the valid_content toast and no request is sent; a
	   * message of only spaces is still sent.
	   */
	  private void doContact() {
		  EditText content = (EditText) layout.findViewById(R.id.content);
		  String content_value = content.getText().toString();
		  
		  if(content_value.equals("")) {
			  Toast.makeText(context, context.getString(R.string.valid_content), Toast.LENGTH_SHORT).show();
		  } else {
			  // The endpoint is the base_url string resource followed by a fixed query suffix.
			  String url = context.getString(R.string.base_url) + "t3=co,12";
			  Map<String, Object> params = new HashMap<String, Object>();
			  params.put("subject", subjects.getSelectedItem().toString());
			  params.put("content", content_value);
			  params.put("cmd-app", helper.getCmdApp());
			  params.put("app-key-order", 1);
			  params.put("app-key-cmd", helper.getAppKeyCmd());
			  params.put("lang", helper.getLang());
			  
			  AQuery aq = new AQuery(context);
			  
			  AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			  // AQuery finds the callback by its method name "parseContact" on this object, so
			  // renaming that method silently breaks reply handling.
			  cb.handler(this, "parseContact").url(url).params(params).type(JSONObject.class);
			  // This sets the SSL socket factory statically for every AjaxCallback, so it has to
			  // be set before the ajax call below.
			  AjaxCallback.setSSF(helper.getSSL());
			  aq.auth(helper.getAuthHandle()).ajax(cb);   
		  }
	  }
	  
	  /**
	   * json is null when the request failed, and then nothing is shown. Otherwise the nested
	   * field is read; for example {"status":{"status":"Sent"}} shows a toast reading "Sent".
	   */
	  public void parseContact(String url, JSONObject json, AjaxStatus status) {
		  if(json != null){
			  Toast.makeText(context, json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
		  }
	  }

	  /**
	   * Each string in values becomes one spinner entry, in array order, and it is sent as-is as
	   * the subject.
	   */
	  public void contactDialog (String[] values) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));

	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      
	      // Inflated without a parent and kept in a field so the OK handler can look up the
	      // content field later.
	      layout = inflater.inflate(R.layout.contact, null);
	      subjects = (Spinner) layout.findViewById(R.id.subject);
	      SubjectAdapter subjects_adapter = new SubjectAdapter(context, R.layout.subject_spinner, values);
	      subjects.setAdapter(subjects_adapter);
	      
	      builder.setTitle(context.getString(R.string.contact));
	      
	      builder.setView(layout);
	      builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
				  // When the connectivity check fails, the no_function toast is shown and nothing
				  // is sent. The dialog still closes, because an AlertDialog button dismisses it
				  // after the listener runs.
				  if(helper.checkConex()) {
					  doContact();
				  } else {
					  Toast.makeText(context, context.getString(R.string.no_function), Toast.LENGTH_SHORT).show();
				  }
	          }
	      });
	      builder.setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	              	dialog.dismiss();
	          }
	      });

	      AlertDialog dialog = builder.create();
	      dialog.show();
	    }
}
