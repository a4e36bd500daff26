/*
 * Tests the News screen for a user who has signed in. The setup runs the splash screen, waits for
 * the saved screen width, signs in and waits for the first screen's fetch to end. news() then
 * opens News from the drawer and waits until the loading dialog is gone and cards are laid out,
 * storing the list in a field that text() reads. The tests check card contents, the view and share
 * intents, the swipe animation, the ten-minute refetch rule, and what happens when a language has
 * no channels or a channel's load fails.
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import dravarex.gayde.activities.NewsActivity;
import dravarex.gayde.activities.SplashScreenActivity;

/** News: the channels of the user's language and their videos; open, share, swipe; refetch after ten minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NewsTest {

    /**
     * The screen reached after signing in; every test opens News from its drawer.
     */
    Activity home;
    /**
     * Set by news() and read by text(); it stays null until news() has run.
     */
    RecyclerView list;

    /** First run (Splash), then sign in with a new account, as a user does. */
    @Before
    public void signIn() throws Exception {
        Flow.phone();
        String email = Flow.email();
        Flow.account("Newsreader", email, 38.72, -9.14);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Flow.nextScreen();
        // The splash screen stores the display width, and the thumbnail height check depends on
        // that value.
        assertTrue(Flow.until(() -> Flow.prefs().getInt("width", 0) > 0, 5000));
        home = Flow.open(Flow.signIn(email, "secret"));
        // the first screen after signing in saves every preference after its fetch: let that end before a test changes one
        assertTrue(Flow.until(() -> Flow.prefs().getLong("nearbyPeopleTimestamp", 0) > 0, 10000));
    }

    /** Opens News from the drawer and waits for the cards (and for the loading dialog to go). */
    NewsActivity news() throws Exception {
        // Drawer entry 7 opens NewsActivity. The wait's result is not asserted, so news() still
        // returns the activity after ten seconds even if no card appears.
        NewsActivity news = Flow.drawer(home, 7);
        list = (RecyclerView) news.findViewById(R.id.activity_news_recyclerView);
        Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() > 0, 10000);
        return news;
    }

    /**
     * Returns the text of view id inside the row-th child of the list. Children are only the cards
     * currently laid out, so the tall screen qualifier is what keeps all three reachable.
     */
    String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void videosOfTheLanguageNewestFirst() throws Exception {
        // a phone away from UTC: publishedAt is UTC
        TimeZone zone = TimeZone.getDefault();
        // Only the fetch and binding need the shifted zone, so the default is restored as soon as
        // news() returns or throws.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        NewsActivity news;
        try {
            news = news();
        } finally {
            TimeZone.setDefault(zone);
        }
        // The account's language has three videos, listed newest first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning headlines", text(0, R.id.fragment_news_title));
        assertEquals("World News", text(0, R.id.news_tag));
        // The age is computed from a UTC publishedAt while the zone is five hours ahead of UTC, so
        // "3 hours ago" only comes out right if the time is read as UTC.
        assertEquals("3 " + news.getString(R.string.time_hours_ago), text(0, R.id.fragment_news_pubdate));
        assertEquals("The main stories of the day in five minutes.", text(0, R.id.fragment_news_description));
        // Thumbnail height is 0.545 of the saved screen width, truncated: a width of 1080 gives
        // (int) 588.6 = 588.
        assertEquals((int) (Flow.prefs().getInt("width", 0) * 0.545), list.getChildAt(0).findViewById(R.id.fragment_news_thumbnail).getLayoutParams().height);
        assertEquals("New exhibitions in town", text(1, R.id.fragment_news_title));
        assertEquals("City Culture", text(1, R.id.news_tag));
        assertEquals("Weekly review", text(2, R.id.fragment_news_title));
    }

    @Test
    public void tapOpensTheVideoAndShareSendsItsLink() throws Exception {
        NewsActivity news = news();
        String link = "https://www.youtube.com/watch?v=wn0000001";
        // Tapping the card sends ACTION_VIEW with the video link. The share button sends a chooser
        // that wraps an ACTION_SEND carrying the same link as its text.
        list.getChildAt(0).findViewById(R.id.rss_feed).performClick();
        Intent view = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        list.getChildAt(0).findViewById(R.id.fragment_news_shares).performClick();
        Intent share = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swipedCardSlidesAwayAndComesBack() throws Exception {
        news();
        View card = list.getChildAt(0);
        View feed = card.findViewById(R.id.rss_feed);
        // The touch events are built by hand: down at x=10, a move right by 70% of the card's
        // width, then up at the same point, all sharing one down time.
        long t = SystemClock.uptimeMillis();
        int w = card.getWidth(), h = card.getHeight();
        feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + w * 0.7f, 50, 0));
        // In the middle of the swipe the card is shifted right and fully transparent.
        assertTrue(card.getTranslationX() > 0);
        assertEquals(0f, card.getAlpha(), 0f);
        feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10 + w * 0.7f, 50, 0));
        // After release the card animates back to its place at full opacity and keeps its height.
        // The adapter still holds three items, so the swipe removes nothing.
        assertTrue(Flow.until(() -> card.getTranslationX() == 0 && card.getAlpha() == 1, 3000));
        assertEquals(h, card.getHeight());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void fetchedAgainOnlyWhenOlderThanTenMinutes() throws Exception {
        news();
        Dialog first = ShadowDialog.getLatestDialog();
        news();
        // The loading dialog marks a fetch. Reopening within ten minutes creates no new dialog, so
        // the latest dialog is still the first one.
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals(3, list.getAdapter().getItemCount());
        // 600001 ms is one millisecond past ten minutes, which forces the next opening to fetch
        // again and show a new dialog.
        Flow.prefs().edit().putLong("newsTimestamp", System.currentTimeMillis() - 600001).commit();
        news();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aChannelLackingItsLogoLeavesTheDatabaseFree() throws Exception {
        // Adds a channel row in language xx that has no logo field, then switches the profile to
        // xx so News tries to load that channel.
        Flow.post("tag", "standin_add_row", "TABLE", "channels", "ID", "92", "ID_YOUTUBE", "UCkiwi", "LANGUAGE", "xx",
                "LINK", "https://www.youtube.com/channel/UCkiwi", "NAME", "Kiwi News", "TYPE", "YOUTUBE", "ID_YOUTUBE_PLAYLIST", "PLkiwi");
        Flow.prefs().edit().putString("profileLanguage", "xx").commit();
        Flow.drawer(home, 7);
        assertTrue(Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // Once the dialog has closed after the failed load, Flow.databaseFree() must report the
        // database free.
        assertTrue(Flow.databaseFree());
    }

    @Test
    public void languageWithoutChannelsShowsNoVideos() throws Exception {
        // No channel has this language, so News finishes loading without ever setting an adapter
        // on its list.
        Flow.prefs().edit().putString("profileLanguage", "de").commit();
        NewsActivity news = Flow.drawer(home, 7);
        assertTrue(Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertNull(((RecyclerView) news.findViewById(R.id.activity_news_recyclerView)).getAdapter());
    }
}
