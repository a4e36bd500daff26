/*
 * Builds the settings screen inside the content frame of GaydeActivity. It fills the checkboxes,
 * grid spinner and the language and unit labels from fields of that base class. Each control is
 * wired so that a change writes the new value back to its field and then calls savePreferences().
 * Every control gets its initial state before its listener is attached. Account deletion is
 * confirmed in a dialog, then sent through Communicate on a worker thread, which calls
 * clearAppData() on success and otherwise shows a connection error toast.
 */
package dravarex.gayde.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import dravarex.gayde.R;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Edits only inherited state: visibility flags, notification flags, the language code, the unit
 * flag and the grid size. Persistence is left to savePreferences() in the base class.
 */
public class SettingsActivity extends GaydeActivity {

    /**
     * Shows the name of the current language; onCreate leaves it as laid out when the stored code
     * is not one of the seven it handles.
     */
    TextView settingsLanguageDesc;

    /**
     * Clickable rows; each one opens a screen, opens a dialog or runs an action through the click
     * listener set in onCreate.
     */
    LinearLayout settingsProfile;
    LinearLayout settingsUnitSystem;
    LinearLayout settingsRateApp;
    LinearLayout settingsGetPremium;
    LinearLayout settingsLanguage;
    LinearLayout settingsWipeData;
    LinearLayout settingsLogout;
    LinearLayout settingsDeleteAccount;


    /**
     * Section toggles, each tied one-to-one to an inherited visibility flag: events, news,
     * favorites, places (nearby) and chat.
     */
    CheckBox settingsEvents;
    CheckBox settingsNews;
    CheckBox settingsFavorites;
    CheckBox settingsNearby;
    CheckBox settingsChat;

    /**
     * Notification toggles, each tied to one inherited notification flag; they are wired the same
     * way as the section toggles.
     */
    CheckBox notificationFriendCB;
    CheckBox notificationMessageCB;
    CheckBox notificationEventCB;
    CheckBox notificationProfileViewCB;
    TextView settingsMetricText;

    Switch PINlock;

    RelativeLayout settingsPin;
    FrameLayout frameLayout;

    Spinner spinnerGrid;
    TextView seekbarValue;

