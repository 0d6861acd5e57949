/*
 * Shows a form to add, edit or delete one child (Son) entry on the server. onCreate fills the form
 * from an optional serialized Son in the intent. It loads the school list for the chosen province
 * and keeps the add button disabled until that list arrives. The add button checks the form and
 * sends an add or an update GET request. AQuery calls the public parse methods back by name; they
 * show the server message and, after an add or delete, return to the profile pager. The son,
 * date_value, update and school map fields are shared by the UI listeners and those callbacks.
 */
package com.belnero.prod.menuterraneus.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.SpinnerAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;

import java.util.HashMap;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TextWatcher only so it can register itself on the school field; the three watcher
 * methods at the end do nothing.
 */
public class AddSon extends SherlockActivity implements TextWatcher{
    private EditText name, birth_date;
    private Spinner province, school_level;
    private AutoCompleteTextView school;
    private CheckBox lunchAtHome;
    private HashMap<String, String> schools, school_ids;
    /**
     * Holds the child being edited. It comes from the intent, from the date picker, from the
     * search button or from a successful add response, and it stays null until one of these sets
     * it.
     */
    private Son son;
    /**
     * showing stops the touch listener from opening a second date dialog while one is open. update
     * chooses between the update request and the add request.
     */
    private boolean showing = false, update = false;
    /**
     * Birth date in yyyy-MM-dd form as sent to the server. It stays empty until setSon or the date
     * picker fills it, and an empty value blocks saving.
     */
    private String date_value = "";
    /**
     * schools maps a school's display name to its id, and school_ids maps id to name. Both stay
     * null until parseSchools gets a non-null response.
     */
    private Helper helper;
    private Button add, delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        helper = new Helper(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Only a screen of exactly 320 by 480 pixels, in this orientation, gets the separate small
        // layout.
        if(dm.heightPixels == 480 && dm.widthPixels == 320){
            setContentView(R.layout.add_son_320);
        } else {
            setContentView(R.layout.add_son);
        }

        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        lunchAtHome = (CheckBox) findViewById(R.id.at_home_check);

        name = (EditText) findViewById(R.id.name);

        birth_date = (EditText) findViewById(R.id.birth_date);
        // The listener returns false so the EditText still handles the touch itself. showing keeps
        // the dialog to one instance, because one tap sends several touch events.
        birth_date.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == birth_date) {
                    if (!showing) {
                        dateDialog();
                        showing = true;
                    }
                }
                return false;
            }
        });

        // Passed on to SchoolSearch and used here to guess the province when no province index is
        // given.
        final String zipcode = getIntent().getStringExtra("zipcode");

        province = (Spinner) findViewById(R.id.province);
        SpinnerAdapter provincesAdapter = new SpinnerAdapter(this, R.layout.other_spinner, getResources().getStringArray(R.array.provinces));
        province.setAdapter(provincesAdapter);

        // An explicit "province" index in the intent wins; otherwise the index comes from the
        // zipcode through the helper.
        province.setSelection(getIntent().getIntExtra("province", helper.searchProvince(zipcode)), true);

        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Each change of province reloads the school list, and with it the maps that
                // updateSon uses to turn the typed school name into an id.
                getSchools(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        if(getIntent()!=null){
            if(getIntent().getSerializableExtra("son")!=null){
                son = (Son) getIntent().getSerializableExtra("son");
            }
        }

        school = (AutoCompleteTextView) findViewById(R.id.school);
        // First load of the school list for the preselected province. Its callback enables the add
        // button.
        getSchools(false);

        school_level = (Spinner) findViewById(R.id.school_level);
        SpinnerAdapter levelsAdapter = new SpinnerAdapter(this, R.layout.other_spinner, getResources().getStringArray(R.array.school_levels));
        school_level.setAdapter(levelsAdapter);

        add = (Button)findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(helper.checkConex()){
                    setSupportProgressBarIndeterminateVisibility(true);

                    // The add request runs for any son without a server id, including one that
                    // exists only locally.
                    if(update){
                        updateSon(false);
                    } else {
                        updateSon(true);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
                }
            }

        });
        // Stays disabled until parseSchools succeeds. Because of this, the schools map is always
        // filled by the time updateSon can run.
        add.setEnabled(false);

        delete = (Button)findViewById(R.id.delete);
        // With a son present the button deletes; without one it only closes the screen.
        if(son!=null){
            delete.setText(getString(R.string.delete_son));
        }
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(son != null){
                    deleteDialog();
                } else {
                    finish();
                }
            }

        });

        if(son != null){
            setSon(son);

            // Only a son with a server id is edited. A son made by the date picker or the search
            // button has none and still goes through the add request.
            if(!son.getSon_id().equals("")){
                update = true;
            }
        }

        ImageView search = (ImageView) findViewById(R.id.search_school);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SchoolSearch.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("zipcode", zipcode);
                //add the current information of the son
                if(son == null){
                    son = new Son("", name.getText().toString(), "", "", "", Integer.toString(school_level.getSelectedItemPosition()), "");
                } else {
                    if(!name.getText().equals("")){
                        son.setSon_name(name.getText().toString());
                    }
                }
                intent.putExtra("son", son);
                startActivity(intent);
            }

        });
    }

    private void setSon(Son son){
        // Only the string "1" checks the box, the same value updateSon sends for lunch at home.
        if(son.getLunch_at_home().equals("1")){
            lunchAtHome.setChecked(true);
        }
        name.setText(son.getSon_name());
        if(!son.getSchool_level().equals("")){
            // The stored level is the spinner position as text, as updateSon sends it, so "2"
            // selects the third entry.
            school_level.setSelection(Integer.parseInt(son.getSchool_level()), true);
        }
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

        if(son.getSon_birth_date() != null && !son.getSon_birth_date().equals("")){
            // The server date is yyyy-MM-dd and is shown as dd-MM-yyyy. For example, "2010-03-05"
            // is shown as "05-03-2010", while date_value keeps "2010-03-05".
            DateTime entry_date = fmt.parseDateTime(son.getSon_birth_date());
            //display date in the correct format
            fmt = DateTimeFormat.forPattern("dd-MM-yyyy");
            birth_date.setText(fmt.print(entry_date));
            date_value = son.getSon_birth_date();
        }
    }

    private void dateDialog() {
        DateTime date;
        // The picker opens on the son's birth date if there is one, and on today otherwise.
        if(son == null){
            date = new DateTime();
        } else {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
            if(!son.getSon_birth_date().equals("")){
                date = fmt.parseDateTime(son.getSon_birth_date());
            } else {
                date = new DateTime();
            }
        }


        AlertDialog.Builder dateDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.datepicker, null);

        DatePicker datePicker = (DatePicker) layout.findViewById(R.id.date);
        DateTime today = new DateTime();

        // Birth dates later than today cannot be chosen.
        datePicker.setMaxDate(today.getMillis());
        // Joda months run 1 to 12 and DatePicker months run 0 to 11, hence the -1 here and the +1
        // in the listener. March is 3 in Joda and 2 in the picker.
        datePicker.init(date.getYear(), date.getMonthOfYear()-1, date.getDayOfMonth(),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        DateTime date = new DateTime(year, (monthOfYear+1), dayOfMonth, 0, 0);
                        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                        // The date is applied each time the picker changes, not when OK is
                        // pressed. Both buttons only close the dialog.
                        date_value = fmt.print(date);

                        fmt = DateTimeFormat.forPattern("dd-MM-yyyy");
                        birth_date.setText(fmt.print(date));

                        if(son == null){
                            // Creates a local son with empty fields, including an empty id, so the
                            // picked date survives a trip through the search screen. Because
                            // date_value is only set together with a non-null son, updateSon can
                            // read son safely.
                            son = new Son("", "", "", "", "", "", "");
                        }

                        son.setSon_birth_date(date_value);
                    }
                });

        dateDialog.setTitle(getResources().getString(R.string.birth_date_hint));
        dateDialog.setView(layout);
        dateDialog.setPositiveButton(getResources().getString(R.string.ok), null);

        dateDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                });

        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the guard so the next touch on the field can open the dialog again.
                showing = false;
            }

        });

        AlertDialog dialog = dateDialog.create();
        dialog.show();

    }

    /**
     * The refresh and default branches differ only in the expire value given to the AQuery
     * callback. The callback runs parseSchools on the main thread.
     */
    private void getSchools(boolean refresh){
        setSupportProgressBarIndeterminateVisibility(true);
        String province_value = (String) province.getSelectedItem();
        String url = getString(R.string.base_url)+"t3=c,13&sf_province="+province_value+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();

        AQuery aq = new AQuery(getApplicationContext());

        if(refresh){
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
            // AQuery finds the handler method by its name through reflection. parseSchools must
            // therefore stay public with the (String, JSONObject, AjaxStatus) signature, and
            // renaming it breaks the callback without a compile error.
            cb.handler(this, "parseSchools").url(url).expire(-1).type(JSONObject.class);
            cb.setSSF(helper.getSSL());
            aq.auth(helper.getAuthHandle()).ajax(cb);
        } else {
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
            // cache expiry in milliseconds
            cb.handler(this, "parseSchools").url(url).expire(1471228928L).type(JSONObject.class);
            cb.setSSF(helper.getSSL());
            aq.auth(helper.getAuthHandle()).ajax(cb);
        }
    }

    /**
     * Expects data to be an array of rows, each holding [id, name]. A null response leaves the
     * progress indicator showing and the add button disabled.
     */
    public void parseSchools(String url, JSONObject json, AjaxStatus status) {
        if(json != null){
            JSONArray array = json.optJSONArray("data");
            String values[] = new String[array.length()];

            schools = new HashMap<String, String>();
            school_ids = new HashMap<String, String>();

            for(int i = 0; i < array.length(); i++){
                JSONArray school_array = array.optJSONArray(i);

                // If two rows share a name, the later row wins in schools; if two rows share an
                // id, the later row wins in school_ids.
                schools.put(school_array.optString(1), school_array.optString(0));
                school_ids.put(school_array.optString(0), school_array.optString(1));

                values[i] = school_array.optString(1);

                if(son != null){
                    if(!son.getSchool_id().equals("0") && !son.getSchool_id().equals("")){
                        // The prefill uses substring matching, so the last matching row sets the
                        // text. It is skipped when the son's school id is "0" or empty (no school).
                        if(school_array.optString(1).contains(son.getSchool_name())){
                            school.setText(school_array.optString(1));
                        }
                    }
                }
            }

            school.addTextChangedListener(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.other_spinner, values);
            school.setAdapter(adapter);

            // A "school_id" extra in the intent overrides the prefill above. The name is looked up
            // in the list just loaded, so an id that is not in this province gives null text.
            if(getIntent().getStringExtra("school_id")!=null){
                String school_id = getIntent().getStringExtra("school_id");
                school.setText(school_ids.get(school_id));
            }

            setSupportProgressBarIndeterminateVisibility(false);

            // The school list is now loaded, so saving can start.
            add.setEnabled(true);
        }
    }

    public void parseAddSon(String url, JSONObject json, AjaxStatus status) {
        if(json != null){
            // Success is detected only by the status text containing "correctamente". Any other
            // text is treated as a failure, and its warning field is shown.
            if(json.optJSONObject("status").optString("status").contains("correctamente")){
                Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();

                // Replaces the local son with the server copy from the first son_rows entry, which
                // carries the new server id.
                JSONObject aux =  json.optJSONObject("data").optJSONArray("son_rows").optJSONObject(0);
                son = new Son(aux.optString("id"), aux.optString("name"), aux.optString("birth"), aux.optString("school_id"), aux.optString("school_name"), aux.optString("school_level"), aux.optString("lunch_at_home"));

                // Any later save from this screen is now sent as an update of that id.
                update = true;

                delete.setEnabled(true);
                Intent intent = new Intent(this, PagerProfile.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Page index 3 of PagerProfile, the same page that home navigation opens.
                intent.putExtra("selected_page", 3);
                startActivity(intent);
                helper.saveProfileUpdate();
            } else {
                Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("warning"), Toast.LENGTH_SHORT).show();
            }

            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * newSon picks the add or the update request and its handler. Every field is read from the
     * form when the method is called, not from son.
     */
    private void updateSon(boolean newSon){
        String name_value = name.getText().toString();
        // Null unless the text in the field exactly matches a school name from the loaded list.
        // Picking from the drop-down gives that exact text.
        String school_id = schools.get(school.getText().toString());
        String school_id_name = school.getText().toString();
        String school_level_value = Integer.toString(school_level.getSelectedItemPosition());
        boolean atHome = lunchAtHome.isChecked();

        // The checks run in order: name, then school (skipped when lunch at home is checked), then
        // birth date. Only the first failure is shown, and each one also hides the progress
        // indicator started by the click.
        if(name_value.equals("")){
            setSupportProgressBarIndeterminateVisibility(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_son_name), Toast.LENGTH_SHORT).show();
        } else if(!atHome &&( school_id == null || school_id_name == null)){
            setSupportProgressBarIndeterminateVisibility(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_school), Toast.LENGTH_SHORT).show();
        } else if(date_value.equals("")){
            setSupportProgressBarIndeterminateVisibility(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_birth_date), Toast.LENGTH_SHORT).show();
        } else {
            String url = getString(R.string.base_url);

            if(newSon){
                // The add and update requests differ only in this t3 value and in the callback
                // handler.
                url += "t3=s,4&id=";
            } else {
                url += "t3=s,5&id=";
            }

            // For an add, son's id is usually empty. Only the name and school name are
            // URL-encoded; the other values are digits, ids or a yyyy-MM-dd date.
            url += son.getSon_id()+"&name="+Uri.encode(name_value)+"&school_id="+school_id+"&school_level="+school_level_value+"&birth="+date_value+"&school_id_name="+Uri.encode(school_id_name)+"&lunch_at_home="+(atHome ? "1" : "0")+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();

            AQuery aq = new AQuery(getApplicationContext());

            if(newSon){
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                cb.handler(this, "parseAddSon").url(url).type(JSONObject.class);
                cb.setSSF(helper.getSSL());
                aq.auth(helper.getAuthHandle()).ajax(cb);
            } else {
                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                cb.handler(this, "parseUpdateSon").url(url).type(JSONObject.class);
                cb.setSSF(helper.getSSL());
                aq.auth(helper.getAuthHandle()).ajax(cb);
            }
        }
    }

    /**
     * Unlike the add callback, this one stays on the screen and reads the error text from msgerr
     * rather than warning.
     */
    public void parseUpdateSon(String url, JSONObject json, AjaxStatus status) {
        if(json != null){
            if(json.optJSONObject("status").optString("status").contains("correctamente")){
                Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
                helper.saveProfileUpdate();
            } else {
                Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("msgerr"), Toast.LENGTH_SHORT).show();
            }
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Called only from the delete dialog, which only opens when son is non-null.
     */
    private void deleteSon(String son_id){
        String url = getString(R.string.base_url)+"t3=s,6&id="+son_id+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();

        AQuery aq = new AQuery(getApplicationContext());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.handler(this, "parseDeleteSon").url(url).type(JSONObject.class);
        cb.setSSF(helper.getSSL());
        aq.auth(helper.getAuthHandle()).ajax(cb);
    }

    /**
     * Shows the server's status text and returns to profile page 3 on any non-null response,
     * whatever that status says.
     */
    public void parseDeleteSon(String url, JSONObject json, AjaxStatus status) {
        if(json != null){
            Toast.makeText(getApplicationContext(), json.optJSONObject("status").optString("status"), Toast.LENGTH_SHORT).show();
            helper.saveProfileUpdate();
            Intent intent = new Intent(this, PagerProfile.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selected_page", 3);
            startActivity(intent);
        }
    }

    private void deleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setTitle(getResources().getString(R.string.atention)).setMessage(getResources().getString(R.string.delete_son_msg))
        .setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSon(son.getSon_id());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item){
        boolean consumed = false;
        switch(menu_item.getItemId()){
        // The action bar home button opens profile page 3, with the clear-top flag, instead of
        // going up.
        case android.R.id.home:
            Intent intent = new Intent(this, PagerProfile.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("selected_page", 3);
            startActivity(intent);
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(menu_item);
            break;
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first, then the profile pager opens. No page extra is
        // passed here.
        super.onBackPressed();
        Intent intent = new Intent(this, PagerProfile.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onStart()
    {
       super.onStart();
       // Paired with activityStop in onStop so the tracker counts this screen only while it is
       // visible.
       EasyTracker.getInstance(this).activityStart(this);

       WoopraManager woopra = new WoopraManager(helper);
       // Sends a screen event each time the activity becomes visible, including when the user
       // returns to it.
       woopra.sendEvent("Add Son Screen", "Add Son Screen");
    }

    @Override
    public void onStop()
    {
       super.onStop();
       EasyTracker.getInstance(this).activityStop(this);

    }

}
