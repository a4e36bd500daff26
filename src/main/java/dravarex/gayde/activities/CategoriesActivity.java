/*
 * Shows six category cards in a grid of three rows and two columns inside the shared activity
 * frame, and opens NearbyPlaces for the tapped category. onCreate does all the work in order: it
 * measures the display, inflates the screen layout into the content frame, and sets up the toolbar
 * and drawer. It then builds each card from the same card layout, loads its picture and label,
 * sizes and places it in the grid, and attaches a click listener. Each listener passes the
 * category key as an intent extra. On Lollipop and later, it also animates the card's image as a
 * shared element.
 */
package dravarex.gayde.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dravarex.gayde.R;

/**
 * Permet la sélection d'une catégorie.
 */
public class CategoriesActivity extends GaydeActivity {

    /* Grille */
    GridLayout gridLayout;

    /* Cartes */
    View cardBars;
    /**
     * Each card is a separate inflation of the same card layout. These fields keep the six card
     * roots after onCreate returns.
     */
    View cardRestaurants;
    View cardGyms;
    View cardHotels;
    View cardSaunas;
    View cardShops;

    /* ImageView */
    ImageView imageBars;
    /**
     * When a card is tapped, its listener reads the matching image field and hands it to the
     * transition as the shared element.
     */
    ImageView imageRestaurants;
    ImageView imageGyms;
    ImageView imageHotels;
    ImageView imageSaunas;
    ImageView imageShops;

