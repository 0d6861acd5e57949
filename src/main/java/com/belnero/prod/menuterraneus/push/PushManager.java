package com.belnero.prod.menuterraneus.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.ResultsListener;
import com.belnero.prod.menuterraneus.objects.Campaign;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the device with Google Cloud Messaging, then fetches the campaigns and subscribes the
 * stored email to the first one. Both results come back through onResultsSucceeded.
 */
public class PushManager implements ResultsListener {
    private Context context;
    private AQuery aq;
    private Activity home;

    private GoogleCloudMessaging gcm;
    private String regid;
    private Helper helper;

    public PushManager(Context context, Activity activity) {
        this.context = context;
        home = activity;
        helper = new Helper(context);
        aq = new AQuery(context);
    }

    /*
    * Verifica si el dispositivo actual ya esta registrado con Google Cloud Messaging
    */
    public boolean isRegisterGCM() {
        regid = getRegistrationId(context);
        // An empty id means there is no stored registration, or the stored one was made under a
        // different app version.
        return regid.isEmpty() ? false : true;
    }

    /*
    * Método para comprobar y registrar el dispositivo.
    * Si la versión de los servicios de Google Play en el dispositivo actual no es compatible,
    * se mostrará un mensaje.
    */
    public void registerDevice() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        }
    }

    /**
     * Checks the device for Google Play Services APK. If it isn't found or the device's version
     * isn't compatible then error is given to the user.
     *
     * @return true indicating the device is supported
     */
    private boolean checkPlayServices() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                // 9000 is the request code for the error dialog. A user-recoverable problem keeps
                // the activity open; any other problem finishes it.
                GooglePlayServicesUtil.getErrorDialog(result, home, 9000).show();
            } else {
                Log.i("Log", "This device is not supported.");
                home.finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        // All push data lives in a private preferences file named after Selector's simple name.
        // storeRegistrationId and storeRecipientId must use the same name, or the stored id is not
        // found.
        final SharedPreferences prefs = context.getSharedPreferences(Selector.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");

        if (registrationId.isEmpty()) {
            Log.i("log", "Registration not found.");
            return "";
        } else {
            // Check if app was updated; if so, the stored registration id is discarded
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                Log.i("log", "App version changed.");
                // Returning "" after an update makes registerDevice call registerInBackground
                // again, which gets a new id.
                return "";
            }
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the app's
     * shared preferences.
     */
    private void registerInBackground() {
        // Runs on a background thread because gcm.register blocks on network I/O.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");

                    msg = "Device registered, registration ID=" + regid;
                    // The campaign request starts before the id is stored. The later subscription
                    // reads the id from the regid field, which is already set here.
                    getDmDeliveryCampaigns();

                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    // On failure nothing is stored, so the next registerDevice call tries again.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Obtiene la lista de campañas de DMDelivery.
     */
    private void getDmDeliveryCampaigns() {
        // Each request gets a new callback, so its campaign list starts empty.
        CampaignsCallback callback = new CampaignsCallback();
        callback.setOnResultsListener(this);
        String url = context.getString(R.string.dmdelivery_campaigns);
        // Without a connection the request is skipped, and no subscription follows.
        if (helper.checkConex()) {
            aq.ajax(url, JSONArray.class, callback);
        }
    }

    /**
     * Registra el Id de registro del dispositivo en DMDelivery junto con el correo de la persona.
     */
    private void sendRegistrationIdToDmDelivery(String url, String email, String regId) {
        SubscribeCallback callback = new SubscribeCallback();
        callback.setOnResultsListener(this);
        if (helper.checkConex()) {
            // Form parameters posted to the campaign's subscribe URL. The bracketed key is sent
            // exactly as written.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("registrationId", regId);
            params.put("recipientData[email]", email);
            aq.ajax(url, params, JSONObject.class, callback);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(Selector.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously. Here it runs on the background thread of
        // registerInBackground.
        editor.commit();
    }

    /**
     * Guarda el id de la persona registrada en DMDelivery.
     */
    private void storeRecipientId(String recipientId) {
        final SharedPreferences prefs = context.getSharedPreferences(Selector.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recipientId", recipientId);
        editor.commit();
    }

    @Override
    public void onResultsSucceeded(Object result) {
        // A String comes from SubscribeCallback as a recipient id or error text. Any other result
        // is the campaign list from CampaignsCallback.
        if (result instanceof String) {
            String recipientId = (String) result;
            // SubscribeParser appends "error" to failure results, so such strings are never
            // stored.
            if (!recipientId.contains("error")) {
                storeRecipientId(recipientId);
            }
        } else {
            List<Campaign> campaigns = (ArrayList<Campaign>) result;
            String email = helper.getPreferences().getString("email", "");
            // Only the first campaign is subscribed. An empty list (none served, or the request
            // failed) subscribes to nothing.
            if (!campaigns.isEmpty())
                sendRegistrationIdToDmDelivery(campaigns.get(0).getSubscribe(), email, regid);
        }
    }
}
