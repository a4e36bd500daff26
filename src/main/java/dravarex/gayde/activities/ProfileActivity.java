/*
 * Edits the signed-in profile or, when started for account creation, registers a new account,
 * sending the form to the server on worker threads. A save click checks the email, shows a
 * progress dialog and posts the form through sendProfile. Editing then copies the form with
 * storeForm, saves the preferences and closes. Creating first posts without an id, keeps the
 * returned UNIQUE_ID and calls getRegId with handler; the handler's message posts the form again
 * as an update, then the local tables are rebuilt and the Nearby screen replaces the task. Error
 * paths close the same dialog through showError.
 */
package dravarex.gayde.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import dravarex.gayde.R;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.hardware.Performance;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.SQLiteUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Profile form. Started by WelcomeActivity with the extra "TAG"="CREATE" it creates an account
 * (gayde_set_users) and then goes on like a login. Started by SettingsActivity without extras it
 * edits the signed-in profile (gayde_update_users).
 */
public class ProfileActivity extends GaydeActivity {

    /**
     * Form fields. onCreate fills them from the profile fields when editing, and sendProfile and
     * storeForm read them back.
     */
    EditText nameText, emailText, passwordText, relationshipText, orientationText, ageText, descriptionText;
    Spinner genderSpinner;
    Button saveButton;
    /**
     * Opened by each save click and closed by showError or by a success runnable. During creation
     * it stays open until the handler's thread has finished.
     */
    ProgressDialog ringProgressDialog;
    /**
     * Handler that finishes the account creation once the registration id is known
     */
    Handler handler;
    /**
     * Decides the server tag, whether UNIQUE_ID is sent, whether the form is prefilled and where
     * back leads.
     */
    boolean create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form layout goes into the content frame that exists after super.onCreate, so the
        // findViewById calls below find the form views only after addView.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        View v = getLayoutInflater().inflate(R.layout.activity_profile, null);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_profile));
        floatingActionButton.setTag(0);
        toolbarMenu.setVisibility(View.GONE);
        // The toolbar arrow calls onBackPressed, so both the arrow and the system back key take
        // the create-aware path below.
        toolbarBack.setVisibility(View.VISIBLE);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing extra gives null, and "CREATE".equals(null) is false, so the screen then
        // edits.
        create = "CREATE".equals(getIntent().getStringExtra("TAG"));

        nameText = (EditText) findViewById(R.id.profile_name);
        emailText = (EditText) findViewById(R.id.profile_email);
        passwordText = (EditText) findViewById(R.id.profile_password);
        genderSpinner = (Spinner) findViewById(R.id.profile_gender);
        relationshipText = (EditText) findViewById(R.id.profile_relationship);
        orientationText = (EditText) findViewById(R.id.profile_orientation);
        ageText = (EditText) findViewById(R.id.profile_age);
        descriptionText = (EditText) findViewById(R.id.profile_description);
        saveButton = (Button) findViewById(R.id.profile_save);

        // The spinner position is the GENDER code 0..4
        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(this, R.layout.fragment_spinner,
                getResources().getStringArray(R.array.profile_genders));
        adapterGender.setDropDownViewResource(R.layout.fragment_spinner);
        genderSpinner.setAdapter(adapterGender);

