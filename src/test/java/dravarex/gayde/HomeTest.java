/*
 * Drives the home screen of a signed-in phone under Robolectric. The nearby, events and news lists
 * must fill to their expected counts, and their rows must open a detail, video or event screen. A
 * favourite and a message made on a detail screen must then appear on the next home. Static
 * helpers here sign an account in, build the home activity, count a list's rows, open a section
 * and tap inside a row; HelpTest reuses signedIn and home. Other tests cover unread chat styling,
 * greyed empty sections, sections switched off in settings, the share chooser and the navigation
 * drawer.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import dravarex.gayde.activities.*;
import dravarex.gayde.utils.TextUtils;

/** Home: its five sections, share, and the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void phone() throws Exception {
        Flow.phone();
    }

    /** A new account signed in, with the phone at the given position. */
    static void signedIn(double latitude, double longitude) throws Exception {
        // The phone's position is set first, and the same coordinates are given to the new
        // account.
        Flow.at(latitude, longitude);
        String email = Flow.email();
        Flow.account("Home", email, latitude, longitude);
        Flow.signIn(email, "secret");
    }

    static HomescreenActivity home() {
        // setup() takes the activity through create, start and resume, so it is already visible
        // and loading its sections when returned.
        return Robolectric.buildActivity(HomescreenActivity.class).setup().get();
    }

    static int count(Activity a, int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        // A list with no adapter yet counts as zero, so polls can start before a section has
        // loaded instead of failing on null.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Opens a section with its header row and returns its first row. */
    static View firstRow(Activity a, int header, int list) throws InterruptedException {
        // The header click opens the section. Rows may be laid out later, so the child count is
        // polled for up to 3000 ms. If no row appears, the poll's result is ignored, getChildAt(0)
        // returns null, and callers fail at their first field read.
        a.findViewById(header).performClick();
        RecyclerView rows = (RecyclerView) a.findViewById(list);
        Flow.until(() -> rows.getChildCount() > 0, 3000);
        return rows.getChildAt(0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent tap(Activity a, View row, int id) {
        row.findViewById(id).performClick();
        // Returns the next intent the activity started, or null if none; each call removes that
        // intent from the shadow's queue, so taps are checked one at a time.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void sectionsShowTheirDataAndOpenWhatIsTapped() throws Exception {
        signedIn(38.7120, -9.1310);
        HomescreenActivity home = home();
        // The three lists load on their own, so all three counts are waited for together, for up
        // to 20 seconds.
        assertTrue(Flow.until(() -> count(home, R.id.activity_home_nearby) == 4 && count(home, R.id.activity_home_events) == 2
                && count(home, R.id.activity_home_news) == 3, 20000));

        View place = firstRow(home, R.id.ll_home_nearby, R.id.activity_home_nearby);
        View section = home.findViewById(R.id.activity_home_nearby_ll);
        // Opening the section through its header leaves its body at the full expand_height; the
        // dropdown arrow then collapses it to zero over time.
        assertEquals((int) home.getResources().getDimension(R.dimen.expand_height), section.getHeight());
        home.findViewById(R.id.home_nearby_dropdown).performClick();
        assertTrue(Flow.until(() -> section.getHeight() == 0, 3000));
        assertEquals("Bar Tejo", text(place, R.id.mini_nearby_title));
        assertEquals("Lisboa (56m)", text(place, R.id.mini_nearby_distance));
        View video = firstRow(home, R.id.ll_home_news, R.id.activity_home_news);
        assertEquals("Morning headlines", text(video, R.id.mini_news_title));
        View event = firstRow(home, R.id.ll_home_events, R.id.activity_home_events);
        assertEquals("Photo Walk", text(event, R.id.mini_events_title));
        // The explore button carries the place's review as a string extra; the intent is kept so
        // the detail screen can be opened from it below.
        Intent detail = tap(home, place, R.id.placescardview_explore);
        assertEquals("4.5", detail.getStringExtra("detailedPlaceReview"));
        // A news row opens an intent whose data string is the video's address.
        assertEquals("https://www.youtube.com/watch?v=wn0000001", tap(home, video, R.id.home_card_news).getDataString());
        assertEquals("2", tap(home, event, R.id.home_card_events).getStringExtra("detailedEventId"));

        // The place made a favourite on its screen, and a message written: both show on the next Home.
        DetailCardActivity card = Flow.open(detail);
        // The floating button adds the place to favourites, and writeMessageSent stores a sent
        // message to another user at the current time, which feeds the chat section.
        card.findViewById(R.id.detail_card_fab).performClick();
        card.writeMessageSent("u2", "Hello", TextUtils.getDateTime());
        // The places fetch time is noted so the test can show that the next home reuses the stored
        // places instead of fetching them again.
        long fetched = Flow.prefs().getLong("placesTimestamp", 0);
        SQLiteDatabase db = Flow.app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
        // The favourite is written to the local database in the background, so its table is polled
        // until it holds one row.
        assertTrue(Flow.until(() -> DatabaseUtils.queryNumEntries(db, "favorites") == 1, 3000));
        HomescreenActivity again = home();
        // A newly built home reads favourites and chats afresh, and each must hold exactly one
        // row.
        assertTrue(Flow.until(() -> count(again, R.id.activity_home_favorites) == 1 && count(again, R.id.activity_home_chat) == 1, 5000));
        assertEquals(fetched, Flow.prefs().getLong("placesTimestamp", 0));
        View favourite = firstRow(again, R.id.ll_home_favorites, R.id.activity_home_favorites);
        View chat = firstRow(again, R.id.ll_home_chat, R.id.activity_home_chat);
        assertEquals("Hello", text(chat, R.id.fragment_mini_chat_message));
        // The chat row opens the conversation keyed by the other user's id under the "CHAT ID"
        // extra.
        assertEquals("u2", tap(again, chat, R.id.home_card_chat).getStringExtra("CHAT ID"));
        Intent favouriteDetail = tap(again, favourite, R.id.home_card_favorites);
        assertEquals("Bar Tejo", favouriteDetail.getStringExtra("detailedPlaceName"));
        // Coordinates travel as text extras, so the latitude is compared as a string.
        assertEquals("38.7115", favouriteDetail.getStringExtra("detailedPlaceLatitude"));
    }

    @Test
    public void aChatRowShownAgainForAReadChatIsNotBold() throws Exception {
        signedIn(38.7120, -9.1310);
        // Two inbound messages from different users are written straight into the local messages
        // table, one unread and one read.
        SQLiteDatabase messages = Flow.app().openOrCreateDatabase("messages", Context.MODE_PRIVATE, null);
        messages.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME,SENT) VALUES('u2','INBOUND','Hi','NO','2026-12-01 10:00:00',1)");
        messages.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME,SENT) VALUES('u3','INBOUND','Hello','YES','2026-11-01 10:00:00',1)");
        HomescreenActivity home = home();
        assertTrue(Flow.until(() -> count(home, R.id.activity_home_chat) == 2, 5000));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.activity_home_chat);
        // One holder is made by hand and bound twice, first to position 0, which must be bold,
        // then to position 1, so a bold style left over from the earlier binding would be caught.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        TextView message = (TextView) row.itemView.findViewById(R.id.fragment_mini_chat_message);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(Typeface.BOLD, message.getTypeface().getStyle());
        list.getAdapter().bindViewHolder(row, 1);
        // A null typeface also counts as plain.
        assertTrue(message.getTypeface() == null || message.getTypeface().getStyle() == Typeface.NORMAL);
    }

    @Test
    public void anEmptySectionGreysItsArrow() throws Exception {
        signedIn(60.0, 10.0);
        HomescreenActivity home = home();
        assertTrue(Flow.until(() -> count(home, R.id.activity_home_events) == 2, 10000));
        // A poll whose condition never holds simply waits its full second, letting late loads
        // finish before the empty state is checked.
        Flow.until(() -> false, 1000);
        ImageView places = (ImageView) home.findViewById(R.id.home_nearby_dropdown);
        assertEquals(0, count(home, R.id.activity_home_nearby));
        // The empty nearby section gets a colour filter on its arrow, and the arrow stops taking
        // clicks; the filled events section keeps no filter.
        assertNotNull(places.getColorFilter());
        assertFalse(places.isClickable());
        assertNull(((ImageView) home.findViewById(R.id.home_events_dropdown)).getColorFilter());
    }

    @Test
    public void aPlaceAndAChannelLackingAFieldLeaveTheDatabaseFree() throws Exception {
        // A place with empty website and description fields and a channel are added through
        // Flow.post before sign-in. The channel uses the language code given to the profile below.
        Flow.post("tag", "standin_add_row", "TABLE", "places", "ID", "91", "TYPE", "bars", "NAME", "Kiwi Bar", "LATITUDE", "-45.87",
                "LONGITUDE", "170.5", "CITY", "Dunedin", "ADDRESS", "1 Octagon", "WEBSITE", "", "DESCRIPTION", "", "DESCRIPTION_TITLE", "");
        Flow.post("tag", "standin_add_row", "TABLE", "channels", "ID", "91", "ID_YOUTUBE", "UCkiwi", "LANGUAGE", "xx",
                "LINK", "https://www.youtube.com/channel/UCkiwi", "NAME", "Kiwi News", "TYPE", "YOUTUBE", "ID_YOUTUBE_PLAYLIST", "PLkiwi");
        signedIn(-45.87, 170.5);
        // Events, favourites and chat are switched off so that only places and news load; commit
        // writes synchronously, so home() sees these values.
        Flow.prefs().edit().putString("profileLanguage", "xx").putBoolean("eventsVisible", false)
                .putBoolean("favoritesVisible", false).putBoolean("chatVisible", false).commit();
        home();
        Flow.until(() -> false, 3000);
        // After three seconds of loading, Flow.databaseFree must report true.
        assertTrue(Flow.databaseFree());
    }

    @Test
    public void sectionsSwitchedOffInSettingsAreHidden() throws Exception {
        signedIn(38.7120, -9.1310);
        // Drawer entry 8 is Settings; unticking the news box hides only the news section on the
        // next home.
        SettingsActivity settings = Flow.drawer(home(), 8);
        settings.findViewById(R.id.settings_news_cb).performClick();
        HomescreenActivity home = Flow.drawer(settings, 0);
        assertEquals(View.GONE, home.findViewById(R.id.ll_home_news).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_events).getVisibility());
        // Unticking the other four boxes leaves every section off, and the home frame then shows
        // the no-home label as its first child.
        for (int box : new int[]{R.id.settings_nearby_cb, R.id.settings_events_cb, R.id.settings_favorites_cb, R.id.settings_chat_cb})
            settings.findViewById(box).performClick();
        FrameLayout frame = (FrameLayout) Flow.drawer(settings, 0).findViewById(R.id.content_frame);
        assertEquals(home.getString(R.string.label_no_home), ((TextView) frame.getChildAt(0)).getText().toString());
    }

    @Test
    public void shareOffersTheInviteAndSendsTheEvent() throws Exception {
        signedIn(38.7120, -9.1310);
        HomescreenActivity home = home();
        // The share button starts a chooser titled with the button's own string, wrapping a send
        // intent whose text is the invite string followed by the app's store page address.
        home.findViewById(R.id.beta_button).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(home.getString(R.string.beta_button), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_invite) + " https://play.google.com/store/apps/details?id=dravarex.gayde",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The share is also logged: the poll waits for a GAv4 log line containing ec=SHARE.
        assertTrue(Flow.until(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("ec=SHARE")), 5000));
    }

    @Test
    public void drawerOpensEachScreenAndMarksTheCurrentOne() throws Exception {
        signedIn(38.7120, -9.1310);
        HomescreenActivity home = home();
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView entries = (ListView) home.findViewById(R.id.drawer_list);
        home.findViewById(R.id.toolbar_menu).performClick();
        View screen = home.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each poll draws the whole window onto an offscreen bitmap before asking whether the
        // drawer is open.
        assertTrue(Flow.until(() -> {
            screen.draw(frame);
            return layout.isDrawerOpen(home.findViewById(R.id.drawer));
        }, 3000));
        assertEquals(0, entries.getCheckedItemPosition());
        // The array follows drawer order, so index i is the screen entry i starts; this is why 8
        // and 9 elsewhere mean Settings and Help.
        Class<?>[] screens = {HomescreenActivity.class, NearbyActivity.class, InboxActivity.class, FriendsActivity.class,
                CategoriesActivity.class, FavoritesActivity.class, EventsActivity.class, NewsActivity.class,
                SettingsActivity.class, HelpActivity.class};
        // Every entry except the first starts its screen, while the home drawer keeps position 0
        // checked because home stays the current screen.
        for (int i = 1; i < screens.length; i++) {
            entries.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), Flow.nextScreen().getComponent().getClassName());
            assertEquals(0, entries.getCheckedItemPosition());
        }
        // Choosing home while on home starts nothing, which is checked after a half-second wait.
        entries.performItemClick(null, 0, 0);
        Flow.until(() -> false, 500);
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.drawer_header).performClick();
        assertEquals(VisualizationsActivity.class.getName(), Flow.nextScreen().getComponent().getClassName());
        HelpActivity help = Flow.drawer(home, 9);
        // Once Help is open, its own drawer marks entry 9 as checked.
        assertEquals(9, ((ListView) help.findViewById(R.id.drawer_list)).getCheckedItemPosition());
    }
}
