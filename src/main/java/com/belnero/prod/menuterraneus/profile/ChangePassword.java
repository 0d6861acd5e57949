/*
 * A password-change screen with three fields: the current password, the new one and its
 * confirmation. Tapping save runs updatePassword, which posts the values when the two new-password
 * fields match. parseUpdatePassword handles the reply. On an OK code it clears the stored cmd_app
 * and calls doLogin with the saved email and the new password. parseAuthentication then writes the
 * returned user fields to preferences. The fields and helper are only set in onCreateView, so
 * every handler depends on that having run with a non-null container.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class ChangePassword extends SherlockFragment {

    private EditText act_pass;
    private EditText new_pass;
    private EditText check_new_pass;


    private RelativeLayout rl;

    private Helper helper;


    public static ChangePassword newInstance() {
        return new ChangePassword();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container nothing is inflated, and the fields and helper stay null.
        if (container == null) {
            return null;
        }
        helper = new Helper(getActivity());
        rl = (RelativeLayout) inflater.inflate(R.layout.password, container, false);



        act_pass = (EditText) rl.findViewById(R.id.actual_password);
        new_pass = (EditText) rl.findViewById(R.id.new_password);
        check_new_pass = (EditText) rl.findViewById(R.id.check_new_password);
        Button save = (Button) rl.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // updatePassword only runs when helper.checkConex() returns true; otherwise the
                // no_function message is shown.
                if(helper.checkConex()) {
                    updatePassword();
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rl;
    }


    private void updatePassword(){


        // Compares the raw text, while trimming happens only when the values go into the request.
        // A trailing space on one side alone therefore counts as a mismatch. Two empty fields
        // match and are sent.
        if(!new_pass.getText().toString().equals(check_new_pass.getText().toString()) ){

            Toast.makeText(getActivity(), getResources().getString(R.string.no_same_pass), Toast.LENGTH_SHORT).show();
        }else{ // passwords match

            String url = getString(R.string.base_url) +  "t3=u,15";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cpass",act_pass.getText().toString().trim());
            params.put("pass1", new_pass.getText().toString().trim());
            params.put("pass2",check_new_pass.getText().toString().trim());
            params.put("app-key-order", 1);
            params.put("app-key-cmd", helper.getAppKeyCmd() );
            params.put("cmd-app", helper.getCmdApp());
            params.put("lang", helper.getLang());
            AQuery aq = new AQuery(getActivity());

            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
            // AQuery calls the handler by its name through reflection. parseUpdatePassword must
            // therefore stay public, keep this name and take (String, JSONObject, AjaxStatus).
            cb.handler(this, "parseUpdatePassword").url(url).params(params).type(JSONObject.class);
            // setSSF is static on AjaxCallback, so the setting applies to later requests too, not
            // only this one.
            AjaxCallback.setSSF(helper.getSSL());
            aq.auth(helper.getAuthHandle()).ajax(cb);
        }
    }


    public void parseUpdatePassword(String url, JSONObject json, AjaxStatus status) {
        // A null JSON reply shows nothing to the user.
        if (json != null) {
            if (json.optJSONObject("status").optString("code").equals("OK")) {
                Toast.makeText(getActivity(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
                // clear the session and log in again with the new password
                helper.savePreferencesValue("cmd_app", "");
                // doLogin reads new_pass before the three fields are cleared below. Clearing them
                // first would log in with an empty password.
                doLogin(helper.getPreferences().getString("email",""), new_pass.getText().toString().trim());
                act_pass.setText("");
                new_pass.setText("");
                check_new_pass.setText("");
                // Runs right after doLogin is started, without waiting for its reply.
                helper.saveProfileUpdate();
            } else {
                Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Logs in again without the "t3" suffix on base_url. app-key-emp is derived from the same
     * email and password that are sent. The reply goes to parseAuthentication by name.
     */
    private void doLogin(String email_value, String password_value){

        AQuery aq = new AQuery(getActivity());
        String auth_url = getString(R.string.base_url);

        //Creates a new parameter list with email and pass values
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email_value );
        params.put("pass", password_value );
        params.put("api-auth", "login");
        params.put("app-key-order", 1);
        params.put("app-key-emp", helper.getAppKeyEmp(email_value, password_value) );
        params.put("lang", helper.getLang());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.handler(this, "parseAuthentication").params(params).url(auth_url).type(JSONObject.class);
        AjaxCallback.setSSF(helper.getSSL());
        aq.auth(helper.getAuthHandle()).ajax(cb);

    }

    public void parseAuthentication(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Only the exact string "false" counts as failure; a missing success key falls through
            // to the user branch.
            if(json.optString("success").equals("false")){
                String  error = json.optJSONObject("error").optString("login");
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }else{
                // This cmd_app replaces the empty value saved in parseUpdatePassword.
                String cmd_app= json.optJSONObject("user").optString("cmd_app");
                String name= json.optJSONObject("user").optString("name");
                String user_id= json.optJSONObject("user").optString("id");
                String email= json.optJSONObject("user").optString("email");

                //set lang based on server value:
                String lang =json.optJSONObject("user").optString("lang");
                // Only "ca" changes the default locale and resources. Any other value keeps the
                // current locale, but it is still saved under "lang" below.
                if(json.optJSONObject("user").optString("lang").equals("ca")){
                    Locale appLoc = new Locale("ca");
                    Locale.setDefault(appLoc);
                    Configuration appConfig = new Configuration();
                    appConfig.locale = appLoc;
                    getResources().updateConfiguration(appConfig, getResources().getDisplayMetrics());
                }

                // store data on SharedPreferences

                helper.savePreferencesValue("cmd_app", cmd_app);
                helper.savePreferencesValue("user_id", user_id);
                helper.savePreferencesValue("user_name", name);
                helper.savePreferencesValue("email", email);
                helper.savePreferencesValue("lang", lang);

            }
        }
    }
}
