/*
 * Tests the host's ticket scanner at a private event. Setup creates a host, an invited guest who
 * has confirmed, and two events owned by the host. A test puts a picture in front of the camera by
 * writing a PNG to a temp file and naming that file in the gayde.camera.image system property. It
 * then opens QRCodeReadActivity through the Events screen and polls the result and name labels.
 * Native graphics mode makes Bitmap pixels real, so a QR code drawn here or taken from the ticket
 * screen can be saved and read back.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dravarex.gayde.EventsTest.card;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.QRCodeReadActivity;
import dravarex.gayde.activities.TicketActivity;

/** Scanning tickets at one's own event: the camera's picture is the image file named by gayde.camera.image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    /**
     * These initialisers run once per test instance, so every test gets new emails for the host
     * and the guest; the ids are filled in during setup.
     */
    String host = Flow.email(), guest = Flow.email(), guestId, party, other;

    @Before
    public void phone() throws Exception {
        Flow.phone();
        Flow.account("Host", host, 38.7, -9.1);
        guestId = Flow.account("Gina+Guest", guest, 38.7, -9.1);
        // Both events are created the same way, so the host owns two events; only the first is
        // scanned for, and codes for the second must be refused.
        party = event("Door+Party");
        other = event("Other+Party");
    }

    @After
    public void cameraOff() {
        // Clearing the property keeps one test's camera picture from reaching the next test.
        System.clearProperty("gayde.camera.image");
    }

    String event(String title) throws Exception {
        // A date three days ahead keeps the event in the future.
        String day = LocalDate.now().plusDays(3).toString();
        // The event is private with 10 free tickets, and its ID is read from the first entry of
        // the "events" array; the title is form-encoded, so "Door+Party" is displayed as "Door
        // Party".
        String id = Flow.post("tag", "gayde_set_events", "PLACES", "0", "TITLE", title, "SHORT_DESCRIPTION", "", "DESCRIPTION", "",
                "DATE_START", day + " 20:00:00", "DATE_END", day + " 23:00:00", "ADDRESS", "Rua B 2", "CITY", "Porto",
                "TICKETS", "10", "PRICE", "0", "LATITUDE", "41.15", "LONGITUDE", "-8.61", "PUBLIC", "0", "EMAIL", host, "PASSWORD", "secret")
                .getJSONArray("events").getJSONObject(0).getString("ID");
        // ID_ARRAY takes a comma-ended list of user ids, here only the guest's; the guest then
        // confirms under their own login, so they hold a ticket for this event.
        Flow.post("tag", "gayde_set_invitation", "EVENT", id, "ID_ARRAY", guestId + ",", "EMAIL", host, "PASSWORD", "secret");
        Flow.post("tag", "gayde_set_confirmation", "ID", guestId, "EVENT", id, "CONFIRMATION", "1", "EMAIL", guest, "PASSWORD", "secret");
        return id;
    }

    /** Puts the picture in front of the camera. */
    static void show(Bitmap picture) throws Exception {
        File file = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the black and white modules are kept exactly; Android ignores
            // the quality value of 100 for PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("gayde.camera.image", file.getPath());
    }

    static Bitmap qr(String text) throws Exception {
        // ZXing encodes the text into a 300x300 matrix; each set bit becomes a black pixel and
        // every other bit a white one.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    /** As the host: Events, the invitations tab's button, then the party in the dialog of own events. */
    QRCodeReadActivity scanner() throws Exception {
        // Signs in as the host and opens drawer entry 6, the Events screen; card waits until the
        // party is listed before the tabs are used.
        EventsActivity events = Flow.drawer(Flow.open(Flow.signIn(host, "secret")), 6);
        card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Door Party");
        ((ViewPager) events.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 of the pager is the invitations tab; its floating button opens a dialog listing
        // the host's own events, both of them.
        events.findViewById(R.id.floating_action_button).performClick();
        RecyclerView mine = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_dialog_qr_events_rv);
        assertEquals(2, mine.getAdapter().getItemCount());
        Flow.row(mine, R.id.mini_events_title, "Door Party").performClick();
        // Choosing the party must start the scanner with that event's id in "detailedEventId".
        Intent intent = Flow.nextScreen();
        assertEquals(party, intent.getStringExtra("detailedEventId"));
        return Flow.open(intent);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(QRCodeReadActivity scanner, int result, String name) throws Exception {
        // Both labels must match at the same time within 10 seconds; refused codes are expected to
        // show an empty name.
        return Flow.until(() -> text(scanner, R.id.qrcode_read_result).equals(scanner.getString(result))
                && text(scanner, R.id.qrcode_read_name).equals(name), 10000);
    }

    @Test
    public void ticketOfThisEventIsValidWithThePerson() throws Exception {
        Flow.signIn(guest, "secret");
        // The guest's own ticket screen draws the code, and that same bitmap is what the camera
        // sees, so the real ticket is scanned rather than a code built by the test.
        TicketActivity ticket = Flow.open(new Intent(Flow.app(), TicketActivity.class).putExtra("detailedEventId", party));
        show(((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.invitation_QRcode)).getDrawable()).getBitmap());
        // scanner() signs in as the host, so the scan happens on the host's side.
        QRCodeReadActivity scanner = scanner();
        assertTrue(shows(scanner, R.string.qrcode_read_valid, "Gina Guest"));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.qrcode_read_image).getVisibility());
    }

    @Test
    public void otherEventOrNoTicketIsInvalidAndEachCodeCountsOnce() throws Exception {
        QRCodeReadActivity scanner = scanner();
        show(qr("GAYDE EVENT:" + other + "/USER:" + guestId));
        // A code naming the other event is refused with no name, and the picture is hidden.
        assertTrue(shows(scanner, R.string.qrcode_read_invalid, ""));
        assertEquals(View.GONE, scanner.findViewById(R.id.qrcode_read_image).getVisibility());
        show(qr("GAYDE EVENT:" + party + "/USER:" + guestId));
        // The same guest's code for this event is then accepted.
        assertTrue(shows(scanner, R.string.qrcode_read_valid, "Gina Guest"));
        // A code that is not an app ticket at all is refused.
        show(qr("https://www.example.com/"));
        assertTrue(shows(scanner, R.string.qrcode_read_invalid, ""));
        // the ticket shown again is not taken a second time
        show(qr("GAYDE EVENT:" + party + "/USER:" + guestId));
        // The result is expected to stay invalid, so the test waits 1.5 seconds instead of polling
        // for a change.
        Flow.until(() -> false, 1500);
        assertEquals(scanner.getString(R.string.qrcode_read_invalid), text(scanner, R.id.qrcode_read_result));
    }
}