        // Only an edit is prefilled; a new account starts with empty fields and the spinner on its
        // first entry.
        if (!create) {
            nameText.setText(profileName);
            emailText.setText(profileEmail);
            passwordText.setText(profilePassword);
            relationshipText.setText(profileRelationshipStatus);
            orientationText.setText(profileOrientation);
            ageText.setText(profileAge);
            descriptionText.setText(profileDescription);
            try {
                // profileGender holds the spinner position as text, as storeForm writes it; for
                // example "2" selects the third entry. A non-numeric value leaves the spinner on
                // its first entry.
                genderSpinner.setSelection(Integer.parseInt(profileGender));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        //Handler used after account creation: posts the account info with the registration id,
        //then recreates the database tables, saves the preferences and opens the Nearby tab
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The second post is an update carrying the UNIQUE_ID stored by the
                            // save click. getString throws on a missing "success", which lands in
                            // the catch and shows the connection error.
                            if (sendProfile("gayde_update_users", profileId).getString("success").equals("1")) {
                                // Only after the server accepts: the local tables are dropped and
                                // recreated, the device is measured and the preferences are saved,
                                // all before Nearby starts.
                                SQLiteUtils.dropPlacesTable(db);
                                SQLiteUtils.createDatabaseTables(msgDB, db);
                                SQLiteUtils.logExistentTables(db);
                                Performance.getPerformanceIndex(ProfileActivity.this);
                                getScreenSize();
                                savePreferences();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                        Intent i = new Intent(context, NearbyActivity.class);
                                        // Clearing the task leaves Nearby as the only screen, so
                                        // back cannot return to this form or to the welcome
                                        // screen.
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        overridePendingTransition(0, 0);
                                        finish();
                                    }
                                });
                            } else
                                showError(R.string.error_connection);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context, e);
                            showError(R.string.error_connection);
                        }
                    }
                });
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        };

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid email stops the click here, before the dialog exists, so there is
                // nothing to dismiss.
                if (!isValidEmail(emailText.getText().toString())) {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_error_email), Toast.LENGTH_LONG).show();
                    return;
                }
                hideKeyboard();
                ringProgressDialog = ProgressDialog.show(context, null, getString(R.string.news_wait), true);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Creation passes a null id, so UNIQUE_ID is left out; editing sends
                            // the current profileId.
                            JSONObject json = sendProfile(create ? "gayde_set_users" : "gayde_update_users", create ? null : profileId);
                            // optString gives "" for a missing key, so an answer without "success"
                            // also counts as a failure.
                            if (!json.optString("success").equals("1")) {
                                //error 2: the email belongs to another account
                                showError(json.optString("error").equals("2") ? R.string.profile_error_exists : R.string.error_connection);
                            } else if (create) {
                                //Store the new account like a login and request the registration id
                                profileId = json.getJSONArray("users").getJSONObject(0).getString("UNIQUE_ID");
                                // profileId and the profile fields are set before getRegId,
                                // because the handler's update reads them and savePreferences runs
                                // after it.
                                storeForm();
                                profileFirstTime = false;
                                savePassword = true;
                                hasProfile = true;
                                // The dialog stays open here; the handler's thread closes it on
                                // success or through showError.
                                getRegId(handler);
                            } else {
                                // Editing ends here: the fields are copied, the preferences saved,
                                // then the dialog is dismissed and the screen closed on the UI
                                // thread.
                                storeForm();
                                savePreferences();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context, e);
                            showError(R.string.error_connection);
                        }
                    }
                });
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        });
    }

    /**
     * Posts the form with the given tag, as WelcomeActivity posts gayde_update_users, and waits
     * for the answer. Called on a worker thread. uniqueId null leaves UNIQUE_ID out.
     */
    JSONObject sendProfile(String tag, String uniqueId) throws Exception {
        // Parameters are built from the current view contents. NAME and DESCRIPTION are
        // URL-encoded as UTF-8 and the rest go as typed. GENDER is the spinner position, so the
        // third entry goes as "2".
        List<NameValuePair> tempParams = new ArrayList<>();
        tempParams.add(new BasicNameValuePair("tag", tag));
        if (uniqueId != null)
            tempParams.add(new BasicNameValuePair("UNIQUE_ID", uniqueId));
        tempParams.add(new BasicNameValuePair("NAME", URLEncoder.encode(nameText.getText().toString(), "UTF-8")));
        tempParams.add(new BasicNameValuePair("REGID", gcmid));
        tempParams.add(new BasicNameValuePair("GENDER", "" + genderSpinner.getSelectedItemPosition()));
        tempParams.add(new BasicNameValuePair("RELATIONSHIP", relationshipText.getText().toString()));
        tempParams.add(new BasicNameValuePair("ORIENTATION", orientationText.getText().toString()));
        tempParams.add(new BasicNameValuePair("AGE", ageText.getText().toString()));
        tempParams.add(new BasicNameValuePair("EMAIL", emailText.getText().toString()));
        tempParams.add(new BasicNameValuePair("LATITUDE", "" + latitude));
        tempParams.add(new BasicNameValuePair("LONGITUDE", "" + longitude));
        tempParams.add(new BasicNameValuePair("DESCRIPTION", URLEncoder.encode(descriptionText.getText().toString(), "UTF-8")));
        tempParams.add(new BasicNameValuePair("PASSWORD", passwordText.getText().toString()));
        // get waits for the answer of execute, which is why sendProfile is called only from worker
        // threads. Its exceptions reach the caller's catch.
        Communicate communicate = new Communicate(getApplicationContext(), false);
        communicate.execute(tempParams);
        return communicate.get();
    }

    /**
     * Copies the form into the profile fields
     */
    void storeForm() {
        // Gender is stored as the position text, so onCreate can parse it back into setSelection.
        profileName = nameText.getText().toString();
        profileEmail = emailText.getText().toString();
        profilePassword = passwordText.getText().toString();
        profileGender = "" + genderSpinner.getSelectedItemPosition();
        profileRelationshipStatus = relationshipText.getText().toString();
        profileOrientation = orientationText.getText().toString();
        profileAge = ageText.getText().toString();
        profileDescription = descriptionText.getText().toString();
    }

    /**
     * Closes the loading dialog and shows the message, from any thread
     */
    void showError(final int message) {
        // Dialogs and toasts are touched on the UI thread. ringProgressDialog must already have
        // been shown by the save click.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ringProgressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //The account creation was started from WelcomeActivity, which is gone: go back there
        if (create) {
            // When creating, the clear-task flags leave the welcome screen as the only screen
            // before this one finishes; when editing, back simply finishes.
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        finish();
    }
}
