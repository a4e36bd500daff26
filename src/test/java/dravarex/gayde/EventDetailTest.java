/*
 * Tests ManageEvents, the event detail screen, reached both from a card in the events list and
 * from a view link. The helpers imported from EventsTest create events, open the list, find cards
 * and read a guest's answer. The setup creates a host account and a guest account whose id is kept
 * in myId, and the guest is the one who signs in. The tests check the fields and map marker shown,
 * the attendance answer and its colour, the delete button that appears only on one's own event,
 * and the link's loading from the server.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dravarex.gayde.EventsTest.answered;
import static dravarex.gayde.EventsTest.card;
import static dravarex.gayde.EventsTest.event;
import static dravarex.gayde.EventsTest.events;
import static dravarex.gayde.EventsTest.going;
import static dravarex.gayde.EventsTest.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.ManageEvents;

/** Event detail: attendance, deleting one's own event, and the link that opens an event. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

    /**
     * Fresh emails for each test instance; myId is set in phone.
     */
    String host = Flow.email(), me = Flow.email(), myId;

    @Before
    public void phone() throws Exception {
        Flow.phone();
        Flow.account("Host", host, 38.7, -9.1);
        myId = Flow.account("Guest", me, 38.7, -9.1);
    }

    static MapFragment map(Activity detail) {
        return (MapFragment) detail.getFragmentManager().findFragmentById(R.id.map);
    }

    @Test
    public void eventDetailAnswersAndDeletesOwn() throws Exception {
        // quiz belongs to the host and mine to the guest, so only mine shows the delete button.
        String quiz = event(host, "Quiz+Night", "0", myId), mine = event(me, "My+Party", "5", myId);
        EventsActivity events = events(me);
        card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Quiz Night").performClick();
        ManageEvents detail = Flow.open(Flow.nextScreen());
        assertEquals("Quiz Night", text(detail.findViewById(R.id.collapsing_toolbar)));
        assertEquals("Rua A 1 Lisboa", text(detail.findViewById(R.id.manage_events_place_address)));
        assertEquals("About Quiz Night", text(detail.findViewById(R.id.manage_events_description)));
        assertEquals(38.71, map(detail).getMap().getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar_delete).getVisibility());

        // "Maybe" is stored as answer "2", and the reveal takes the colour 0xFFFBC02D.
        detail.findViewById(R.id.manage_events_maybe).performClick();
        View reveal = ((ViewGroup) detail.findViewById(R.id.reveal)).getChildAt(0);
        assertEquals(0xFFFBC02D, ((ColorDrawable) reveal.getBackground()).getColor());
        assertTrue(answered(me, myId, quiz, "2"));
        // opened again, the detail shows the answer without posting another
        card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Quiz Night").performClick();
        // Opening the detail again and waiting 1 s must leave the stored answer at "2", with
        // nothing posted again.
        Flow.open(Flow.nextScreen());
        Flow.until(() -> false, 1000);
        assertEquals("2", going(me, myId, quiz));

        card(events, R.id.activity_allevents_recview, R.id.all_events_title, "My Party").performClick();
        detail = Flow.open(Flow.nextScreen());
        // On one's own event delete is shown; the detail then finishes and the server returns
        // success "0" for that id.
        detail.findViewById(R.id.toolbar_delete).performClick();
        assertTrue(Flow.until(detail::isFinishing, 5000));
        assertEquals("0", Flow.post("tag", "gayde_get_event", "ID", mine, "EMAIL", me, "PASSWORD", "secret").getString("success"));
    }

    @Test
    public void linkOpensTheEventFromTheServer() throws Exception {
        String quiz = event(host, "Quiz+Night", "0", myId);
        Flow.signIn(me, "secret");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.events-site.example/events/" + quiz));
        // The package manager finds which activity handles the link, and the intent is made
        // explicit with that class so Robolectric can build it.
        link.setClassName(Flow.app(), Flow.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ManageEvents detail = Flow.open(link);
        // Polled because the detail fills in its fields only once the server answers.
        assertTrue(Flow.until(() -> "Rua A 1 Lisboa".equals(text(detail.findViewById(R.id.manage_events_place_address))), 5000));
        assertEquals("Quiz Night", text(detail.findViewById(R.id.collapsing_toolbar)));
        assertEquals(1, map(detail).getMap().getMarkers().size());
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar_delete).getVisibility());
    }
}