    /**
     * Held in fields because the item listener is built before its dialog exists and needs a
     * reference to close it later.
     */
    AlertDialog languageDialog;
    AlertDialog unitDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout is added to the base activity's content frame, so the findViewById
        // calls below only work after addView has run.
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        View v = getLayoutInflater().inflate(R.layout.activity_settings, null);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_settings));
        setCheckedDrawer(8);
        floatingActionButton.setTag(0);

        settingsProfile = (LinearLayout) findViewById(R.id.settings_profile);
        settingsUnitSystem = (LinearLayout) findViewById(R.id.settings_unit_system);
        settingsRateApp = (LinearLayout) findViewById(R.id.settings_rate);
        settingsGetPremium = (LinearLayout) findViewById(R.id.settings_get_premium);
        settingsLanguage = (LinearLayout) findViewById(R.id.settings_language);
        settingsWipeData = (LinearLayout) findViewById(R.id.settings_wipe);
        settingsLogout = (LinearLayout) findViewById(R.id.settings_logout);
        settingsDeleteAccount = (LinearLayout) findViewById(R.id.settings_delete);



        settingsEvents = (CheckBox) findViewById(R.id.settings_events_cb);
        settingsNews = (CheckBox) findViewById(R.id.settings_news_cb);
        settingsFavorites= (CheckBox) findViewById(R.id.settings_favorites_cb);
        settingsNearby  = (CheckBox) findViewById(R.id.settings_nearby_cb);
        settingsChat  = (CheckBox) findViewById(R.id.settings_chat_cb);


        settingsLanguageDesc = (TextView) findViewById(R.id.settings_language_desc);
        notificationEventCB = (CheckBox) findViewById(R.id.settings_notifications_events_checkbox);
        notificationFriendCB = (CheckBox) findViewById(R.id.settings_notifications_friends_checkbox);
        notificationMessageCB = (CheckBox) findViewById(R.id.settings_notifications_chat_checkbox);
        notificationProfileViewCB = (CheckBox) findViewById(R.id.settings_notifications_see_profile_checkbox);

        spinnerGrid = (Spinner) findViewById(R.id.settings_spinner_grid);
        settingsMetricText = (TextView) findViewById(R.id.settings_unit_desc);


        // Column counts offered for the grid. The spinner listener parses these strings back to
        // ints, so they must stay numeric.
        ArrayList<String> listGrid = new ArrayList<>();

        listGrid.add("2");
        listGrid.add("3");
        listGrid.add("4");

        ArrayAdapter<String> adapterGrid = new ArrayAdapter<>(getApplicationContext(), R.layout.fragment_spinner, listGrid);
        adapterGrid.setDropDownViewResource(R.layout.fragment_spinner);
        spinnerGrid.setAdapter(adapterGrid);

        // Grid sizes start at 2, so the spinner position is the size minus 2
        spinnerGrid.setSelection(profileGridSize-2);
        // Loads stored values into the inherited fields that the checkboxes, labels and unit text
        // read just below.
        readPreferences();

        // Initial states are set before any listener is attached, so these setChecked calls do not
        // trigger savePreferences().
        settingsNearby.setChecked(placesVisible);
        settingsEvents.setChecked(eventsVisible);
        settingsNews.setChecked(newsVisible);
        settingsFavorites.setChecked(favoritesVisible);
        settingsChat.setChecked(chatVisible);
        notificationEventCB.setChecked(notificationEvent);
        notificationProfileViewCB.setChecked(notificationProfileView);
        notificationFriendCB.setChecked(notificationFriend);
        notificationMessageCB.setChecked(notificationMessage);


        // Maps the stored two-letter code to its display name. Because equals is called on the
        // literal, a null code matches no branch and simply leaves the label unchanged.
        if("en".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.english));
        } else if("es".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.spanish));
        } else if("fr".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.french));
        } else if("pt".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.portuguese));
        } else if("ro".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.romanian));
        } else if ("hu".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.hungarian));
        } else if ("it".equals(profileLanguage)){
            settingsLanguageDesc.setText(getResources().getString(R.string.italian));
        }

        // The unit label depends only on metricSystem: true shows meters, false shows yards.
        if(metricSystem){
            settingsMetricText.setText(getResources().getString(R.string.settings_chosen_unit_meters));
        } else{
            settingsMetricText.setText(getResources().getString(R.string.settings_chosen_unit_yards));
        }


        // Only clears savePassword and saves; this handler itself starts no other screen and does
        // not close this one.
        settingsLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 savePassword = false;
                 savePreferences();
            }
        });

        // This listener and the ones below copy the new state into their field and call
        // savePreferences() at once, once per toggle, with no batching or undo.
        notificationFriendCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationFriend = isChecked;
                savePreferences();
            }
        });

        notificationMessageCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationMessage = isChecked;
                savePreferences();
            }
        });

        notificationEventCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationEvent = isChecked;
                savePreferences();
            }
        });

        notificationProfileViewCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notificationProfileView = isChecked;
                savePreferences();
            }
        });

        settingsNearby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               placesVisible = isChecked;
                savePreferences();
            }
        });

        settingsNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newsVisible = isChecked;
                savePreferences();
            }
        });

        settingsFavorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                favoritesVisible = isChecked;
                savePreferences();
            }
        });

        settingsEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               eventsVisible = isChecked;
                savePreferences();
            }
        });

        settingsChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chatVisible = isChecked;
                savePreferences();
            }
        });

        // Delegates to the inherited wipeData() with no confirmation dialog in this handler.
        settingsWipeData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wipeData();
            }
        });

        // Opens ProfileActivity without a transition animation and leaves this activity on the
        // back stack.
        settingsProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // The order fixes the dialog indices: 0 is yards (metricSystem false) and 1 is meters
        // (metricSystem true).
        final CharSequence[] itemsUnit = {getResources().getString(R.string.settings_chosen_unit_yards), getResources().getString(R.string.settings_chosen_unit_meters)};

        settingsUnitSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                // Passing -1 leaves no item checked, so the current unit is not marked when the
                // dialog opens. Tapping an item applies it at once, since there is no OK button.
                builder.setSingleChoiceItems(itemsUnit, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                metricSystem = false;
                                settingsMetricText.setText(getResources().getString(R.string.settings_chosen_unit_yards));
                                savePreferences();
                                break;
                            case 1:
                                metricSystem = true;
                                settingsMetricText.setText(getResources().getString(R.string.settings_chosen_unit_meters));
                                savePreferences();
                                break;
                        }
                        // unitDialog is assigned before show(), so it always refers to the dialog the
                        // click came from.
                        unitDialog.dismiss();
                    }
                });
                unitDialog = builder.create();
                unitDialog.show();
            }

        });

        // Opens the app's store page through ACTION_VIEW, which lets the system choose a store app
        // or browser to handle the link.
        settingsRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=dravarex.gayde"));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // Opens the same store page as the rate row; no separate purchase flow is started here.
        settingsGetPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=dravarex.gayde"));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // The order must match both the index chain that sets selected and the switch in the item
        // listener: 0 en, 1 es, 2 fr, 3 it, 4 pt, 5 ro, 6 hu. The label chain in onCreate checks
        // the codes in a different order, which is harmless because there each code maps straight
        // to its own string.
        final CharSequence[] itemsLanguage = {getResources().getString(R.string.english), getResources().getString(R.string.spanish), getResources().getString(R.string.french), getResources().getString(R.string.italian),
                getResources().getString(R.string.portuguese), getResources().getString(R.string.romanian), getResources().getString(R.string.hungarian)};

        settingsLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getResources().getString(R.string.settings_select_language));
                // The default of -1 leaves nothing checked when profileLanguage is none of the
                // seven codes. For example, "it" gives 3 and checks the fourth entry.
                int selected = -1;

                if("en".equals(profileLanguage)){
                    selected = 0;
                } else if("es".equals(profileLanguage)){
                    selected = 1;
                } else if("fr".equals(profileLanguage)){
                    selected = 2;
                } else if("it".equals(profileLanguage)){
                    selected = 3;
                }else if("pt".equals(profileLanguage)){
                    selected = 4;
                } else if("ro".equals(profileLanguage)){
                    selected = 5;
                } else if("hu".equals(profileLanguage)){
                    selected = 6;
                }

                // Picking a language stores the code, saves it and shows its name on this screen.
                builder.setSingleChoiceItems(itemsLanguage, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Log.i("ITEM", "" + item);
                        switch (item) {
                            case 0:
                                profileLanguage = "en";
                                savePreferences();
                                break;
                            case 1:
                                profileLanguage = "es";
                                savePreferences();
                                break;
                            case 2:
                                profileLanguage = "fr";
                                savePreferences();
                                break;
                            case 3:
                                profileLanguage = "it";
                                savePreferences();
                                break;
                            case 4:
                                profileLanguage = "pt";
                                savePreferences();
                                break;
                            case 5:
                                profileLanguage = "ro";
                                savePreferences();
                                break;
                            case 6:
                                profileLanguage = "hu";
                                savePreferences();
                                break;
                        }

                        // The label comes from the tapped item rather than from profileLanguage,
                        // so it always matches the index chosen in the switch.
                        settingsLanguageDesc.setText(itemsLanguage[item]);
                        // The dialog is closed from the field set below, so this click can only
                        // come after languageDialog has been assigned.
                        languageDialog.dismiss();
                    }
                });


                languageDialog = builder.create();
                languageDialog.show();

            }
        });

        // The size is read from the selected item's text rather than from the position. For
        // example, position 2 holds "4", giving a grid size of 4.
        spinnerGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                profileGridSize = Integer.parseInt(spinnerGrid.getSelectedItem().toString());
                savePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Deletion needs a second confirmation; nothing is sent until the positive button is
        // pressed.
        settingsDeleteAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("CLICKOU","DELETA");
                // One listener serves both buttons and tells them apart by which. Only
                // BUTTON_POSITIVE starts the request, and BUTTON_NEGATIVE cancels the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteAccount();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                        }
                    }
                };

                // Built with the support-library AlertDialog on the inherited context field,
                // unlike the platform AlertDialog used for the unit and language choices.
                new android.support.v7.app.AlertDialog.Builder(context).setMessage(R.string.settings_delete_dialog_text).setTitle(R.string.settings_delete)
                        .setPositiveButton(R.string.friends_confirm, dialogClickListener)
                        .setNegativeButton(R.string.companies_button_cancel, dialogClickListener).show();
            }
        });

        initToolbar(v, null);
    }

    /**
     * Runs the delete request on a new thread because communicate.get() blocks until the response
     * arrives. Only a "success" value of "1" counts as success; that case calls clearAppData() and
     * returns before the toast. Any other value, a missing field or any exception ends in the
     * error toast.
     */
    public void deleteAccount(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Gives this worker thread its own message queue. Each call to deleteAccount
                    // makes a new thread, so prepare() runs once per thread, which matters because
                    // a second call on the same thread would throw.
                    Looper.prepare();

                    List<NameValuePair> params = new ArrayList<>();
                    // The request carries only this tag naming the operation.
                    params.add(new BasicNameValuePair("tag", "gayde_delete_users"));


                    final Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    // Waits on this worker thread for the result of execute(). An interruption or
                    // execution failure throws straight into the catch below.
                    final JSONObject response = communicate.get();

                    // getString throws when the key is absent, and a null response throws a
                    // NullPointerException here; both cases fall into the catch.
                    final String success = response.getString("success");

                    // Compared as a string, so success depends on the exact text "1"; a value such
                    // as "true" or "0" skips clearAppData() and falls through to the toast.
                    if(success.equals("1")){
                        clearAppData();
                        return;
                    }


                } catch (Exception e) {
                    // The failure is printed and reported to analytics, then execution falls
                    // through to the error toast instead of returning.
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
                // The account was not deleted: tell the user, who confirmed the deletion.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown through runOnUiThread because this code runs on the worker thread,
                        // while the toast has to be created and shown on the UI thread.
                        Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        // The priority is only a hint to the scheduler. No reference to the thread is kept, so it
        // cannot be joined or interrupted from this class.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();


    }


}
