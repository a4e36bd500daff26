/*
 * Walks EventsCreateActivity end to end under Robolectric with native graphics, then reads the
 * created event back from the server. Two shadows apply to every test: HostGeocoder returns
 * whatever list the test put in found, and PhoneFilter, having no methods, lets Filter's own code
 * run. form signs in, goes from the nearby screen through the drawer to Events and its button, and
 * builds the form with window focus. pick saves a picture in the media store, feeds it to the form
 * as a gallery result and returns whatever the form starts next. dates fills the four pickers. One
 * test creates an event with a place suggestion, an invitee and a cropped picture; the other
 * covers a refused picture and a geocoded place.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.EventsCreateActivity;
import dravarex.gayde.crop.CropImage;

/** Creating an event: form, place, dates, invitees, cropped picture, Done; a small picture is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {EventsCreateTest.HostGeocoder.class, EventsCreateTest.PhoneFilter.class})
public class EventsCreateTest {

    /** The host's geocoder: answers what the test sets (the phone's would ask its location service). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself; it stays null until a
         * test sets it.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The name and max arguments are ignored.
            return found;
        }
    }

    /** Filters on their own thread, as on the phone (Robolectric's default filters at once on the caller's). */
    @Implements(Filter.class)
    public static class PhoneFilter {
    }

    /** Signs in (people nearby are cached), opens Events from the drawer and its FAB. */
    private EventsCreateActivity form(String email) throws Exception {
        // Flow.signIn returns the next screen's intent, which is opened here.
        Activity nearby = Flow.open(Flow.signIn(email, "secret"));
        // The wait's result is ignored: after 5 s the test goes on even if the list is not ready.
        Flow.until(() -> ((RecyclerView) nearby.findViewById(R.id.activity_nearby_recyclerview)).getAdapter() != null, 5000);
        ListView drawer = (ListView) nearby.findViewById(R.id.drawer_list);
        // Drawer position 6 opens Events; no item view is needed for the click.
        drawer.performItemClick(null, 6, 6);
        Activity events = Flow.open(Flow.nextScreen());
        events.findViewById(R.id.floating_action_button).performClick();
        Intent next = Flow.nextScreen();
        // The floating button must start the create form and nothing else.
        assertEquals(EventsCreateActivity.class.getName(), next.getComponent().getClassName());
        // the screen in front has the window's focus (dropdowns show only then)
        return Robolectric.buildActivity(EventsCreateActivity.class, next).setup().windowFocusChanged(true).get();
    }

    /** A picture of that size saved in the gallery, picked by the user there. */
    private Intent pick(Activity form, int width, int height) throws Exception {
        // The display name follows the size, for example "p2400.jpg".
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + width + ".jpg");
        // Inserting into the media store yields a uri that can be written here and read back by
        // the form.
        Uri uri = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = form.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form.findViewById(R.id.events_attach).performClick();
        // Tapping attach starts a gallery pick.
        Intent gallery = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        // The next started activity: the crop screen for a large picture, or null when the picture
        // is refused.
        return shadowOf(form).getNextStartedActivity();
    }

    /** Start 2031-6-7 21:05, end 2031-6-8 2:05, through the four pickers. */
    private static void dates(Activity form) throws Exception {
        // The pickers are filled in order: start date, start time, end date, end time.
        for (int id : new int[]{R.id.pick_date, R.id.pick_time, R.id.pick_date2, R.id.pick_time2}) {
            // Kept to wait for a new dialog rather than reuse the previous one.
            Dialog before = ShadowDialog.getLatestDialog();
            form.findViewById(id).performClick();
            Flow.until(() -> ShadowDialog.getLatestDialog() != before, 3000);
            Dialog d = ShadowDialog.getLatestDialog();
            // Months count from 0, so 5 is June. pick_date gets day 7 and pick_date2 day 8;
            // pick_time gets 21 and pick_time2 gets 2, both at minute 5.
            if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(2031, 5, id == R.id.pick_date ? 7 : 8);
            else ((TimePickerDialog) d).updateTime(id == R.id.pick_time ? 21 : 2, 5);
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idle so the listener writes the field before the next picker opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static GoogleMap map(Activity form) {
        return ((MapFragment) form.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void createWithInviteesAndPicture() throws Exception {
        Flow.phone();
        String email = Flow.email(), anaMail = Flow.email();
        Flow.account("Host", email, 38.7200, -9.1400);
        String ana = Flow.account("Ana", anaMail, 38.7201, -9.1401);
        EventsCreateActivity form = form(email);
        EditText title = (EditText) form.findViewById(R.id.events_title);
        title.setText("Rooftop night");

        // place: typing asks the stand-in for suggestions; picking one fills address, city and the map
        AutoCompleteTextView place = (AutoCompleteTextView) form.findViewById(R.id.events_place);
        place.requestFocus();
        // An array so the lambda can update the time of the last typing.
        long[] typed = {0};
        assertTrue(Flow.until(() -> {
            // Retypes every 2 s until the popup shows, up to 8 s, so a filter run that finished
            // without showing the popup is started again.
            if (System.currentTimeMillis() - typed[0] > 2000) {
                typed[0] = System.currentTimeMillis();
                place.setText("Bar Tejo");
            }
            return place.isPopupShowing();
        }, 8000));
        // The first suggestion fills the address, the city and the map's camera.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("Rua do Tejo 12", text(form, R.id.events_address));
        assertEquals("Lisboa", text(form, R.id.events_address_city));
        assertEquals(38.7115, map(form).getCameraPosition().target.latitude, 1e-4);

        dates(form);
        // The fields show dates unpadded: "2031-6-7" and "2:05".
        assertEquals("2031-6-7 21:05 2031-6-8 2:05", text(form, R.id.pick_date) + " " + text(form, R.id.pick_time)
                + " " + text(form, R.id.pick_date2) + " " + text(form, R.id.pick_time2));
        EditText tickets = (EditText) form.findViewById(R.id.events_tickets), price = (EditText) form.findViewById(R.id.events_price);
        // Tickets and price share one typeface that differs from the title's.
        assertTrue(price.getTypeface() == tickets.getTypeface() && price.getTypeface() != title.getTypeface());
        tickets.setText("40");
        price.setText("12.5");

        // invitee: a person nearby picked from the chips' dropdown
        AutoCompleteTextView chips = (AutoCompleteTextView) form.findViewById(R.id.events_invite_chips);
        chips.requestFocus();
        // append, not setText, so the tokenizer sees "An" as the token to filter on.
        chips.append("An");
        assertTrue(Flow.until(chips::isPopupShowing, 3000));
        int row = 0;
        while (!ana.equals(((Cursor) chips.getAdapter().getItem(row)).getString(0))) row++;
        chips.setListSelection(row); // scrolled to: only a shown row can be tapped
        shadowOf(Looper.getMainLooper()).idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(row);
        // After the pick the text is only her id and a comma, the typed "An" removed, with one
        // chip span over it.
        assertEquals(ana + ",", chips.getText().toString());
        assertEquals(1, chips.getText().getSpans(0, chips.length(), ImageSpan.class).length);

        // picture: a large one goes to the 2:1 crop, comes back resized to 1000x500 and previewed
        Intent crop = pick(form, 2400, 1600);
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The aspect extras are 2 and 1.
        assertEquals("2:1", crop.getIntExtra("aspectX", 0) + ":" + crop.getIntExtra("aspectY", 0));
        CropImage cropper = Flow.open(crop);
        cropper.findViewById(R.id.crop_image_done).performClick();
        // The cropper's own result code and intent are handed back to the form.
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView preview = (ImageView) form.findViewById(R.id.events_file);
        // Polled until the preview holds a bitmap 500 high.
        assertTrue(Flow.until(() -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight() == 500, 5000));

        form.findViewById(R.id.events_button_done).performClick();
        // Done returns to the events list.
        assertEquals(EventsActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
        JSONObject event = Flow.post("tag", "gayde_get_invitation", "ID", ana, "EMAIL", anaMail, "PASSWORD", "secret")
                .getJSONArray("invitations").getJSONObject(0);
        assertEquals("Rooftop+night", event.getString("TITLE"));
        assertEquals("1", event.getString("ID_PLACES"));
        // The server keeps the start zero-padded with seconds, "2031-06-07 21:05:00", and the
        // price as "12.5".
        assertEquals("2031-06-07 21:05:00 12.5", event.getString("DATE_START") + " " + event.getString("PRICE"));
        // The event's picture is downloaded from the server by the event's id to check the stored
        // size.
        Bitmap picture = BitmapFactory.decodeStream(new URL("http://www.app-server.example/api_v3/photos/photo.php?id="
                + event.getString("ID") + "&category=events").openStream());
        assertEquals(1000, picture.getWidth());
        assertEquals(500, picture.getHeight());
    }

    @Test
    public void smallPictureRefusedAndPlaceGeocoded() throws Exception {
        Flow.phone();
        String email = Flow.email();
        Flow.account("Host", email, 38.72, -9.14);
        Address found = new Address(Locale.US);
        found.setLatitude(41.1496);
        found.setLongitude(-8.611);
        found.setAddressLine(0, "Porto");
        found.setAddressLine(1, "Rua das Flores 20");
        found.setLocality("Porto");
        HostGeocoder.found = Collections.singletonList(found);
        EventsCreateActivity form = form(email);

        // a picture under 1000 px is refused with a Snackbar, no crop
        assertNull(pick(form, 800, 1200));
        // Idle so the Snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.events_image_error), text(form, R.id.snackbar_text));

        // a place without suggestions is looked up when the field is left
        EditText title = (EditText) form.findViewById(R.id.events_title);
        title.setText("Flower walk");
        form.findViewById(R.id.events_place).requestFocus();
        ((EditText) form.findViewById(R.id.events_place)).setText("Flowers street");
        // Moving focus to the title leaves the place field, which starts the lookup through
        // HostGeocoder.
        title.requestFocus();
        assertEquals("Rua das Flores 20", text(form, R.id.events_address));
        assertEquals("Porto", text(form, R.id.events_address_city));
        assertEquals(41.1496, map(form).getCameraPosition().target.latitude, 1e-4);

        // Done without a picture: the event is at the looked-up place
        dates(form);
        form.findViewById(R.id.events_button_done).performClick();
        assertEquals(EventsActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
        // A search with radius 100 around the geocoded point finds the event, which shows that it
        // was stored at the looked-up place.
        JSONObject event = Flow.post("tag", "gayde_get_events_nearby", "LATITUDE", "41.1496", "LONGITUDE", "-8.611", "RADIUS", "100",
                "EMAIL", email, "PASSWORD", "secret").getJSONArray("events").getJSONObject(0);
        assertEquals("Flower+walk Rua das Flores 20 Porto", event.getString("TITLE") + " " + event.getString("ADDRESS") + " " + event.getString("CITY"));
    }
}