    /* Permet la sélection d'une catégorie. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialisation des dimensions.
        Display display = getWindowManager().getDefaultDisplay();
        // Full display size in pixels. Every card gets half the width and a third of the height,
        // to match the two columns and three rows.
        int width = display.getWidth();
        int height = display.getHeight();
        // Only the integer part of this value reaches the bitmap requests below, because each cast
        // applies to ratio alone and not to the whole product.
        float ratio = 2.2196531f;

        // Initialisation pour la fragment.
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root, so the layout params in the XML are dropped and the frame's
        // default params, which fill it, apply. The cards below are inflated the same way; the
        // grid params given to addView set their real size.
        View view = inflater.inflate(dravarex.gayde.R.layout.activity_categories, null);
        // The grid and card lookups below run only after this layout is attached, so views it
        // contains can be found from the activity.
        frame.addView(view);

        // Initialisation de la tool bar.
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        initToolbar(appBar, getResources().getString(R.string.title_activity_categories));

        // Menu Drawer.
        setCheckedDrawer(4);
        floatingActionButton.setTag(0);

        // Initialisation du layout.
        gridLayout = (GridLayout) findViewById(R.id.activity_categories_grid);

        // Initialisation de la première carte.
        cardBars = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        // findViewById is called on the card, not on the activity, so each lookup stays inside
        // this card even though all six cards share the same ids.
        imageBars = (ImageView) cardBars.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoBars = (TextView) cardBars.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        // (int) ratio truncates to 2 before the multiplication, so the requested size is width / 2
        // by width. For a 1080-pixel-wide display, that is 540 by 1080.
        Bitmap bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.bars, (width / 2), (int) ratio * width / 2);
        // Passing the Resources lets the drawable take their display density instead of the
        // default one.
        Drawable databitmap = new BitmapDrawable(getResources(), bitmap);
        imageBars.setImageDrawable(databitmap);
        textInfoBars.setText(getResources().getString(R.string.categories_bar));

        // Initialisation au sein de la grille.
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
        // GridLayout.LayoutParams takes the row spec first, then the column spec, so this card
        // sits at row 0, column 0. On a 1080 by 1920 display, it is 540 by 640 pixels.
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardBars.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Transaction.
                runOnUiThread(new Runnable() {
                    // onClick already runs on the UI thread, so runOnUiThread executes this
                    // Runnable at once instead of posting it.
                    public void run() {

                        // The application context is enough to resolve the target class, while the
                        // transition options still use this activity.
                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        // The opened screen reads the category from this key and its lowercase
                        // value. Each card sends a different value under the same key.
                        nextScreen.putExtra("Categories", "bars");

                        // Détection de la transition si Lollypop ou plus.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            // The image is shared under the transition name categories, so the
                            // next screen needs a view with that same name for the animation to
                            // link them.
                            ActivityOptions option = ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                    imageBars, "categories");
                            // Appel.
                            startActivity(nextScreen, option.toBundle());
                        }
                        // Sinon, pas d'animation.
                        else {
                            startActivity(nextScreen);
                        }
                    }
                });
            }
        });

        // The grid position comes from the specs in param, not from the order of the addView
        // calls.
        gridLayout.addView(cardBars, param);

        // Initialisation de la deuxième carte.
        cardRestaurants = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        // These are the same steps as the first card. Only the drawable, the label, the grid cell,
        // the shared image and the extra value change.
        imageRestaurants = (ImageView) cardRestaurants.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoRestaurants = (TextView) cardRestaurants.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.restaurants, (width / 2), (int) ratio * width / 2);
        databitmap = new BitmapDrawable(getResources(), bitmap);
        imageRestaurants.setImageDrawable(databitmap);
        textInfoRestaurants.setText(getResources().getString(R.string.categories_restaurant));

        // Initialisation dans la grille.
        param = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1));
        // Row 0, column 1: the right half of the top row.
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardRestaurants.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Transaction
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        // Below Lollipop, option is null. startActivity with a null options bundle
                        // behaves like the one-argument call used for the bars card.
                        ActivityOptions option = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                imageRestaurants, "categories") : null;
                        nextScreen.putExtra("Categories", "restaurants");
                        startActivity(nextScreen, option != null ? option.toBundle() : null);
                    }
                });
            }
        });

        gridLayout.addView(cardRestaurants, param); // Ajout.

        // Initialisation de la troisième carte.
        cardGyms = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        // Gyms takes row 1, column 0, which starts the middle row under bars.
        imageGyms = (ImageView) cardGyms.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoGyms = (TextView) cardGyms.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.gyms, (width / 2), (int) ratio * width / 2);
        databitmap = new BitmapDrawable(getResources(), bitmap);
        imageGyms.setImageDrawable(databitmap);
        textInfoGyms.setText(getResources().getString(R.string.categories_gym));

        // Initialisation dans la grille.
        param = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0));
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardGyms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Transaction
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        // The shared element is this card's own image, so the animation starts
                        // from the gyms picture.
                        ActivityOptions option = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                imageGyms, "categories") : null;
                        nextScreen.putExtra("Categories", "gyms");
                        startActivity(nextScreen, option != null ? option.toBundle() : null);
                    }
                });
            }
        });

        gridLayout.addView(cardGyms, param); // Ajout.

        // Initialisation de la quatrième carte.
        cardHotels = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        imageHotels = (ImageView) cardHotels.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoHotels = (TextView) cardHotels.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.hotels, (width / 2), (int) ratio * width / 2);
        databitmap = new BitmapDrawable(getResources(), bitmap);
        imageHotels.setImageDrawable(databitmap);
        textInfoHotels.setText(getResources().getString(R.string.categories_hotel));

        // Initialisation dans la grille.
        param = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1));
        // Row 1, column 1, beside gyms.
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardHotels.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Transaction
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        ActivityOptions option = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                imageHotels, "categories") : null;

                        // Hotels is sent as the category value, the same key the other cards use.
                        nextScreen.putExtra("Categories", "hotels");

                        startActivity(nextScreen, option != null ? option.toBundle() : null);
                    }
                });
            }
        });

        gridLayout.addView(cardHotels, param); // Ajout.

        // Initialisation de la cinquième carte.
        cardSaunas = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        imageSaunas = (ImageView) cardSaunas.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoSaunas = (TextView) cardSaunas.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.saunas, (width / 2), (int) ratio * width / 2);
        databitmap = new BitmapDrawable(getResources(), bitmap);
        imageSaunas.setImageDrawable(databitmap);
        textInfoSaunas.setText(getResources().getString(R.string.categories_sauna));

        // Initialisation dans la grille.
        param = new GridLayout.LayoutParams(GridLayout.spec(2), GridLayout.spec(0));
        // Row 2, column 0. With height / 3 per row, integer division can leave a gap: 2560 / 3
        // gives 853, and 3 × 853 is 2559.
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardSaunas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Transaction
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        ActivityOptions option = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                imageSaunas, "categories") : null;
                        // Saunas is sent as the category value.
                        nextScreen.putExtra("Categories", "saunas");
                        startActivity(nextScreen, option != null ? option.toBundle() : null);
                    }
                });
            }
        });

        gridLayout.addView(cardSaunas, param); // Ajout.

        // Initialisation de la sixième carte.
        cardShops = inflater.inflate(dravarex.gayde.R.layout.fragment_categories, null);
        imageShops = (ImageView) cardShops.findViewById(dravarex.gayde.R.id.fragment_categories_image);
        TextView textInfoShops = (TextView) cardShops.findViewById(dravarex.gayde.R.id.fragment_categories_textview);
        bitmap = decodeSampledBitmapFromResource(getResources(),
                dravarex.gayde.R.drawable.shops, (width / 2), (int) ratio * width / 2);
        databitmap = new BitmapDrawable(getResources(), bitmap);
        imageShops.setImageDrawable(databitmap);
        textInfoShops.setText(getResources().getString(R.string.categories_shop));

        // Initialisation dans la grille.
        param = new GridLayout.LayoutParams(GridLayout.spec(2), GridLayout.spec(1));
        // Row 2, column 1, the last cell of the three-row, two-column layout.
        param.width = width / 2;
        param.height = height / 3;

        // Listener.
        cardShops.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Transaction
                runOnUiThread(new Runnable() {
                    public void run() {

                        Intent nextScreen = new Intent(getApplicationContext(), NearbyPlaces.class);
                        ActivityOptions option = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityOptions.makeSceneTransitionAnimation(CategoriesActivity.this,
                                imageShops, "categories") : null;
                        // Shops is sent as the category value.
                        nextScreen.putExtra("Categories", "shops");
                        startActivity(nextScreen, option != null ? option.toBundle() : null);
                    }
                });
            }
        });

        // After this call all six cells are filled. Nothing else in this class adds views to the
        // grid.
        gridLayout.addView(cardShops, param); // Ajout.
    }

    /* Passage en arrière-plan. */
    @Override
    protected void onStop() {
        // Only delegates to the base activity; the cards and bitmaps are not released here.
        super.onStop();
    }
}
