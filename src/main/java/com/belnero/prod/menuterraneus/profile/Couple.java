/*
 * A partner-invite screen that either sends an invitation by name and email or deletes the current
 * partner. newInstance stores the name and email as fragment arguments. onCreateView fills the
 * fields from them and switches the button to delete mode when the email is non-empty. The shared
 * delete flag picks which GET request the button sends. parseSend and parseDelete flip that flag
 * and the button label once a reply arrives.
 */
package com.belnero.prod.menuterraneus.profile;

import android.net.Uri;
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

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class Couple extends SherlockFragment {

    private EditText name;
    private EditText email;
    private Button send;

    /**
     * True means the button deletes. It is set in onCreateView or after a successful send, and
     * reset by any non-null delete reply.
     */
    private boolean delete=false;
    private RelativeLayout rl;
    private Helper helper;


    /**
     * Arguments set this way are restored when the fragment is re-created. A null or empty email
     * opens the screen in invite mode.
     */
    public static Couple newInstance(String name, String email) {
        Couple profile = new Couple();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("email", email);
        profile.setArguments(bundle);
        return profile;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container nothing is inflated, so send and the fields stay null.
        if (container == null) {
            return null;
        }
        helper = new Helper(getActivity());
        rl = (RelativeLayout) inflater.inflate(R.layout.couple, container, false);
        name =(EditText) rl.findViewById(R.id.name);
        name.setText(getArguments().getString("name"));
        email =(EditText) rl.findViewById(R.id.email);
        email.setText(getArguments().getString("email"));
        send =(Button)rl.findViewById(R.id.send);
        // an existing couple can only be deleted
        if(getArguments().getString("email")!=null && !getArguments().getString("email").equals("")){
            send.setText(getResources().getString(R.string.delete_couple));
            delete=true;
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Neither request is sent unless helper.checkConex() returns true.
                if(helper.checkConex()){
                    if(delete){
                        deleteCouple();
                    }else{
                        sendCouple();
                    }
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
                }
            }
        });


        return rl;
    }

    private void sendCouple(){

        String name_value = name.getText().toString();
        String email_value = email.getText().toString();

        // Rejects an empty name, an empty email or an email without "@". For example, "ana" is
        // rejected while "a@" passes.
        if (name_value.equals("") || email_value.equals("") || !email_value.contains("@")){
            Toast.makeText(getActivity(), getResources().getString(R.string.no_values), Toast.LENGTH_SHORT).show();
        }else {
            // Name and email go through Uri.encode so that spaces or "&" cannot split the query.
            // lang, cmd-app and the key are appended as they are.
            String url = getString(R.string.base_url) +  "t3=u,9&invite_name=" + Uri.encode(name_value) + "&invite_email=" + Uri.encode(email_value)+ "&lang="+  helper.getLang()+"&cmd-app=" + helper.getCmdApp() +"&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
            AQuery aq = new AQuery(getActivity());
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
            cb.handler(this, "parseSend").url(url).type(JSONObject.class);
            AjaxCallback.setSSF(helper.getSSL());
            aq.auth(helper.getAuthHandle()).ajax(cb);
        }
    }

    private void deleteCouple(){

        // No name or email is sent; the request carries only the language and the helper's session
        // values.
        String url = getString(R.string.base_url) +  "t3=u,11&lang="+  helper.getLang()+"&cmd-app=" + helper.getCmdApp() +"&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
        AQuery aq = new AQuery(getActivity());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.handler(this, "parseDelete").url(url).type(JSONObject.class);
        AjaxCallback.setSSF(helper.getSSL());
        aq.auth(helper.getAuthHandle()).ajax(cb);
    }

    public void parseSend(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Success is judged by an empty msgerr, not by a code. Any other msgerr shows the
            // warning text instead.
            if(json.optJSONObject("status").optString("msgerr").equals("")){
                Toast.makeText(getActivity(), getResources().getString(R.string.send_ok), Toast.LENGTH_SHORT).show();
                // Only an invited partner can be deleted.
                send.setText(getResources().getString(R.string.delete_couple));
                delete=true;
                helper.saveProfileUpdate();
            }else{
                Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    public void parseDelete(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            if(json.optJSONObject("status").optString("code").equals("OK")){
                Toast.makeText(getActivity(),getResources().getString(R.string.deleted_couple), Toast.LENGTH_SHORT).show();
                helper.saveProfileUpdate();
            }else{
                Toast.makeText(getActivity(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();
            }
            // Runs for every non-null reply, even a failed one. After any delete attempt the
            // button returns to invite mode with empty fields.
            send.setText(getResources().getString(R.string.couple));
            delete=false;
            name.setText("");
            email.setText("");
        }
    }
}
