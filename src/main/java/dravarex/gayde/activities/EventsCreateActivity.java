/*
 * Builds the screen for creating an event and sends the event to the server. The user fills in a
 * title, descriptions, start and end date and time, price, tickets and a place. The place comes
 * either from a picked local suggestion, which sets placeId, address, city and LOCATION, or from
 * geocoding the typed text when focus leaves the field. Typing more than two characters queries
 * the local suggestions_events table and, after a pause, refreshes that table from the server
 * through getSuggestionsEvents. A gallery image goes to CropImage at 2:1, is resized and kept as
 * base64 in bitmap64. The done button posts the event, then the photo, then the invitations, each
 * only after the previous one reports success.
 */
package dravarex.gayde.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import dravarex.gayde.R;
import dravarex.gayde.adapters.ChipsPeopleAdapter;
import dravarex.gayde.adapters.EventsCreateCustomAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.crop.CropImage;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.Dimensions;
import dravarex.gayde.utils.ImageUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.views.RobotoTextView;
import dravarex.gayde.views.contactchip.ChipsItem;
import dravarex.gayde.views.contactchip.ChipsMultiAutoCompleteTextview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsCreateActivity extends GaydeActivity {
    /**
     * Request codes that onActivityResult uses to tell a gallery pick apart from a returning crop
     * screen.
     */
    private static final int PICK_IMAGE = 1;
    private static final int CROP_RESULT = 2;
    private MaterialAutoCompleteTextView EditEventsPlace;
    private EditText EditEventsShortDescription;
    private EditText EditEventsDescription;
    private EditText EditEventsAddress;
    private EditText EditEventsAddressCity;

    /**
     * Set to false only when a local suggestion query returns an empty cursor. Together with
     * placeId, it decides whether leaving the place field geocodes the typed text.
     */
    Boolean hasResult = false;
    ImageView advertisementView;
    /**
     * These views are static, so every instance of this activity shares them; each onCreate
     * assigns them again before any listener reads them.
     */
    static RobotoTextView doneButton;
    static RobotoTextView cancelButton;
    static RobotoTextView attachButton;
    static  RobotoTextView date_picker;
    static RobotoTextView date_picker_end;
    static RobotoTextView time_picker;
    static RobotoTextView time_picker_end;
    private EditText EditEventsTitle;
    CheckBox EditEventsPublic;
    CheckBox EditEventsInvite;
    /**
     * The event position sent as LATITUDE and LONGITUDE. It starts at the inherited latitude and
     * longitude and is replaced by a picked suggestion or a geocoding result.
     */
    LatLng LOCATION=null;
    GoogleMap map;
    /**
     * Base64 of the cropped and resized JPEG. It stays null until a crop has been processed, and
     * the done handler turns null into an empty string.
     */
    String bitmap64;
    FrameLayout frameLayout;
    Cursor cursorPeople;
    Cursor cursorPlace;
    EventsCreateCustomAdapter placesAdapter;
    EventsCreateCustomAdapter peopleAdapter;

    /**
     * The last chosen date and time parts, shared by the start and end pickers. mMM is 1-based.
     * mHour and mMinute also set the starting time of both time dialogs, so the second dialog
     * opens at whatever was picked last in either one.
     */
    int mYY;
    int mMM;
    int mDD;
    int mHour;
    int mMinute;
    private EditText EditEventsPrice;
    private EditText EditEventsTickets;
    Typeface typeface ;
    /**
     * "0" means no suggestion has been picked. Otherwise it holds the _id of the picked
     * suggestions_events row, which is sent as PLACES.
     */
    String placeId="0";
    ChipsMultiAutoCompleteTextview EditEventsInvitePeople;
    /**
     * Time in milliseconds of the latest local query longer than two characters. Delayed server
     * lookups compare against it to tell whether typing has paused.
     */
    long lastSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Superclass setup runs first because content_frame is looked up right after it, and db,
        // the toolbar and the starting coordinates are used further down.
        super.onCreate(savedInstanceState);

        frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        // The event form is inflated into the shared content frame instead of replacing the whole
        // content view.
        View v = getLayoutInflater().inflate(R.layout.activity_events, null);
        frameLayout.addView(v);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, null);


        floatingActionButton.setTag(0);



        // The map opens on the inherited coordinates with a marker. Zoom 16 is used here, while
        // picked or geocoded places later use 17.
        LOCATION=new LatLng(latitude,longitude);
        map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map))
                .getMap();
        map.addMarker(new MarkerOptions()
                .position(LOCATION));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LOCATION, 16));
        map.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);



        EditEventsTickets=(EditText)findViewById(R.id.events_tickets);

        // One Roboto Medium typeface is loaded from assets and applied to the tickets and price
        // fields.
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf");

        EditEventsTickets.setTypeface(typeface);

        EditEventsPrice=(EditText)findViewById(R.id.events_price);
        EditEventsPrice.setTypeface(typeface);
        EditEventsPrice.setHint(" 0.00");


        doneButton=(RobotoTextView)findViewById(R.id.events_button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the server timestamp from the picker texts. For example, a picked day 7
                // of the third month and a time of 9:05 give "Y-3-7 9:05:00", where Y is the year,
                // with no zero padding on month or day.
                String dateStart=date_picker.getText().toString()+" "+time_picker.getText()+":00";
                String dateEnd=date_picker_end.getText().toString()+" "+time_picker_end.getText()+":00";

                // Guarantees the PHOTO parameter below is a string even when no image was cropped.
                if(bitmap64==null){
                    bitmap64="";
                }


                // The three requests wait on each other with get(), so they run on a worker
                // thread, not on the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            // TITLE and both descriptions are URL-encoded before sending, while
                            // address, city, tickets and price go out exactly as typed.
                            params.add(new BasicNameValuePair("tag","gayde_set_events"));
                            params.add(new BasicNameValuePair("AUTHOR",profileId));
                            params.add(new BasicNameValuePair("PLACES",placeId));
                            params.add(new BasicNameValuePair("TITLE",URLEncoder.encode(EditEventsTitle.getText().toString(), "UTF-8")));
                            params.add(new BasicNameValuePair("SHORT_DESCRIPTION",URLEncoder.encode(EditEventsShortDescription.getText().toString(), "UTF-8")));
                            params.add(new BasicNameValuePair("DESCRIPTION",URLEncoder.encode(EditEventsDescription.getText().toString(), "UTF-8")));
                            params.add(new BasicNameValuePair("DATE_START",dateStart));
                            params.add(new BasicNameValuePair("DATE_END",dateEnd));
                            params.add(new BasicNameValuePair("ADDRESS",EditEventsAddress.getText().toString()));
                            params.add(new BasicNameValuePair("CITY",EditEventsAddressCity.getText().toString()));
                            params.add(new BasicNameValuePair("TICKETS",EditEventsTickets.getText().toString()));
                            params.add(new BasicNameValuePair("PRICE",EditEventsPrice.getText().toString()));
                            params.add(new BasicNameValuePair("LATITUDE",LOCATION.latitude+""));
                            params.add(new BasicNameValuePair("LONGITUDE",LOCATION.longitude+""));




                            // The public checkbox is sent as "1" or "0".
                            if(EditEventsPublic.isChecked()){
                                params.add(new BasicNameValuePair("PUBLIC", "1"));
                            }else{
                                params.add(new BasicNameValuePair("PUBLIC", "0"));
                            }


                            Communicate communicate = new Communicate(getApplicationContext(), true);
                            communicate.execute(params);
                            // get() blocks this worker thread until the request completes. All three
                            // requests therefore run one after another.
                            if (communicate.get().getString("success").equals("1")) {

                                // The chain goes on only when success is exactly "1". Any other
                                // value ends the work here, with no message to the user and no
                                // navigation.
                                List<NameValuePair> params_photo = new ArrayList<NameValuePair>();
                                params_photo.add(new BasicNameValuePair("tag","gayde_upload_eventspic"));
                                params_photo.add(new BasicNameValuePair("PHOTO", bitmap64));
                                // The new event's ID is read from the first element of the events
                                // array in the creation response. Calling get() again returns that
                                // same response, so the photo and the invitations use one ID.
                                params_photo.add(new BasicNameValuePair("ID", communicate.get().getJSONArray("events").getJSONObject(0).getString("ID")));


                                Communicate communicate_photo = new Communicate(getApplicationContext(),true);
                                communicate_photo.execute(params_photo);

                                if(communicate_photo.get().getString("success").equals("1")){

                                    List<NameValuePair> params_invitation = new ArrayList<NameValuePair>();

                                    params_invitation.add(new BasicNameValuePair("tag","gayde_set_invitation"));
                                    params_invitation.add(new BasicNameValuePair("EVENT", communicate.get().getJSONArray("events").getJSONObject(0).getString("ID")));
                                    // The chip text is a run of user ids, each followed by a
                                    // comma. For example, "a1, b2," becomes "a1,b2," once spaces
                                    // are stripped, trailing comma included.
                                    params_invitation.add(new BasicNameValuePair("ID_ARRAY", EditEventsInvitePeople.getText().toString().replace(" ","")));

                                    Communicate communicate_invitation = new Communicate(getApplicationContext(),true);
                                    communicate_invitation.execute(params_invitation);

                                    Log.i("EVENTS",EditEventsInvitePeople.getText().toString());

                                    if(communicate_invitation.get().getString("success").equals("1")){
                                        // Only after all three requests succeed does the user move
                                        // on to the events list. This activity is not finished
                                        // here.
                                        Intent intent = new Intent(getApplicationContext(), EventsActivity.class);
                                        startActivity(intent);
                                    }

                                }

                            }

                        } catch (JSONException e) {
                            // All four exception types are printed and reported the same way, and
                            // the form stays open.
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                        }
                    }
                });
                thread.start();
            }
        });

        cancelButton=(RobotoTextView)findViewById(R.id.events_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the form by finishing the activity.
                finish();
            }
        });




        // The start and end date and time are held only as the text of these four views, which the
        // done handler reads back.
        date_picker = (RobotoTextView) findViewById(R.id.pick_date);
        time_picker=(RobotoTextView)findViewById(R.id.pick_time);
        date_picker_end=(RobotoTextView)findViewById(R.id.pick_date2);
        time_picker_end=(RobotoTextView)findViewById(R.id.pick_time2);
        date_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog itself is built and shown on the UI thread through runOnUiThread.
                new Thread() {

                    @Override
                    public void run() {
                        EventsCreateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The date dialog always opens at today's date, whatever was
                                // picked before.
                                Calendar c = Calendar.getInstance();
                                int mYear = c.get(Calendar.YEAR);
                                int mMonth = c.get(Calendar.MONTH);
                                int mDay = c.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog datePickerDialog = new DatePickerDialog(EventsCreateActivity.this, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        mDD=dayOfMonth;
                                        // DatePickerDialog months are zero-based, so a monthOfYear
                                        // of 2 is stored and shown as 3.
                                        mMM=monthOfYear+1;
                                        mYY=year;
                                            date_picker.setText(mYY+"-"+mMM+"-"+mDD);
                                    }
                                }, mYear, mMonth, mDay);
                                datePickerDialog.show();
                            }
                        });
                    }
                }.start();
            }
        });

        date_picker_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Thread() {

                    @Override
                    public void run() {
                        EventsCreateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Calendar c = Calendar.getInstance();
                                int mYear = c.get(Calendar.YEAR);
                                int mMonth = c.get(Calendar.MONTH);
                                int mDay = c.get(Calendar.DAY_OF_MONTH);

                                // Mirrors the start-date dialog but writes its result into the
                                // end-date view.
                                DatePickerDialog datePickerDialog = new DatePickerDialog(EventsCreateActivity.this, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        mDD=dayOfMonth;
                                        mMM=monthOfYear+1;
                                        mYY=year;
                                        date_picker_end.setText(mYY+"-"+mMM+"-"+mDD);
                                    }
                                }, mYear, mMonth, mDay);
                                datePickerDialog.show();
                            }
                        });
                    }
                }.start();
            }
        });


        time_picker_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the shared mHour and mMinute, which start at 0 and so give midnight on
                // first use. The false argument asks for a 12-hour dial, but the stored hour is
                // still 0 to 23.
                TimePickerDialog timePickerDialog = new TimePickerDialog(EventsCreateActivity.this,new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour=hourOfDay;
                        mMinute=minute;

                        // Minutes are zero-padded and hours are not. For example, 9 and 5 become
                        // "9:05".
                        time_picker_end.setText(mHour+":"+String.format("%02d",mMinute));
                    }
                },mHour,mMinute,false);
                timePickerDialog.show();
            }
        });

        time_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(EventsCreateActivity.this,new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour=hourOfDay;
                        mMinute=minute;

                        // Same format as the end time, written into the start-time view.
                        time_picker.setText(mHour+":"+String.format("%02d",mMinute));
                    }
                },mHour,mMinute,false);
                timePickerDialog.show();
            }
        });


        EditEventsTitle = (EditText) findViewById(R.id.events_title);
        EditEventsShortDescription = (EditText) findViewById(R.id.events_short_description);
        EditEventsDescription = (EditText) findViewById(R.id.events_description);

        // The invite checkbox is looked up here, but the shown code never reads its state.
        // Invitations are sent from the chip text alone.
        EditEventsPublic = (CheckBox)findViewById(R.id.events_public_checkbox);
        EditEventsInvite= (CheckBox)findViewById(R.id.events_invite_people_checkbox);

        EditEventsPlace = (MaterialAutoCompleteTextView) findViewById(R.id.events_place);

        EditEventsPlace.setBaseColor(getResources().getColor(R.color.Black));
        EditEventsPlace.setPrimaryColor(getResources().getColor(R.color.apptheme_accent));
        EditEventsPlace.setFloatingLabel(MaterialAutoCompleteTextView.FLOATING_LABEL_NORMAL);


        // cursorPlace is never assigned in this class, so the adapter starts without a cursor and
        // gets its rows only from the filter below.
        placesAdapter = new EventsCreateCustomAdapter(getApplicationContext(),cursorPlace,0);
        placesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(final CharSequence s) {
                Cursor cursor = null;

                // For input of two characters or fewer, the filter returns a null cursor and
                // leaves hasResult as it was.
                if (s.length() > 2) {

                    // Fetch remote suggestions only once typing has paused
                    lastSearch=System.currentTimeMillis();
                    Handler handler=new Handler();
                    // The server is asked only once typing has paused. For example, with
                    // keystrokes at 0 ms and 1000 ms, the first check runs at 1400 ms, sees 400 ms
                    // since the last search and does nothing. The second check runs at 2400 ms,
                    // sees 1400 ms and fetches.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(System.currentTimeMillis()-lastSearch>700){
                                getSuggestionsEvents((String)s);
                            }
                        }
                    },1400);

                    // The same pattern is matched against name, city and address, URL-encoded
                    // as the stored values are.
                    String pattern = "%" + URLEncoder.encode(s + "") + "%";
                    cursor = db.rawQuery("SELECT ID As _id,NAME,CITY,LATITUDE,LONGITUDE,ADDRESS  FROM suggestions_events WHERE NAME LIKE ? OR CITY LIKE ? OR ADDRESS LIKE ?;", new String[]{pattern, pattern, pattern});

                    // A null cursor counts as a result here. Only an empty cursor sets hasResult
                    // to false.
                    if(cursor!=null && cursor.getCount()==0){
                        hasResult=false;
                    }else{
                        hasResult=true;
                    }

                }

                return cursor;
            }
        });


        EditEventsPlace.setAdapter(placesAdapter);

        EditEventsPlace.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    // On losing focus with no local match and no picked suggestion, the typed text
                    // is geocoded. The map, marker, address and city are then filled in. Each call
                    // blocks on a fresh lookup of the same text; LOCATION follows the first one.
                    if (!hasResult && !hasFocus && placeId.equals("0")) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LOCATION = new getLocationAddress().execute(
                                EditEventsPlace.getText().toString()).get(), 17f));


                        hideKeyboard();

                        map.addMarker(new MarkerOptions().position(new getLocationAddress().execute(
                                EditEventsPlace.getText().toString()).get()));
                        // The second address line fills the address field and the locality fills
                        // the city. When the lookup finds nothing, the empty Address gives null
                        // for both.
                        EditEventsAddress.setText(new getAddress().execute(EditEventsPlace.getText().toString()).get().getAddressLine(1));
                        EditEventsAddressCity.setText(new getAddress().execute(EditEventsPlace.getText().toString()).get().getLocality());
                        }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
            }
        });
        EditEventsPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                hideKeyboard();

                Cursor c = (Cursor) adapterView.getItemAtPosition(i);
                // Once a suggestion is picked, placeId keeps that id and is never reset to "0", so
                // later focus changes no longer geocode the typed text.
                placeId = c.getString(c.getColumnIndex("_id"));
                try {
                    hasResult=true;
                    // Suggestion texts are stored URL-encoded, so they are decoded before being
                    // shown. A decode failure is reported and the fields may stay partly filled.
                    EditEventsPlace.setText(URLDecoder.decode(c.getString(c.getColumnIndex("NAME")),"UTF-8"));
                    EditEventsAddressCity.setText(URLDecoder.decode(c.getString(c.getColumnIndex("CITY")), "UTF-8"));
                    EditEventsAddress.setText(URLDecoder.decode(c.getString(c.getColumnIndex("ADDRESS")), "UTF-8"));
                }catch (Exception e){
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
                Log.i("CLICKED", c.getString(c.getColumnIndex("NAME")));
                // Coordinates are parsed without decoding. URLEncoder leaves digits, '.' and '-'
                // as they are, so numeric values come back from the table unchanged.
                String Lattitude = c.getString(c.getColumnIndex("LATITUDE"));
                String Longitude = c.getString(c.getColumnIndex("LONGITUDE"));

                // Parsed as float and widened to double, so the marker position carries float
                // precision.
                LatLng Location = new LatLng(Float.parseFloat(Lattitude), Float.parseFloat(Longitude));
                LOCATION = Location;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Location, 17f));

                map.addMarker(new MarkerOptions().position(Location));
            }
        });


        // These fields are looked up after the listeners that write to them. That works because
        // those listeners run only on later user events, once onCreate has returned.
        EditEventsAddress = (EditText) findViewById(R.id.events_address);
        EditEventsAddressCity = (EditText) findViewById(R.id.events_address_city);

        attachButton = (RobotoTextView) findViewById(R.id.events_attach);
        attachButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the gallery. The chosen image comes back in onActivityResult under
                // PICK_IMAGE.
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, PICK_IMAGE);
            }
        });

        advertisementView = (ImageView) findViewById(R.id.events_file);


        EditEventsInvitePeople =(ChipsMultiAutoCompleteTextview)findViewById(R.id.events_invite_chips);

        EditEventsInvitePeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                hideKeyboard();
                Cursor c = (Cursor) av.getItemAtPosition(position);
                String uuid= c.getString(c.getColumnIndex("_id"));
                Log.i("UUID",uuid);
                String chipText=EditEventsInvitePeople.getText().toString();
                // Each picked person's id is appended with a trailing comma, and setChips then
                // redraws the text as chips. Names are not stored in this text, only ids.
                chipText+=uuid+",";
                EditEventsInvitePeople.setText(chipText);
                EditEventsInvitePeople.setChips();
            }
        });




        ArrayList<ChipsItem> arrayPeople = new ArrayList<ChipsItem>();
        db.beginTransaction();
        // The user list is read from the users table, with UNIQUE_ID as _id, which is the value
        // added to the chip text on selection.
        Cursor cursorPeople = db.rawQuery("SELECT UNIQUE_ID AS _id,NAME from users;", null);
        db.setTransactionSuccessful();
        db.endTransaction();

        // Each user's name is URL-decoded into a ChipsItem keyed by UNIQUE_ID. A name that fails
        // to decode is skipped and reported.
        if (cursorPeople.moveToFirst()) {
            int idxId = cursorPeople.getColumnIndex("_id");
            int idxName = cursorPeople.getColumnIndex("NAME");
            do {
                try {
                    arrayPeople.add(new ChipsItem(URLDecoder.decode(cursorPeople.getString(idxName),"UTF-8"),null,cursorPeople.getString(idxId)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
            } while (cursorPeople.moveToNext());
        }

        // The adapter receives the same cursor that the loop above just walked.
        ChipsPeopleAdapter chipsAdapter = new ChipsPeopleAdapter(this,cursorPeople,0);
        EditEventsInvitePeople.setAdapter(chipsAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick or crop, are ignored.
        if (resultCode==RESULT_OK) {
            if (requestCode==PICK_IMAGE && data!=null) {
                Uri selectedImage = data.getData();
                // The file path is taken from the MediaStore DATA column of the picked image,
                // because both the size check and CropImage work from a path.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);

                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();


                Dimensions dimensions = ImageUtils.getImgSize(picturePath);

                // Both sides must reach IMAGES_EVENTS_LIMIT. A picture smaller on either side is
                // rejected with a Snackbar instead of being cropped.
                if (dimensions.height >= MyConstants.IMAGES_EVENTS_LIMIT && dimensions.width >= MyConstants.IMAGES_EVENTS_LIMIT) {
                    Intent i = new Intent(EventsCreateActivity.this, CropImage.class);
                    i.putExtra("image-path", picturePath);
                    // CropImage is asked for a 2:1 frame, twice as wide as it is high.
                    i.putExtra("aspectX",2);
                    i.putExtra("aspectY",1);
                    startActivityForResult(i, CROP_RESULT);
                }else{
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The Snackbar action starts the gallery pick again, so a rejected
                            // picture can be replaced without returning to the attach button.
                            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, PICK_IMAGE);
                        }
                    };

                    Snackbar.make(coordinatorLayout, R.string.events_image_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, clickListener).show();
                }


            }

            else if(requestCode==CROP_RESULT && data!=null){

                // Copied into a final local so the worker thread can read the crop result.
                final Intent tempIntent = data;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String imagePath = tempIntent.getStringExtra("image-path");
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            // Resized with the bounds 500 and 1000 before the file is written and
                            // the image is encoded.
                            bitmap = ImageUtils.getResizedBitmap(bitmap, 500, 1000);

                            final File dir = EventsCreateActivity.this.getCacheDir();
                            // The JPEG at quality 90 is written to a new temporary file in the app
                            // cache directory each time a crop is processed.
                            final File outputFile = File.createTempFile("temp",".jpg",dir);

                            FileOutputStream fOut = new FileOutputStream(outputFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                            fOut.flush();
                            fOut.close();


                            // Written on this worker thread and read later by the done handler. If
                            // decoding or encoding throws, a Snackbar says so and bitmap64 keeps its
                            // previous value.
                            bitmap64 = encodeTobase64(bitmap);
                            final Bitmap finalBitmap = bitmap;
                            EventsCreateActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    advertisementView.setImageBitmap(finalBitmap);
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                            EventsCreateActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(coordinatorLayout, R.string.events_image_unreadable, Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }


                    }
                });
                // The decode, write and encode work runs off the UI thread. Only setImageBitmap
                // and the error Snackbar are posted back to it.
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }

        }
    }



    /**
     * Fetches place suggestions for the text on a new thread and replaces the whole
     * suggestions_events table with them. The filter reads that table on a later keystroke, so the
     * new rows show up only when the user types again.
     */
    public void getSuggestionsEvents(final String text){
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    params.add(new BasicNameValuePair("tag","gayde_get_suggestion_event_places"));
                    params.add(new BasicNameValuePair("QUERY",text+""));


                    Communicate communicate = new Communicate(getApplicationContext(),true);
                    communicate.execute(params);

                    JSONObject jsonObject = communicate.get();
                    // The suggestions array is read before success is checked. A response without
                    // it throws JSONException, which the outer catch reports, and the table is
                    // left as it was.
                    JSONArray jsonArray = jsonObject.getJSONArray("suggestions");

                    if(jsonObject.getString("success").equals("1")){
                        db.beginTransaction();
                        // The table is dropped and recreated, so only the latest server answer
                        // remains. Both steps and all inserts run inside one transaction.
                        db.execSQL("DROP TABLE suggestions_events;");
                        db.execSQL("CREATE TABLE IF NOT EXISTS suggestions_events( 'ID' Integer,'NAME' Text NOT NULL,'ADDRESS' Text NOT NULL,'LATITUDE' Real NOT NULL,'LONGITUDE' Real NOT NULL,'CITY' Text NOT NULL);");




                        for(int i = 0 ; i<jsonArray.length();i++){

                            // Each row has its own try, so one bad suggestion is skipped and
                            // reported while the rest are still inserted.
                            try {
                                String sql = "INSERT INTO suggestions_events VALUES(?,?,?,?,?,?);";
                                // All text values are stored URL-encoded, which matches the
                                // encoded LIKE pattern in the filter and the URLDecoder calls on
                                // selection. Latitude and longitude pass through the encoder
                                // unchanged.
                                Object[] values = new Object[]{
                                        jsonArray.getJSONObject(i).getString("ID"),
                                        URLEncoder.encode(jsonArray.getJSONObject(i).getString("NAME"),"UTF-8"),
                                        URLEncoder.encode(jsonArray.getJSONObject(i).getString("ADDRESS"), "UTF-8"),
                                        URLEncoder.encode(jsonArray.getJSONObject(i).getString("LATITUDE"), "UTF-8"),
                                        URLEncoder.encode(jsonArray.getJSONObject(i).getString("LONGITUDE"),"UTF-8"),
                                        URLEncoder.encode(jsonArray.getJSONObject(i).getString("CITY"), "UTF-8")};



                                db.execSQL(sql, values);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AnalyticsUtils.reportException(context,e);
                            }
                        }

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Geocodes the typed place to its position. When nothing is found the event keeps LOCATION.
     */
    class getLocationAddress extends AsyncTask<String, Void, LatLng> {
        @Override
        protected LatLng doInBackground(String... params) {
            try {
                // Only the first match is requested, and its latitude and longitude become the
                // result.
                List<Address> addresses = new Geocoder(EventsCreateActivity.this).getFromLocationName(params[0], 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(context, e);
            }
            // An IOException from the geocoder also ends here, so callers always get a non-null
            // position: the current LOCATION.
            return LOCATION;
        }
    }

    /**
     * Geocodes the typed place to its address. When nothing is found the address is empty.
     */
    class getAddress extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... params) {
            try {
                // Runs the same single-result lookup as getLocationAddress but keeps the whole
                // Address for its lines and locality.
                List<Address> addresses = new Geocoder(EventsCreateActivity.this).getFromLocationName(params[0], 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(context, e);
            }
            // An empty Address in the default locale is returned when there is no match or an
            // IOException, so callers never get null from get().
            return new Address(Locale.getDefault());
        }
    }

}
