/*
 * Tests the category grid, the places list of a category, a place's detail screen and the
 * favourites kept in the app's local database. The detail checks cover reviews, rating, sharing,
 * calling, directions and the website link. Each test makes an account and puts the phone where
 * that account is. places() signs in, opens Categories from drawer entry 4 and taps a card, and
 * explore() scrolls that list to a named place and opens it. Server data is read with Flow.post
 * calls such as reviews(), and favourites are counted straight from the SQLite table by count().
 */
package dravarex.gayde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dravarex.gayde.activities.CategoriesActivity;
import dravarex.gayde.activities.DetailCardActivity;
import dravarex.gayde.activities.FavoritesActivity;

/** Places: categories, places of a category, a place with reviews, rating and actions, favourites. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * The current account's address, used when signing in and when reading reviews from the
     * server.
     */
    String email;
    /**
     * Set by places() so tests can reach the category grid and its drawer afterwards.
     */
    CategoriesActivity categories;

    @Before
    public void account() throws Exception {
        Flow.phone();
        email = Flow.email();
        Flow.account("Me", email, 38.7139, -9.1394);
        Flow.at(38.7139, -9.1394);
    }

    /** Picks a drawer entry on a screen and returns the intent of the screen it starts. */
    static Intent drawer(Activity screen, int position) throws InterruptedException {
        ((ListView) screen.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // The row click starts the next screen, and Flow.nextScreen() hands back the intent it
        // used.
        return Flow.nextScreen();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * The name of the place or category is shown as the collapsing toolbar's title.
     */
    static CharSequence title(Activity screen) {
        return ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsing_toolbar)).getTitle();
    }

    /** Signs in, opens Categories from the drawer, taps a category card and waits for its places. */
    RecyclerView places(int card) throws Exception {
        // Signs in, opens the home screen it returns, picks drawer entry 4 and opens the
        // Categories screen that starts.
        categories = Flow.open(drawer(Flow.open(Flow.signIn(email, "secret")), 4));
        ((GridLayout) categories.findViewById(R.id.activity_categories_grid)).getChildAt(card).performClick();
        // Places begin at position 1, as explore() and the card checks assume, so the wait asks
        // for more than one child.
        RecyclerView list = (RecyclerView) Flow.open(Flow.nextScreen()).findViewById(R.id.scroll);
        assertTrue(Flow.until(() -> list.getChildCount() > 1, 5000));
        return list;
    }

    /** Scrolls the list to a card and returns it. */
    static View card(RecyclerView list, int position) throws Exception {
        // RecyclerView only has holders for laid-out positions, so the list is scrolled first and
        // the holder awaited; findViewHolderForAdapterPosition returns null until then.
        list.scrollToPosition(position);
        assertTrue(Flow.until(() -> list.findViewHolderForAdapterPosition(position) != null, 3000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps Explore on the card of the named place and opens the place. */
    DetailCardActivity explore(RecyclerView list, String name) throws Exception {
        // Starts at position 1 and does not check the end of the list, so a name that is not there
        // ends in a failed wait inside card().
        int i = 1;
        while (!text(card(list, i), R.id.placescardview_place).equals(name)) i++;
        card(list, i).findViewById(R.id.placescardview_explore).performClick();
        return Flow.open(Flow.nextScreen());
    }

    JSONArray reviews(String place) throws Exception {
        // Server-side reviews for a place id, read with the test account's credentials.
        return Flow.post("tag", "gayde_get_reviews", "PLACES", place, "EMAIL", email, "PASSWORD", "secret").getJSONArray("reviews");
    }

    @Test
    public void categoriesOpenTheirPlacesNearestFirstInTheChosenUnit() throws Exception {
        // Imperial units: the nearer gym must read 900 to 999 yards and the farthest 3.7 miles.
        Flow.prefs().edit().putBoolean("metricSystem", false).commit();
        // Card 2 of the grid is Gyms, following the label order asserted below.
        RecyclerView list = places(2);
        GridLayout grid = (GridLayout) categories.findViewById(R.id.activity_categories_grid);
        String labels = "";
        for (int i = 0; i < grid.getChildCount(); i++) labels += text(grid.getChildAt(i), R.id.fragment_categories_textview) + " ";
        assertEquals("Bars Restaurants Gyms Hotels Saunas Shops ", labels);
        assertEquals("Gyms", title((Activity) list.getContext()));
        // Four adapter items hold three places, the first at position 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Fit Avenida", text(card(list, 1), R.id.placescardview_place));
        assertTrue(text(card(list, 1), R.id.placescardview_city).matches("Lisboa \\(9\\d\\dyd\\)"));
        assertEquals("Campo Fitness", text(card(list, 2), R.id.placescardview_place));
        assertEquals("Lisboa (3.7 miles)", text(card(list, 3), R.id.placescardview_city));
    }

    @Test
    public void placeShowsItsDetailReviewsAndActions() throws Exception {
        DetailCardActivity place = explore(places(0), "Bar Tejo");
        assertEquals("Bar Tejo", title(place));
        assertEquals("Rua do Tejo 12", text(place, R.id.detail_card_address));
        assertEquals("Lisboa", text(place, R.id.detail_card_city));
        assertEquals("Cocktails with a river view.", text(place, R.id.detail_description));
        assertEquals("Bar Tejo", ((MapFragment) place.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0).getTitle());
        assertEquals("4.5", text(place, R.id.detail_card_score));
        // The score is shown at once, but the review count arrives later, hence the wait.
        assertTrue(Flow.until(() -> text(place, R.id.detail_card_reviews_number).equals("2"), 5000));
        place.findViewById(R.id.reviews_dropdown_ll).performClick();
        RecyclerView rows = (RecyclerView) place.findViewById(R.id.fragment_detailcard_reviews);
        assertTrue(Flow.until(() -> rows.getChildCount() == 2, 3000));
        assertEquals("Carla Dias", text(rows.getChildAt(0), R.id.fragment_reviewrow_name));
        assertEquals("Busy on Fridays.", text(rows.getChildAt(0), R.id.fragment_reviewrow_review));
        // The stars are the children of the second star's parent. A star with no colour filter
        // counts as lit, so a four-star review has four.
        ViewGroup stars = (ViewGroup) rows.getChildAt(0).findViewById(R.id.fragment_reviewrow_rate_2).getParent();
        int lit = 0;
        for (int i = 0; i < stars.getChildCount(); i++) if (((ImageView) stars.getChildAt(i)).getColorFilter() == null) lit++;
        assertEquals(4, lit);
        // a row recycled from the four-star review shows all five stars of the five-star one
        RecyclerView.ViewHolder recycled = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(recycled, 0);
        rows.getAdapter().bindViewHolder(recycled, 1);
        assertNull(((ImageView) recycled.itemView.findViewById(R.id.fragment_reviewrow_rate_5)).getColorFilter());

        place.findViewById(R.id.ll_share).performClick();
        Intent share = Flow.nextScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the place's public page link; the site-link test opens the place with
        // that same link.
        assertEquals("http://www.placeguide.example/places/1", share.getStringExtra(Intent.EXTRA_TEXT));
        place.findViewById(R.id.detail_card_call_text).performClick();
        Intent call = Flow.nextScreen();
        // The call button starts ACTION_CALL with a tel: URI built from the place's number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+351210000001", call.getDataString());
        place.findViewById(R.id.detail_card_directions_text).performClick();
        // Item 2 of the directions choice builds a map link with the phone's coordinates as saddr
        // and the place's as daddr. Idling runs that click on the main looper before the started
        // intent is read.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://maps.google.com/maps?saddr=38.7139,-9.1394&daddr=38.7115,-9.131&dirflg=d", Flow.nextScreen().getDataString());
        TextView website = (TextView) place.findViewById(R.id.detail_card_website);
        ((Spanned) website.getText()).getSpans(0, website.length(), URLSpan.class)[0].onClick(website);
        assertEquals("http://bartejo.example", Flow.nextScreen().getDataString());
    }

    @Test
    public void ratingAPlaceListsTheReviewAndChangesItsAverage() throws Exception {
        DetailCardActivity place = explore(places(1), "Verde Kitchen");
        assertTrue(Flow.until(() -> text(place, R.id.detail_card_reviews_number).equals("0"), 5000));
        // Tapping the fourth star opens the rate dialog; submitting it with text sends both the
        // review and the rating.
        place.findViewById(R.id.rate4).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_rate_review)).setText("Lovely lunch");
        dialog.findViewById(R.id.fragment_rate_submit).performClick();
        assertTrue(Flow.until(() -> text(place, R.id.detail_card_reviews_number).equals("1"), 5000));
        // After the dialog is submitted, the fourth star is back to the grey outline.
        assertEquals(R.drawable.ic_star_outline_grey600_38dp,
                shadowOf(((ImageView) place.findViewById(R.id.rate4)).getDrawable()).getCreatedFromResId());
        JSONObject review = reviews("11").getJSONObject(0);
        assertEquals("Lovely lunch/4", review.getString("REVIEW") + "/" + review.getString("RATE"));
        // Reads the new average from the nearby-restaurants query at the phone's position; a
        // single review of 4 must give 4.0.
        JSONArray all = Flow.post("tag", "gayde_get_places_nearby", "LATITUDE", "38.7139", "LONGITUDE", "-9.1394",
                "CATEGORY", "restaurants", "EMAIL", email, "PASSWORD", "secret").getJSONArray("places");
        String average = null;
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("ID").equals("11")) average = all.getJSONObject(i).getString("AVERAGE");
        assertEquals("4.0", average);
    }

    @Test
    public void unratedPlaceAndAClosedRatingSendNothing() throws Exception {
        DetailCardActivity place = explore(places(3), "Chiado Suites");
        // A place with no ratings scores 0.0 and, having no telephone, hides the telephone row.
        assertEquals("0.0", text(place, R.id.detail_card_score));
        assertEquals(View.GONE, place.findViewById(R.id.detail_card_ll_telephone).getVisibility());
        assertTrue(Flow.until(() -> text(place, R.id.detail_card_reviews_number).equals("0"), 5000));
        place.findViewById(R.id.rate3).performClick();
        // Cancelling the dialog must reset the stars and send nothing. The one-second wait gives
        // any request time to arrive before place 8's reviews are read.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_star_outline_grey600_38dp,
                shadowOf(((ImageView) place.findViewById(R.id.rate1)).getDrawable()).getCreatedFromResId());
        Flow.until(() -> false, 1000);
        assertEquals(0, reviews("8").length());
    }

    @Test
    public void favouriteIsKeptListedAndRemoved() throws Exception {
        DetailCardActivity place = explore(places(0), "Bar Tejo");
        place.findViewById(R.id.detail_card_fab).performClick();
        // Favourites are checked in the app's own SQLite file named database. The count is polled
        // because the write may finish after the click.
        SQLiteDatabase db = Flow.app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
        assertTrue(Flow.until(() -> count(db) == 1, 3000));

        FavoritesActivity favorites = Flow.open(drawer(categories, 5));
        RecyclerView list = (RecyclerView) favorites.findViewById(R.id.scroll);
        assertTrue(Flow.until(() -> list.getChildCount() == 1, 3000));
        assertEquals("Bar Tejo", text(list.getChildAt(0), R.id.placescardview_place));
        // Metric units here: the bar must read 700 to 799 metres away.
        assertTrue(text(list.getChildAt(0), R.id.placescardview_city).matches("Lisboa \\(7\\d\\dm\\)"));
        list.getChildAt(0).findViewById(R.id.placescardview_explore).performClick();
        DetailCardActivity again = Flow.open(Flow.nextScreen());
        assertEquals("Bar Tejo", title(again));
        FloatingActionButton fab = (FloatingActionButton) again.findViewById(R.id.detail_card_fab);
        // The button of a place already in favourites is tinted red, and clicking it again deletes
        // the row.
        assertEquals(again.getResources().getColor(R.color.md_red_500), fab.getBackgroundTintList().getDefaultColor());

        fab.performClick();
        assertTrue(Flow.until(() -> count(db) == 0, 3000));
        FavoritesActivity empty = Flow.open(drawer(categories, 5));
        // With no favourites left, the screen has no list view at all.
        assertNull(empty.findViewById(R.id.scroll));
    }

    @Test
    public void siteLinkOpensThePlaceAndItsFailedReviewsLeaveTheDatabaseFree() throws Exception {
        // Signs in first, then resolves the link to whichever activity handles it and makes the
        // intent explicit with that class name.
        Flow.signIn(email, "secret");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.placeguide.example/places/1"));
        link.setClassName(Flow.app(), Flow.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Flow.offline(true);
        try {
            DetailCardActivity place = Flow.open(link);
            // A fixed wait lets the place's reviews fail to load while offline.
            Flow.until(() -> false, 2000);
            place.findViewById(R.id.ll_share).performClick();
            Intent share = Flow.nextScreen().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("http://www.placeguide.example/places/1", share.getStringExtra(Intent.EXTRA_TEXT));
            // the reviews that failed to load hold no transaction, so the favourite is stored
            place.findViewById(R.id.detail_card_fab).performClick();
            SQLiteDatabase db = Flow.app().openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
            assertTrue(Flow.until(() -> count(db) == 1, 3000));
        } finally {
            Flow.offline(false);
        }
    }

    @Test
    public void aPlaceWithoutATelephoneLeavesTheDatabaseFree() throws Exception {
        // Adds a bar with no telephone field and moves the phone there, so the bars list includes
        // it.
        Flow.post("tag", "standin_add_row", "TABLE", "places", "ID", "90", "TYPE", "bars", "NAME", "Kiwi Bar", "LATITUDE", "-45.87",
                "LONGITUDE", "170.5", "CITY", "Dunedin", "ADDRESS", "1 Octagon", "WEBSITE", "", "DESCRIPTION", "", "DESCRIPTION_TITLE", "");
        Flow.at(-45.87, 170.5);
        categories = Flow.open(drawer(Flow.open(Flow.signIn(email, "secret")), 4));
        ((GridLayout) categories.findViewById(R.id.activity_categories_grid)).getChildAt(0).performClick();
        Flow.open(Flow.nextScreen());
        // A fixed wait for the list and its loads to end before the database is checked.
        Flow.until(() -> false, 2000);
        assertTrue(Flow.databaseFree());
    }

    static int count(SQLiteDatabase db) {
        // Counts the favourites of place 1, the bar the favourite tests use.
        Cursor c = db.rawQuery("SELECT * FROM favorites WHERE ID_PLACES=1", null);
        int n = c.getCount();
        // The cursor is closed on every call because count() is polled again and again.
        c.close();
        return n;
    }
}
