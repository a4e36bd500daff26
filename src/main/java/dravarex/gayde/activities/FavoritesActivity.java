/*
 * Lists the user's favourite places from the local database, or shows an empty-state layout when
 * there are none. onCreate adds the favourites layout to the content frame and queries places
 * joined with favorites. It then hands the cursor, the current latitude and longitude, and the
 * unit setting to the adapter.
 */
package dravarex.gayde.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.FavoritesAdapter;
import dravarex.gayde.views.LinearLayoutManager;

public class FavoritesActivity extends GaydeActivity {

    RecyclerView recyclerView;
    FrameLayout frameLayout;
    Cursor cursorFavorites;
    FavoritesAdapter favoritesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater layoutInflater = getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.activity_favorites, null);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_favorites));
        setCheckedDrawer(5);
        floatingActionButton.setTag(0);
        recyclerView = (RecyclerView) findViewById(R.id.scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The read runs inside a transaction that is marked successful only after the views have
        // been chosen, and the cursor stays open for the adapter afterward.
        db.beginTransaction();
        String sql = "SELECT * FROM places INNER JOIN favorites ON places.ID = favorites.ID_PLACES;";
        cursorFavorites = db.rawQuery(sql, null);
        Log.i("CURSOR COUNT", "" + cursorFavorites.getCount());
        // moveToFirst returns false for an empty result, which selects the placeholder branch.
        if (cursorFavorites.moveToFirst()) {
            favoritesAdapter = new FavoritesAdapter(this, cursorFavorites, latitude, longitude, metricSystem);
            recyclerView.setAdapter(favoritesAdapter);
        } else {
            // Clearing the frame also removes the favourites layout added above, so the
            // placeholder replaces the whole screen content rather than sitting beside an empty
            // list.
            frameLayout.removeAllViews();
            View view = layoutInflater.inflate(R.layout.fragment_nofavorite, null);
            frameLayout.addView(view);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
