/*
 * Shows the detail screen for one place and lets the user mark it as a favourite, rate it, share
 * it, get directions to it and call it. The place's fields come either from named intent extras,
 * which fillUI then puts into text views, the map, the photo and two rows of stars, or from a site
 * link that supplies only the id. The favourite button mirrors a row in the local favorites table.
 * loadReviews fetches the reviews on a worker thread, rebuilds the local reviews table and posts
 * to handlerReviews, which reads that table back into the RecyclerView on the UI thread.
 * startRateDialog sends a new review and then calls loadReviews again.
 */
package dravarex.gayde.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.transition.Transition;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.adapters.DetailCardReviewsAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.TextUtils;
import dravarex.gayde.utils.ViewUtils;
import dravarex.gayde.views.CircularImageView;
import dravarex.gayde.views.RobotoTextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Reads db, context, density, latitude, longitude, the profile fields and floatingActionButton
 * from GaydeActivity without declaring them, so all database work and the user's own position come
 * from the superclass.
 */
public class DetailCardActivity extends GaydeActivity {

    RecyclerView.LayoutManager layoutManager;
    DetailCardReviewsAdapter detailCardReviewsAdapter;
    RecyclerView recyclerView;
    NestedScrollView scrollView;
    /**
     * handler is passed to ViewUtils.expand and collapse for the reviews panel and, on any
     * message, scrolls the page. handlerReviews is where loadReviews' worker thread hands control
     * back to the UI thread.
     */
    Handler handler, handlerReviews, handleUI;
    Toolbar toolbarBack;
    FloatingActionButton fabFavorite;
    FrameLayout reviewDropdownLL;
    LinearLayout reviewLL, linearLayoutWebsite, linearLayoutShare, linearLayoutAddress, linearLayoutTelephone, shareLL,
            moreInfo, linearLayoutMoreInfo;
    /**
     * Both labels of each pair get the same text: handlerReviews writes the row count into both
     * number labels, and fillUI writes the one-decimal average into both score labels.
     */
    TextView textViewAllReviewsScore, textViewAllReviewsNumber;
    TextView textViewReviewsScore, textViewReviewsNumber;
    TextView textViewWebsite, textViewCity, textViewName, textViewDistance, textAddress, textViewTelephone;
    ImageView detailedImage, reviewDropdown;
    /**
     * rate1 to rate5 are the tappable stars that start a rating. The rateSmall and rateBig rows
     * only display the average, and fillUI sets each row from the same score band.
     */
    ImageView rate1, rate2, rate3, rate4, rate5, rateSmall1, rateSmall2, rateSmall3, rateSmall4, rateSmall5,
            rateBig1, rateBig2, rateBig3, rateBig4, rateBig5;
    /**
     * Only the extras path fills these. fillUI parses latitudeQuery, longitudeQuery and review
     * with Float.parseFloat, so on that path they must hold numeric text.
     */
    String id, type, name, latitudeQuery, longitudeQuery, address, city, telephone, website, description, review,
            description_title;
    LayoutManagerType layoutManagerType;
    /**
     * These hold the place's coordinates as text for the directions URL. They keep their empty
     * start value when the screen is opened from a link, because only the extras path copies
     * latitudeQuery and longitudeQuery into them.
     */
    public String longitudeDestination = "", latitudeDestination = "";
    /**
     * The call button dials this value. It starts empty and is set only on the extras path.
     */
    public String telephoneCall = "";
    CollapsingToolbarLayout collapsingToolbarLayout;
    CoordinatorLayout coordinatorDetailCard;
    /**
     * reviewOpen and moreInfoOpen record whether each collapsible panel is open, so every click
     * flips between expand and collapse. reviewsLoaded becomes true once handlerReviews has read
     * the table. favorite mirrors whether id has a row in favorites.
     */
    Boolean reviewOpen = false,
            reviewsLoaded = false,
            moreInfoOpen = false,
            favorite = false;
    DocumentView descriptionView;
    GoogleMap map;
    /**
     * Counts how many of description, telephone and website are non-empty; fillUI raises it by one
     * for each. The more-info panel opens to the dimension times this count, so it stays 0, and
     * opens to zero height, when fillUI never runs.
     */
    int count = 0;

