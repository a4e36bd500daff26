/*
 * Shows a ticket for one event. The event ID comes from the detailedEventId extra, the matching
 * events row supplies the title, start date and price, and the current profile supplies the email.
 * Picasso loads the event image and the user's photo, and ZXing renders a QR code that pairs the
 * event ID with the profile ID. Everything is filled once, in onCreate.
 */
package dravarex.gayde.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.TextUtils;
import dravarex.gayde.views.CircularImageView;
import dravarex.gayde.views.RobotoTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TicketActivity extends GaydeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Lollipop and later, content transitions must be requested before super.onCreate and
        // setContentView, because requestFeature throws once content has been added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Transition ts;
            // A single Slide transition, 300 ms long with no start delay, serves as both the enter
            // and the exit transition.
            ts = new Slide();
            ts.setStartDelay(0);
            ts.setDuration(300);
            getWindow().setEnterTransition(ts);
            getWindow().setExitTransition(ts);
        }
        super.onCreate(savedInstanceState);
        intent = getIntent();
        setContentView(R.layout.fragment_ticket);

        advertisementImageView = (ImageView) findViewById(R.id.invitation_image);
        profileImage = (CircularImageView) findViewById(R.id.invitation_user_image);
        dateText = (RobotoTextView) findViewById(R.id.invitation_date);
        priceText = (RobotoTextView) findViewById(R.id.invitation_price);
        placesText = (RobotoTextView) findViewById(R.id.invitation_place);
        emailText = (RobotoTextView) findViewById(R.id.invitation_email);

        floatingActionButton.setTag(0);

        // getExtras returns null when the intent carries no extras, so the caller must put
        // detailedEventId in the intent; that string becomes the single query argument.
        Bundle bundle = intent.getExtras();
        String ID = bundle.getString("detailedEventId");

        emailText.setText(profileEmail);

        db.beginTransaction();
        String sql = "SELECT * FROM events WHERE ID" + "=?;";
        Cursor c = null;

        // The ID is bound as a query argument rather than spliced into the SQL text.
        c = db.rawQuery(sql, new String[]{ID});
        if (c.moveToFirst()) {
            //Iterate over all matching rows
            int idxID = c.getColumnIndex("ID");
            int idxIDPlaces = c.getColumnIndex("ID_PLACES");
            int idxAuthor = c.getColumnIndex("ID_AUTHOR");
            int idxTITLE = c.getColumnIndex("TITLE");
            int idxShort_desc = c.getColumnIndex("SHORT_DESCRIPTION");
            int idxDescription = c.getColumnIndex("DESCRIPTION");
            int idxDate_From = c.getColumnIndex("DATE_START");
            int idxDate_End = c.getColumnIndex("DATE_END");
            int idxAdress = c.getColumnIndex("ADDRESS");
            int idxCity = c.getColumnIndex("CITY");
            int idxTicketsLeft = c.getColumnIndex("TICKETS_REMAINING");
            int idxTicketsTotal = c.getColumnIndex("TICKETS_TOTAL");
            int idxPrice = c.getColumnIndex("PRICE");
            int idxLatitude = c.getColumnIndex("LATITUDE");
            int idxLongitude = c.getColumnIndex("LONGITUDE");
            int idxAdvertisement = c.getColumnIndex("ADVERTISEMENT");

            // Each matching row overwrites the same three views, so if several rows shared an ID
            // the last one would be shown; with no match, the views keep their layout text.
            do {
                try {
                    // TITLE is URL-decoded as UTF-8, so for example Summer+Party or Summer%20Party
                    // becomes Summer Party, and the result is shown in the place view.
                    placesText.setText(URLDecoder.decode(c.getString(idxTITLE), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
                dateText.setText(TextUtils.dateMaterialDesignForFutureDate(this, c.getString(idxDate_From)));
                // The price is shown as stored, after a dollar sign and a space, so 15 becomes $
                // 15.
                priceText.setText("$ " + c.getString(idxPrice));
            } while (c.moveToNext());
        }
        c.close();

        // The read sits inside a transaction that is always marked successful; since nothing is
        // written, the commit changes no data.
        db.setTransactionSuccessful();
        db.endTransaction();

        // Both image loads are asynchronous, and each placeholder icon stays visible until its
        // image arrives.
        Picasso.with(this)
                .load("http://www.app-server.example/api_v3/photos/photo.php?id=" + ID + "&category=events")
                .placeholder(R.drawable.ic_ticket_md)
                .into(advertisementImageView);

        Picasso.with(this)
                .load("http://www.app-server.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=0")
                .placeholder(R.drawable.ic_person_md)
                .into(profileImage);

        QRCodeWriter writer = new QRCodeWriter();
        try {

            // For event 42 and profile 7, the encoded text is GAYDE EVENT:42/USER:7.
            String code = "GAYDE EVENT:" + ID + "/USER:" + profileId;

            // ZXing returns a matrix of at least the requested 512 by 512, so the bitmap size is
            // read back from the matrix rather than assumed.
            BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 uses 16 bits per pixel with no alpha channel, which is enough for pure black
            // and white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each set module becomes a black pixel and each clear one a white pixel; at
                    // 512 by 512 that is 262,144 setPixel calls on the UI thread.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.invitation_QRcode)).setImageBitmap(bmp);

        } catch (WriterException e) {
            // An encoding failure leaves the QR view as the layout defines it and is reported to
            // analytics.
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
    }

    ImageView advertisementImageView;
    Intent intent;
    CircularImageView profileImage;
    RobotoTextView dateText, emailText, priceText, placesText;

}
