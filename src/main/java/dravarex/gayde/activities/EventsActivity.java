/*
 * Shows the user's events on two swipeable tabbed pages and keeps the shared floating action
 * button matched to the page in view. onCreate inflates the pager layout into the content frame,
 * builds the tabs and the pager, then links them. On the first page the button opens the event
 * creation screen. On the second page it opens a dialog listing the events this profile authored,
 * read from the local database and handed to an adapter. Each page change replaces the button's
 * icon and click listener, so only the current page's action is ever attached.
 */
package dravarex.gayde.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.SelectEventQRAdapter;
import dravarex.gayde.fragments.FragmentEvents;
import dravarex.gayde.fragments.FragmentInvitations;

import java.util.ArrayList;
import java.util.List;

public class EventsActivity extends GaydeActivity {

    FrameLayout frameLayout;
    /**
     * Holds the activity itself so the anonymous listeners below can build a Dialog, which needs
     * an activity context rather than the application context used for the intents.
     */
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The layout is inflated without a parent and then added to the content frame, so view
        // lookups that need it must stay below addView.
        View v = getLayoutInflater().inflate(R.layout.activity_events_viewpager, null);
        frameLayout.addView(v);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBarLayout, getResources().getString(R.string.title_activity_events));
        context = this;
        setCheckedDrawer(6);
        floatingActionButton.setTag(1);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        initTabs(tabLayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter must be set on the pager before setupWithViewPager runs, because that call
        // reads the pager's adapter and page titles to fill the tab strip.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        // Page 0 is showing at start and onPageSelected does not fire for the initial page, so the
        // first page's button setup is repeated here.
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar_plus_white_24dp));
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EventsActivity.this.getApplicationContext(), EventsCreateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                EventsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Pager adapter backed by two parallel lists: the fragment at index i is titled by the string
     * at index i. Both lists must only grow through addFragment to stay aligned. The pages are
     * created up front, and getItem hands back those same instances rather than building new ones.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // There is no bounds check because the pager asks only for positions below getCount.
            // With two pages added, position is always 0 or 1.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same index as getItem, so each tab label matches its page once
            // setupWithViewPager has linked the strip.
            return mFragmentTitles.get(position);
        }
    }


    /**
     * Adds the pages in a fixed order, upcoming events at position 0 and invitations at position
     * 1. onPageSelected below relies on exactly this order to choose the button's behaviour.
     */
    public void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentEvents(), getResources().getString(R.string.events_tab_upcoming));
        adapter.addFragment(new FragmentInvitations(), getResources().getString(R.string.events_tab_invitations));
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Each selection overwrites the button's icon and listener, so the
                        // previous page's action does not linger. A position other than 0 or 1
                        // leaves the button unchanged.
                        if (position == 0) {
                            floatingActionButton.setVisibility(View.VISIBLE);
                            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar_plus_white_24dp));
                            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(EventsActivity.this.getApplicationContext(), EventsCreateActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    EventsActivity.this.startActivity(intent);
                                }
                            });
                        } else if (position == 1) {
                            floatingActionButton.setVisibility(View.VISIBLE);
                            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_qrcode));
                            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // setContentView creates the dialog's views, so the
                                    // RecyclerView can be found through the dialog once it is
                                    // shown.
                                    Dialog dialog = new Dialog(context);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.fragment_dialog_qr_events);
                                    dialog.show();
                                    RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.fragment_dialog_qr_events_rv);
                                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
                                    recyclerView.setLayoutManager(layoutManager);
                                    // Only a read happens here, so the transaction is marked
                                    // successful straight away. The cursor stays open after
                                    // endTransaction and is read by the adapter to fill the list.
                                    db.beginTransaction();
                                    // sqlEscapeString wraps the id in single quotes and doubles
                                    // any quote inside it. An id of 42 becomes '42' in the WHERE
                                    // clause.
                                    Cursor cursorEvents = db.rawQuery("SELECT * FROM events WHERE ID_AUTHOR="
                                            + DatabaseUtils.sqlEscapeString(String.valueOf(profileId)) + ";", null);
                                    db.setTransactionSuccessful();
                                    db.endTransaction();
                                    SelectEventQRAdapter qrAdapter = new SelectEventQRAdapter(context, cursorEvents);
                                    recyclerView.setAdapter(qrAdapter);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    /**
     * Makes the tab strip visible, spreads the tabs across its full width and adds two tabs with
     * fixed English labels. It runs before the pager is linked in onCreate.
     */
    public void initTabs(TabLayout tabLayout) {
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText("Events"));
        tabLayout.addTab(tabLayout.newTab().setText("Invitations Tickets"));
    }

}
