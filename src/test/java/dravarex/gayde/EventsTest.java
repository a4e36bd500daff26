/*
 * Drives the Events screen through Robolectric against the API that Flow posts to. Each test gets
 * a host and a guest account from phone(), seeds events, invitations or answers with direct API
 * posts, then signs the guest in and opens Events from drawer entry 6. Cards are found by binding
 * list rows until a title matches, polling with Flow.until so the app's worker threads can finish
 * loading. Answers are checked both on screen, through icon tints and visibility, and on the
 * server through going and answered.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import dravarex.gayde.activities.EventsActivity;
import dravarex.gayde.activities.EventsCreateActivity;
import dravarex.gayde.activities.TicketActivity;

/** Events and invitations with answers, the ticket, and no events. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Random emails give each test instance new accounts instead of earlier runs' ones; myId is
     * filled in phone() with the guest's UNIQUE_ID, the id that invitations are sent to.
     */
    String host = Flow.email(), me = Flow.email(), myId;

    @Before
    public void phone() throws Exception {
        // Must come first: it waits until the API accepts connections before any account is
        // posted.
        Flow.phone();
        Flow.account("Host", host, 38.7, -9.1);
        // Only the guest's id is kept; the host is always addressed by email.
        myId = Flow.account("Guest", me, 38.7, -9.1);
    }

    /** A private event of email's account that invites the invitee; returns its id. */
    static String event(String email, String title, String price, String invitee) throws Exception {
        // Five days ahead keeps the event in the future on any run, so it appears among the
        // upcoming events.
        String day = LocalDate.now().plusDays(5).toString();
        // Creates a private event (PUBLIC 0) and reads its ID from the first entry of the returned
        // events array; titles are sent with '+' where the screens are expected to show a space,
        // e.g. "Quiz+Night" is looked up as "Quiz Night".
        String id = Flow.post("tag", "gayde_set_events", "PLACES", "0", "TITLE", title, "SHORT_DESCRIPTION", "",
                "DESCRIPTION", "About+" + title, "DATE_START", day + " 20:00:00", "DATE_END", day + " 23:00:00",
                "ADDRESS", "Rua A 1", "CITY", "Lisboa", "TICKETS", "30", "PRICE", price, "LATITUDE", "38.71",
                "LONGITUDE", "-9.13", "PUBLIC", "0", "EMAIL", email, "PASSWORD", "secret")
                .getJSONArray("events").getJSONObject(0).getString("ID");
        // ID_ARRAY takes ids each followed by a comma, so a single invitee is sent as its id plus
        // a trailing comma.
        Flow.post("tag", "gayde_set_invitation", "EVENT", id, "ID_ARRAY", invitee + ",", "EMAIL", email, "PASSWORD", "secret");
        return id;
    }

    /** The answer of the account (email, id) to the event, on the stand-in. */
    static String going(String email, String id, String event) throws Exception {
        // Fetches all invitations of the account and scans them for the event; null when the event
        // is absent, which answered treats as no match yet.
        JSONArray all = Flow.post("tag", "gayde_get_invitation", "ID", id, "EMAIL", email, "PASSWORD", "secret").getJSONArray("invitations");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("ID").equals(event)) return all.getJSONObject(i).getString("GOING");
        return null;
    }

    /**
     * Polls the server for up to five seconds until the stored GOING value equals the expected
     * one, because taps send answers on the app's threads and a single read could come before the
     * write; a failing request counts as not yet.
     */
    static boolean answered(String email, String id, String event, String going) throws Exception {
        return Flow.until(() -> {
            try {
                return going.equals(going(email, id, event));
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    /** Signs in and opens Events from the drawer. */
    static EventsActivity events(String email) throws Exception {
        // signIn returns the intent of the screen after Welcome; that screen is started so its
        // drawer can open entry 6.
        return Flow.drawer(Flow.open(Flow.signIn(email, "secret")), 6);
    }

    static View card(Activity screen, int list, int title, String text) throws Exception {
        // A one-element array lets the lambda hand out the row it found.
        View[] card = new View[1];
        // Up to ten seconds, because a list fills only after the app's request returns.
        Flow.until(() -> (card[0] = Flow.row(screen.findViewById(list), title, text)) != null, 10000);
        // Uses the searched text as the failure message, so a missing card names itself.
        assertNotNull(text, card[0]);
        return card[0];
    }

    static String text(Object view) {
        // Any view that is not a TextView is cast to CollapsingToolbarLayout and read by its
        // title; other view types throw ClassCastException.
        return view instanceof TextView ? ((TextView) view).getText().toString() : ((CollapsingToolbarLayout) view).getTitle().toString();
    }

    static void tint(int color, View card, int icon) {
        // Passes only if the icon carries a SRC_IN filter equal to one built from exactly that
        // color resource.
        assertEquals(new PorterDuffColorFilter(Flow.app().getResources().getColor(color), PorterDuff.Mode.SRC_IN),
                ((ImageView) card.findViewById(icon)).getDrawable().getColorFilter());
    }

    /** The position of the event with this title in the Events list. */
    static int position(RecyclerView list, String title) {
        // One holder of view type 0 is rebound at each position; the loop has no bound of its own
        // and ends only when the title matches or binding throws.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        for (int i = 0; ; i++) {
            list.getAdapter().bindViewHolder(holder, i);
            if (title.equals(text(holder.itemView.findViewById(R.id.all_events_title)))) return i;
        }
    }

    @Test
    public void eventsAndInvitationsWithAnswers() throws Exception {
        // The host invites the guest to a free event (price 0) and a paid one (12.5).
        String quiz = event(host, "Quiz+Night", "0", myId), jazz = event(host, "Jazz+Jam", "12.5", myId);
        // The guest also hosts an event, inviting the host, so the guest's Events list holds an
        // event of their own with no invitation to answer.
        event(me, "My+Party", "0", host);
        EventsActivity events = events(me);
        ((ViewPager) events.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 of the pager, set just above, holds the invitations list.
        View quizCard = card(events, R.id.activity_invitations_recview, R.id.invitation_card_place, "Quiz Night");
        View jazzCard = card(events, R.id.activity_invitations_recview, R.id.invitation_card_place, "Jazz Jam");
        assertEquals("$ 12.5", text(jazzCard.findViewById(R.id.invitation_card_price)));
        // With no answer yet, the quiz card's not-going icon is tinted carrot.
        tint(R.color.carrot, quizCard, R.id.invitation_card_not_going);

        quizCard.findViewById(R.id.invitation_card_going).performClick();
        jazzCard.findViewById(R.id.invitation_card_maybe).performClick();
        // Going is stored as "1" and maybe as "2".
        assertTrue(answered(me, myId, quiz, "1") && answered(me, myId, jazz, "2"));
        tint(R.color.apptheme_accent, quizCard, R.id.invitation_card_going);
        // The maybe answer leaves the going icon grey while the quiz card's going icon turns
        // accent.
        tint(R.color.grey_600, jazzCard, R.id.invitation_card_going);
        // The buy button shows on a card answered going.
        assertEquals(View.VISIBLE, quizCard.findViewById(R.id.invitation_card_buy).getVisibility());
        quizCard.findViewById(R.id.invitation_card_share).performClick();
        // Share starts a wrapper intent whose EXTRA_INTENT carries the text; that text must end
        // with the event id.
        Intent share = shadowOf(Flow.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.events-app.example/events/" + quiz, share.getStringExtra(Intent.EXTRA_TEXT));

        // back on Events: the upcoming cards show price and answer
        events = Flow.open(new Intent(Flow.app(), EventsActivity.class));
        quizCard = card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Quiz Night");
        jazzCard = card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Jazz Jam");
        // Price 0 shows as the events_free string instead of a "$ " amount.
        assertEquals(events.getString(R.string.events_free), text(quizCard.findViewById(R.id.all_events_price)));
        assertEquals(View.VISIBLE, quizCard.findViewById(R.id.all_events_confirmation_going).getVisibility());
        assertEquals(View.VISIBLE, jazzCard.findViewById(R.id.all_events_confirmation_maybe).getVisibility());
        // a card recycled from an answered event shows no answer on the own event, which has no invitation
        RecyclerView list = (RecyclerView) events.findViewById(R.id.activity_allevents_recview);
        // A fresh holder is bound first to Quiz Night, answered going, then to My Party, so any
        // answer mark the first binding set must be cleared by the second.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position(list, "Quiz Night"));
        list.getAdapter().bindViewHolder(holder, position(list, "My Party"));
        for (int mark : new int[]{R.id.all_events_confirmation_going, R.id.all_events_confirmation_maybe, R.id.all_events_confirmation_not_going})
            assertEquals(View.GONE, holder.itemView.findViewById(mark).getVisibility());
        events.findViewById(R.id.floating_action_button).performClick();
        // The floating button starts the event creation screen.
        assertEquals(EventsCreateActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
    }

    @Test
    public void ticketShowsTheEventThePersonAndTheQrCode() throws Exception {
        String quiz = event(host, "Quiz+Night", "0", myId);
        // The going answer is stored directly, so the buy button shows without tapping an answer.
        Flow.post("tag", "gayde_set_confirmation", "ID", myId, "EVENT", quiz, "CONFIRMATION", "1", "EMAIL", me, "PASSWORD", "secret");
        EventsActivity events = events(me);
        ((ViewPager) events.findViewById(R.id.viewPager)).setCurrentItem(1);
        card(events, R.id.activity_invitations_recview, R.id.invitation_card_place, "Quiz Night").findViewById(R.id.invitation_card_buy).performClick();
        // Buy on a going invitation opens the ticket screen.
        TicketActivity ticket = Flow.open(Flow.nextScreen());
        assertEquals("Quiz Night", text(ticket.findViewById(R.id.invitation_place)));
        assertEquals(me, text(ticket.findViewById(R.id.invitation_email)));
        Bitmap qr = ((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.invitation_QRcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the QR bitmap's pixels with ZXing, so the test checks the encoded content rather
        // than the image.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The code joins the event id and the user id.
        assertEquals("GAYDE EVENT:" + quiz + "/USER:" + myId, code);
    }

    @Test
    public void noEventsAndNoInvitationsShowTheirPlaceholders() throws Exception {
        Activity nearby = Flow.open(Flow.signIn(me, "secret"));
        // Network info is cleared after sign-in, so Events loads seeing no connection and must
        // fall back to its placeholders.
        shadowOf((ConnectivityManager) Flow.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventsActivity events = Flow.drawer(nearby, 6);
        // The condition never holds, so this only runs the main looper and worker threads for one
        // second.
        Flow.until(() -> false, 1000);
        assertEquals(View.GONE, events.findViewById(R.id.activity_allevents_recview).getVisibility());
        // Beside the hidden list the container is expected to hold two children once the
        // placeholder is in.
        assertEquals(2, ((ViewGroup) events.findViewById(R.id.activity_allevents_container)).getChildCount());
        assertEquals(View.GONE, events.findViewById(R.id.activity_invitations_recview).getVisibility());
        assertEquals(2, ((ViewGroup) events.findViewById(R.id.activity_fragments_container)).getChildCount());
    }

    @Test
    public void anEventWithoutAShortDescriptionStopsTheListsOnlyWhileThere() throws Exception {
        String day = LocalDate.now().plusDays(5).toString();
        // An event with only title, dates and privacy set, without SHORT_DESCRIPTION, address or
        // price.
        String odd = Flow.post("tag", "gayde_set_events", "TITLE", "Odd", "DATE_START", day + " 20:00:00", "DATE_END", day + " 23:00:00",
                "PUBLIC", "0", "EMAIL", host, "PASSWORD", "secret").getJSONArray("events").getJSONObject(0).getString("ID");
        Flow.post("tag", "gayde_set_invitation", "EVENT", odd, "ID_ARRAY", myId + ",", "EMAIL", host, "PASSWORD", "secret");
        events(me);
        // Gives the app five seconds to load Events while that event is still listed.
        Flow.until(() -> false, 5000);
        // Deleting the event and adding a normal one checks that the lists fill again once it is
        // gone, on a fresh Events screen.
        Flow.post("tag", "gayde_delete_event", "EVENT", odd, "EMAIL", host, "PASSWORD", "secret");
        event(host, "Quiz+Night", "0", myId);
        EventsActivity events = Flow.open(new Intent(Flow.app(), EventsActivity.class));
        card(events, R.id.activity_allevents_recview, R.id.all_events_title, "Quiz Night");
        ((ViewPager) events.findViewById(R.id.viewPager)).setCurrentItem(1);
        card(events, R.id.activity_invitations_recview, R.id.invitation_card_place, "Quiz Night");
    }
}