    /**
     * Builds the screen in a fixed order: window transitions, layout, view lookups, intent data,
     * favourite state, click listeners, the two handlers and, last, the first review load.
     * handlerReviews must be assigned before loadReviews starts, because the worker thread sends
     * its message to that field.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The same 300 ms Slide with no start delay is used for entering and leaving. It is only
        // set up from Lollipop on, where these Window transition calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Transition ts = new Slide();
            ts.setStartDelay(0);
            ts.setDuration(300);
            getWindow().setEnterTransition(ts);
            getWindow().setExitTransition(ts);
        }
        // requestFeature has to run before content is added to the window, so the transition setup
        // sits ahead of super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailcard);
        // Runs right after the layout is set and before any profile value or coordinate from the
        // superclass is read below.
        readPreferences();

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        coordinatorDetailCard = (CoordinatorLayout) findViewById(R.id.main_content);
        scrollView = (NestedScrollView) findViewById(R.id.main_coordinator_nestedsv);
        reviewLL = (LinearLayout) findViewById(R.id.fragment_detailcard_reviews_ll);
        shareLL = (LinearLayout) findViewById(R.id.ll_share);
        reviewDropdown = (ImageView) findViewById(R.id.reviews_dropdown);
        linearLayoutTelephone = (LinearLayout) findViewById(R.id.detail_card_ll_telephone);
        linearLayoutAddress = (LinearLayout) findViewById(R.id.detail_card_ll_address);
        linearLayoutWebsite = (LinearLayout) findViewById(R.id.detail_card_ll_website);
        linearLayoutShare = (LinearLayout) findViewById(R.id.ll_share);
        textViewTelephone = (TextView) findViewById(R.id.detail_card_telephone);
        textViewCity = (TextView) findViewById(R.id.detail_card_city);
        textAddress = (TextView) findViewById(R.id.detail_card_address);
        textViewDistance = (TextView) findViewById(R.id.detail_card_distance);
        textViewWebsite = (TextView) findViewById(R.id.detail_card_website);
        textViewAllReviewsNumber = (TextView) findViewById(R.id.detail_card_allreviews_number);
        textViewReviewsNumber = (TextView) findViewById(R.id.detail_card_reviews_number);
        textViewAllReviewsScore = (TextView) findViewById(R.id.detail_card_allreview_score);
        textViewReviewsScore = (TextView) findViewById(R.id.detail_card_score);
        descriptionView = (DocumentView) findViewById(R.id.detail_description);
        rate1 = (ImageView) findViewById(R.id.rate1);
        rate2 = (ImageView) findViewById(R.id.rate2);
        rate3 = (ImageView) findViewById(R.id.rate3);
        rate4 = (ImageView) findViewById(R.id.rate4);
        rate5 = (ImageView) findViewById(R.id.rate5);
        rateSmall1 = (ImageView) findViewById(R.id.img1);
        rateSmall2 = (ImageView) findViewById(R.id.img2);
        rateSmall3 = (ImageView) findViewById(R.id.img3);
        rateSmall4 = (ImageView) findViewById(R.id.img4);
        rateSmall5 = (ImageView) findViewById(R.id.img5);
        rateBig1 = (ImageView) findViewById(R.id.img1_review);
        rateBig2 = (ImageView) findViewById(R.id.img2_review);
        rateBig3 = (ImageView) findViewById(R.id.img3_review);
        rateBig4 = (ImageView) findViewById(R.id.img4_review);
        rateBig5 = (ImageView) findViewById(R.id.img5_review);
        moreInfo = (LinearLayout) findViewById(R.id.ll_moreinfo);
        linearLayoutMoreInfo = (LinearLayout) findViewById(R.id.ll_moreinfo_content);
        reviewDropdownLL = (FrameLayout) findViewById(R.id.reviews_dropdown_ll);
        recyclerView = (RecyclerView) findViewById(R.id.fragment_detailcard_reviews);
        fabFavorite = (FloatingActionButton) findViewById(R.id.detail_card_fab);
        detailedImage = (ImageView) findViewById(R.id.flexible_image_detail_card);

        // The toolbar is found inside the collapsing layout, and initToolbar needs toolbarBack to
        // be set already.
        toolbarBack = (Toolbar) collapsingToolbarLayout.findViewById(R.id.toolbar_nav_transparent);
        initToolbar();

        // All three contact rows are shown first. fillUI later hides each one whose value is
        // empty, so a row stays visible only when fillUI finds data for it.
        linearLayoutAddress.setVisibility(View.VISIBLE);
        linearLayoutTelephone.setVisibility(View.VISIBLE);
        linearLayoutWebsite.setVisibility(View.VISIBLE);

        // Gives the reviews list a vertical linear layout now. handlerReviews attaches the adapter
        // later, only once the table holds at least one row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The bundle is read only on the extras path below. On the link path its contents are
        // never touched.
        Bundle bundle = getIntent().getExtras();

        // Two ways in. If the screen was opened by a link to the site, the place id is taken from
        // the link by removing the user or shared places URL prefix, and no other fields are read.
        // Otherwise every detail comes from named extras and fillUI fills the screen. On the first
        // path fillUI is not called, so name, coordinates and the review score stay unset.
        Uri link = getIntent().getData();
        // The test is a substring match on the whole link text. The two replace calls then strip
        // whichever prefix is present, so a link ending in places/42 gives the id "42", and
        // anything after the id stays part of it.
        if (link != null && link.toString().contains("placeguide.example")) {
            id = link.toString().replace("http://www.placeguide.example/user/", "")
                    .replace("http://www.placeguide.example/places/", "");
            Log.i("ID", id);
        } else {
            id = bundle.getString("detailedPlaceID");
            type = bundle.getString("detailedPlaceType");
            name = bundle.getString("detailedPlaceName");
            latitudeQuery = bundle.getString("detailedPlaceLatitude");
            longitudeQuery = bundle.getString("detailedPlaceLongitude");
            address = bundle.getString("detailedPlaceAddress");
            city = bundle.getString("detailedPlaceCity");
            telephone = bundle.getString("detailedPlaceTelephone");
            website = bundle.getString("detailedPlaceWebsite");
            description = bundle.getString("detailedPlaceDescription");
            description_title = bundle.getString("detailedPlaceDescriptionTitle");
            review = bundle.getString("detailedPlaceReview");
            latitudeDestination = latitudeQuery;
            longitudeDestination = longitudeQuery;
            telephoneCall = telephone;
            // fillUI touches views and the map. onCreate already runs on the UI thread, so
            // runOnUiThread runs it at once, before the rest of onCreate.
            runOnUiThread(new Runnable() {
                public void run() {
                    fillUI();
                }
            });
        }

        floatingActionButton.setTag(0);

        // Any row in favorites with this id marks the place as a favourite: the flag is set and
        // the button turns red with a white icon. The cursor is only needed for its count, so it
        // is closed straight away.
        Cursor cursorFavorite = db.rawQuery("SELECT ID_PLACES FROM favorites WHERE ID_PLACES=?;", new String[]{id});
        if (cursorFavorite.getCount() > 0) {
            favorite = true;
            fabFavorite.setBackgroundTintList(getResources().getColorStateList(R.color.md_red_500));
            fabFavorite.getDrawable().setColorFilter(getResources().getColor(R.color.White), PorterDuff.Mode.SRC_IN);
        }
        cursorFavorite.close();

        // The button flips on each tap. The look and the favorite flag change on the UI thread at
        // once, while the table write runs on a new thread in its own transaction, so the tap
        // never waits on the database.
        fabFavorite.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View view) {
                // Removing: the flag is cleared before the delete thread starts. Because the flag
                // changes on the UI thread, the next tap already sees the new state even if the
                // delete has not finished.
                if (favorite) {
                    favorite = false;
                    // Change color back to white
                    fabFavorite.setBackgroundTintList(getResources().getColorStateList(R.color.md_white_1000));
                    fabFavorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_grey600_24dp));
                    fabFavorite.getDrawable().setColorFilter(getResources().getColor(R.color.md_grey_600), PorterDuff.Mode.SRC_IN);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            db.beginTransaction();
                            db.execSQL("DELETE FROM favorites WHERE ID_PLACES = ?;", new Object[]{id});
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    });
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                } else {
                    fabFavorite.setBackgroundTintList(getResources().getColorStateList(R.color.md_red_500));
                    fabFavorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_grey600_24dp));
                    fabFavorite.getDrawable().setColorFilter(getResources().getColor(R.color.White), PorterDuff.Mode.SRC_IN);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            db.beginTransaction();
                            // The favorites table takes one value per row, the place id. INSERT OR
                            // IGNORE skips the row, instead of failing, when it would break one of
                            // the table's constraints.
                            db.execSQL("INSERT OR IGNORE INTO favorites "
                                    + "VALUES (?);", new Object[]{id});
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        }
                    });
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    favorite = true;
                }
            }
        });

        // Each of the five stars works the same way: tapping star N fills stars 1 to N on the page
        // as a preview and opens the dialog with N. The dialog's dismiss listener turns all five
        // back to outlines, so the preview lasts only while the dialog is open.
        rate1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                startRateDialog(1);

            }
        });
        rate2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                startRateDialog(2);

            }
        });
        rate3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                startRateDialog(3);

            }
        });
        rate4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                startRateDialog(4);

            }
        });
        rate5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rate5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                startRateDialog(5);

            }
        });

        // Handlers
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                scrollView.smoothScrollTo(0, 1100);
            }
        };
        // Created in onCreate, so it runs on the UI thread. It reads every review row for id from
        // the rebuilt table and writes the count, such as "3", to both labels. Only when the count
        // is above zero does it build a new adapter over the cursor, so with no rows the previous
        // adapter stays. The cursor goes to the adapter and is not closed here.
        handlerReviews = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                db.beginTransaction();
                Cursor c = db.rawQuery("SELECT * FROM reviews WHERE ID_PLACES=?;", new String[]{String.valueOf(id)});
                textViewAllReviewsNumber.setText("" + c.getCount());
                textViewReviewsNumber.setText("" + c.getCount());
                if (c.getCount() > 0) {
                    detailCardReviewsAdapter = new DetailCardReviewsAdapter(DetailCardActivity.this, c, density);
                    recyclerView.setAdapter(detailCardReviewsAdapter);
                }
                reviewsLoaded = true;
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        };
        // Load all reviews from web and Fill recyclerView
        loadReviews();


        // Shares the place's site link, built from id, as plain text through the system chooser.
        // On the link path id is the value taken from that link.
        shareLL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.placeguide.example/places/" + id);
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener below still receives
        // the tap.
        reviewDropdownLL.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        reviewDropdownLL.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Opens or closes the reviews panel depending on reviewOpen. Only this panel passes
        // handler to ViewUtils; the more-info panel passes null.
        reviewDropdownLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reviewOpen) {
                    // Collapse reviews.
                    ViewUtils.collapse(reviewLL, reviewDropdown, handler);
                    reviewOpen = false;
                } else {
                    // Expand reviews.
                    ViewUtils.expand(reviewLL, reviewDropdown, 600, handler);
                    reviewOpen = true;
                }
            }
        });

        // The open size is the cast dimension times count. The cast applies to getDimension's
        // result before the multiplication, so 48.6 px with description and website filled gives
        // 48 * 2 = 96.
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreInfoOpen) {
                    // Collapse moreinfo.
                    ViewUtils.collapse(linearLayoutMoreInfo, null, null);
                    moreInfoOpen = false;
                } else {
                    // Expand moreinfo.
                    ViewUtils.expand(linearLayoutMoreInfo, null,
                            ((int) getResources().getDimension(R.dimen.detail_card_expand_height) * count), null);
                    moreInfoOpen = true;
                }
            }
        });

        // Offers four travel modes in the order transit, bike, car, walk. The chosen index picks
        // the dirflg letter r, b, d or w in a Google Maps directions URL from the user's latitude
        // and longitude to the place. For example, index 2, car, gives dirflg=d.
        RobotoTextView direction = (RobotoTextView) findViewById(R.id.detail_card_directions_text);
        direction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choose transportation type
                final CharSequence[] transportModes = {getResources().getString(R.string.detailed_card_transport), getResources().getString(R.string.detailed_card_bike),
                        getResources().getString(R.string.detailed_card_car), getResources().getString(R.string.detailed_card_walk)};
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailCardActivity.this);
                builder.setTitle(getResources().getString(R.string.detailed_card_preference));
                builder.setItems(transportModes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri gmmIntentUri = null;

                        // setItems has exactly four entries, so which is always 0 to 3 and one of
                        // the four cases builds the Uri.
                        switch (which) {
                            case 0:
                                gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + ","
                                        + longitude + "&daddr=" + latitudeDestination + "," + longitudeDestination + "&dirflg=r");
                                break;
                            case 1:
                                gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + ","
                                        + longitude + "&daddr=" + latitudeDestination + "," + longitudeDestination + "&dirflg=b");
                                break;
                            case 2:
                                gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + ","
                                        + longitude + "&daddr=" + latitudeDestination + "," + longitudeDestination + "&dirflg=d");
                                break;
                            case 3:
                                gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + ","
                                        + longitude + "&daddr=" + latitudeDestination + "," + longitudeDestination + "&dirflg=w");
                                break;
                            default:
                                break;
                        }
                        // An ACTION_VIEW intent with an http Uri opens whichever installed app
                        // handles that link.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(mapIntent);
                    }
                });
                builder.show();
            }
        });

        // ACTION_CALL places the call directly instead of only opening the dialler. trim removes
        // surrounding spaces, so " 123 " becomes "tel:123".
        RobotoTextView call = (RobotoTextView) findViewById(R.id.detail_card_call_text);
        call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String number = "tel:" + telephoneCall.trim();
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(number));
                startActivity(callIntent);
            }
        });

    }

    /**
     * Opens a title-less dialog with a transparent window background for a rating of 1 to 5. It
     * shows the user's name and photo, fills the dialog's first rate stars and, on submit, sends
     * the review and reloads the list. A value outside 1 to 5 matches no case, so the dialog stars
     * keep their layout look.
     */
    public void startRateDialog(final int rate) {

        final Dialog dialog = new Dialog(DetailCardActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_rate_dialog);

        RobotoTextView userName = (RobotoTextView) dialog.findViewById(R.id.rate_user_name);
        userName.setText(profileName);
        CircularImageView userPhoto = (CircularImageView) dialog.findViewById(R.id.rate_image);
        // The photo URL carries profileId and density. Picasso shows the placeholder until the
        // image loads, and keeps it if loading fails.
        String url = "http://www.placeguide.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=" + density;
        Picasso.with(DetailCardActivity.this).load(url).placeholder(R.drawable.ic_person_md).into(userPhoto);

        final EditText editText = (EditText) dialog.findViewById(R.id.fragment_rate_review);
        RobotoTextView button = (RobotoTextView) dialog.findViewById(R.id.fragment_rate_submit);
        ImageView rateDialog1 = (ImageView) dialog.findViewById(R.id.rate_img1);
        ImageView rateDialog2 = (ImageView) dialog.findViewById(R.id.rate_img2);
        ImageView rateDialog3 = (ImageView) dialog.findViewById(R.id.rate_img3);
        ImageView rateDialog4 = (ImageView) dialog.findViewById(R.id.rate_img4);
        ImageView rateDialog5 = (ImageView) dialog.findViewById(R.id.rate_img5);

        // Fills the first rate stars and leaves the rest as outlines. For example, rate 3 gives
        // three filled stars and two outlines.
        switch (rate) {
            case 1:
                rateDialog1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                break;
            case 2:
                rateDialog1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                break;
            case 3:
                rateDialog1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rateDialog5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                break;
            case 4:
                rateDialog1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                break;
            case 5:
                rateDialog1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                rateDialog5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_grey600_38dp));
                break;
        }

        // Sends the tag, author, place id, typed text, rate and language through a new
        // Communicate, then closes the dialog. loadReviews runs straight after execute returns and
        // does not wait on communicateReview's result.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValuePair> jsonParams = new ArrayList<>();
                jsonParams.add(new BasicNameValuePair("tag", "gayde_set_reviews"));
                jsonParams.add(new BasicNameValuePair("AUTHOR", profileId));
                jsonParams.add(new BasicNameValuePair("PLACES", id));
                jsonParams.add(new BasicNameValuePair("REVIEW", editText.getText().toString()));
                jsonParams.add(new BasicNameValuePair("RATE", ("" + rate)));
                jsonParams.add(new BasicNameValuePair("LANGUAGE", profileLanguage));
                Communicate communicateReview = new Communicate(DetailCardActivity.this.getApplicationContext(), true);
                communicateReview.execute(jsonParams);
                dialog.dismiss();
                // Reload the reviews list and fill again.
                loadReviews();
            }
        });
        dialog.show();
        // Set after show, but it still fires on every later close, whether by submit, back or
        // outside touch. It turns the page's five stars back to outlines and so ends the preview
        // made by the star tap.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                rate1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rate2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rate3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rate4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
                rate5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_38dp));
            }
        });

    }

    /**
     * Needs every string field from the extras path. Float.parseFloat throws on null or
     * non-numeric text, so the coordinates and review must be numbers. It fills the header, the
     * contact rows, the map, the photo and both star rows from these fields.
     */
    public void fillUI() {
        collapsingToolbarLayout.setTitle(name);
        textViewTelephone.setText(telephone);
        textViewCity.setText(city);
        textAddress.setText(address);
        textViewWebsite.setText(website);
        // The distance from the user's stored position is treated as kilometres. A value above 1,
        // such as 2.345, shows as "2.3km". A value of 1 or less is multiplied by 1000, so 0.42
        // shows as "420.0m". String.format uses the default locale, so the decimal separator can
        // be a comma.
        float distance = TextUtils.calculateDistance(latitude, longitude, Float.parseFloat(latitudeQuery), Float.parseFloat(longitudeQuery));
        if (distance > 1) {
            textViewDistance.setText(String.format("%.1f", distance) + "km");
        } else {
            distance *= 1000;
            textViewDistance.setText(String.format("%.1f", distance) + "m");
        }
        descriptionView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);
        descriptionView.setText(description);
        Log.i("CHECK", description + "/" + telephone + "/" + address + "/" + website);

        // The more-info header stops taking clicks only when description, website and telephone
        // are all empty. Address plays no part in this test or in count.
        if ((description.equals("") || description.equals(null)) && (website.equals("") || website.equals(null)) && (telephone.equals("") || telephone.equals(null))) {
            moreInfo.setClickable(false);
        }
        if (!description.equals("") && !description.equals(null)) {
            count++;
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        if (!telephone.equals("") && !telephone.equals(null)) {
            count++;
        } else {
            linearLayoutTelephone.setVisibility(View.GONE);
        }
        // An empty address hides its row but, unlike the other three fields, does not change
        // count.
        if (address.equals("") || address.equals(null)) {
            linearLayoutAddress.setVisibility(View.GONE);
        }
        if (!website.equals("") && !website.equals(null)) {
            count++;
        } else {
            linearLayoutWebsite.setVisibility(View.GONE);
        }

        // Puts a marker titled with the name at the place. The camera moves there at zoom 16 at
        // once, then a 500 ms animation targets the same zoom.
        LatLng LOCATION = new LatLng(Float.parseFloat(latitudeQuery), Float.parseFloat(longitudeQuery));
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        map.addMarker(new MarkerOptions().position(LOCATION).title(name));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LOCATION, 16));
        map.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);

        detailedImage.measure(0, 0);
        // Loads the place photo by id. The placeholder stays until it loads, or for good if
        // loading fails.
        Picasso.with(this).load("http://www.placeguide.example/photo.php?id=" + id + "&category=places").placeholder(R.drawable.ic_places_md_small).into(detailedImage);
        // Each half-point band sets both star rows: floor(average) full stars, a half star when
        // the fraction is at least 0.5, outlines for the rest. For example, 3.7 falls in the 3.5
        // to 4 band: three full, a half fourth, an outline fifth. Below 0.5 all are outlines, and
        // 5 or more, or a NaN that fails every test, lands in the last branch with five full
        // stars.
        float average = Float.parseFloat(review);
        textViewReviewsScore.setText(String.format("%.1f", average));
        textViewAllReviewsScore.setText(String.format("%.1f", average));
        if ((average < 0.5)) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 0.5 && average < 1) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 1 && average < 1.5) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 1.5 && average < 2) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 2 && average < 2.5) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 2.5 && average < 3) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 3 && average < 3.5) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 3.5 && average < 4) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 4 && average < 4.5) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        } else if (average >= 4.5 && average < 5) {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_half_black_24dp));
        } else {
            rateSmall1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateSmall5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_white_16dp));
            rateBig1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
            rateBig5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
        }
    }

    /**
     * Starts a worker thread that asks for the place's reviews with the profile email and
     * password, waits for communicate's result and then rebuilds the local reviews table in one
     * transaction. After the commit it sends an empty message to handlerReviews, which refills the
     * list on the UI thread.
     */
    public void loadReviews() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> jsonParams = new ArrayList<>();
                    jsonParams.add(new BasicNameValuePair("tag", "gayde_get_reviews"));
                    jsonParams.add(new BasicNameValuePair("PLACES", id));
                    jsonParams.add(new BasicNameValuePair("EMAIL", profileEmail));
                    jsonParams.add(new BasicNameValuePair("PASSWORD", profilePassword));

                    Communicate communicate = new Communicate(DetailCardActivity.this.getApplicationContext(), true);
                    communicate.execute(jsonParams);

                    // FILL SQLITE
                    db.beginTransaction();
                    try {
                        // Requires an existing reviews table. The following CREATE restores it
                        // with the seven columns the INSERT below fills by position.
                        db.execSQL("DROP TABLE reviews;");
                        db.execSQL("CREATE TABLE IF NOT EXISTS reviews('ID' Integer,'ID_PLACES' Integer,'ID_USERS' Text,'TIMESTAMP' DATETIME,'REVIEW' Text,'RATE' Integer,'NAME' Text);");

                        // communicate.get() supplies the response object. If it has no "reviews"
                        // array, getJSONArray throws and the rollback described above follows.
                        JSONArray jsonArray = communicate.get().getJSONArray("reviews");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A row that fails to read or insert is reported and skipped, and the
                            // loop goes on. So one bad entry leaves the rest of the reviews in the
                            // table.
                            try {
                                String sql = "INSERT INTO reviews VALUES(?,?,?,?,?,?,?);";
                                // All seven values are read as strings in column order ID,
                                // ID_PLACES, ID_USERS, TIMESTAMP, REVIEW, RATE, NAME. SQLite's
                                // integer column affinity stores numeric text in the Integer
                                // columns as integers.
                                Object[] values = {
                                        jsonArray.getJSONObject(i).getString("ID"),
                                        jsonArray.getJSONObject(i).getString("ID_PLACES"),
                                        jsonArray.getJSONObject(i).getString("ID_USERS"),
                                        jsonArray.getJSONObject(i).getString("TIMESTAMP"),
                                        jsonArray.getJSONObject(i).getString("REVIEW"),
                                        jsonArray.getJSONObject(i).getString("RATE"),
                                        jsonArray.getJSONObject(i).getString("NAME")};
                                db.execSQL(sql, values);
                                Log.i("SQL", sql);

                            } catch (Exception e) {
                                e.printStackTrace();
                                AnalyticsUtils.reportException(context, e);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Only reached after the transaction ends. handlerReviews therefore always
                    // queries a finished table, whether it was committed or rolled back.
                    handlerReviews.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Makes toolbarBack the action bar and has its back image close this activity. Needs
     * toolbarBack to be found first, which is why onCreate calls this right after the lookup.
     */
    public void initToolbar() {
        setSupportActionBar(toolbarBack);
        ImageView toolbarBackButton = (ImageView) toolbarBack.findViewById(R.id.toolbar_back);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }
}
