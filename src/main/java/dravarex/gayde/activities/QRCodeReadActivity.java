/*
 * Scans QR codes with the camera and checks each one against the event id from the intent. The
 * detector hands codes to trackers made by BarcodeTrackerFactory, which receives handler; the code
 * text comes back through that handler, so readTicket runs on the main thread. readTicket drops
 * repeats, matches the ticket pattern, loads the photo and asks the server for the name on a
 * worker thread. shownUserId lets a late answer set the name only while its ticket is still shown.
 * The camera starts in onResume, stops in onPause and is released in onDestroy.
 */
package dravarex.gayde.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.views.GraphicOverlay;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Ticket scanner for the event in the extra "detailedEventId". Reads the QR codes of TicketActivity
 * ("GAYDE EVENT:<id>/USER:<uid>") and shows whether each belongs to this event, with the person's
 * name and photo. Each code is handled once.
 */
public class QRCodeReadActivity extends GaydeActivity {

    CameraSource cameraSource;
    GraphicOverlay graphicOverlay;
    Handler handler;
    String eventId;
    /**
     * Person of the ticket shown now, so a late name does not land on a newer ticket
     */
    String shownUserId;
    /**
     * Every code read while this screen lives, valid or not; nothing is removed, so holding the
     * same code up again changes nothing.
     */
    Set<String> readCodes = new HashSet<>();
    TextView resultText, nameText;
    ImageView userImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_read);
        eventId = getIntent().getStringExtra("detailedEventId");

        graphicOverlay = (GraphicOverlay) findViewById(R.id.qrcode_read_overlay);
        resultText = (TextView) findViewById(R.id.qrcode_read_result);
        nameText = (TextView) findViewById(R.id.qrcode_read_name);
        userImage = (ImageView) findViewById(R.id.qrcode_read_image);

        // BarcodeGraphic sends every new value from the detector's thread; it is read here
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                readTicket((String) inputMessage.obj);
            }
        };

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        // The MultiProcessor asks the factory for a tracker for each code it detects; the factory
        // gets the overlay and the handler.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(graphicOverlay, handler)).build());
        cameraSource = new CameraSource.Builder(context, barcodeDetector).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failing start is only logged and reported; the screen stays open without a working
            // scanner.
            cameraSource.start();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release comes after onPause has stopped the camera, once the screen is gone.
        cameraSource.release();
    }

    /**
     * Shows whether the code is a ticket of this event; for a valid one the person's photo and name
     */
    public void readTicket(String code) {
        // Set.add returns false for a code seen before, which ends the call before any view
        // changes.
        if (!readCodes.add(code)) {
            return;
        }
        // For "GAYDE EVENT:12/USER:34", group 1 is "12" and group 2 is "34". The greedy first
        // group makes "E:1/USER:2/USER:3" after the prefix split into "1/USER:2" and "3".
        Matcher matcher = Pattern.compile("^GAYDE EVENT:(.+)/USER:(.+)$").matcher(code);
        // The name and shownUserId are cleared first, so an invalid code blanks the name and turns
        // away any answer still pending.
        nameText.setText("");
        shownUserId = null;
        // A null eventId never equals group 1, so every code is then shown as invalid.
        if (!matcher.matches() || !matcher.group(1).equals(eventId)) {
            resultText.setText(R.string.qrcode_read_invalid);
            resultText.setTextColor(getResources().getColor(R.color.qrcode_read_invalid));
            userImage.setVisibility(View.GONE);
            return;
        }
        final String userId = matcher.group(2);
        shownUserId = userId;
        resultText.setText(R.string.qrcode_read_valid);
        resultText.setTextColor(getResources().getColor(R.color.qrcode_read_valid));
        userImage.setVisibility(View.VISIBLE);
        Picasso.with(this)
                .load("http://www.photohost.example/api_v3/photos/photo.php?id=" + userId + "&category=users&density=0")
                .placeholder(R.drawable.ic_person_md)
                .into(userImage);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_users_array"));
                    params.add(new BasicNameValuePair("IDS", userId));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    JSONObject json = communicate.get();
                    // getString throws on a missing "success"; the catch reports it and the name
                    // stays empty.
                    if (json.getString("success").equals("1")) {
                        // sendProfile sends NAME URL-encoded, so it is decoded here; the first
                        // user of the answer is taken.
                        final String name = URLDecoder.decode(json.getJSONArray("users").getJSONObject(0).getString("NAME"), "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A newer ticket has replaced shownUserId, so this name is dropped
                                // unless its id still matches.
                                if (userId.equals(shownUserId))
                                    nameText.setText(name);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
