/*
 * Shows event invitations from a Cursor as RecyclerView cards and lets the user answer each one.
 * Each bind moves the shared cursor to the card's row and tints the going, maybe and not-going
 * icons from the GOING column. It also wires listeners that send the answer through Communicate,
 * write it into the local event_invitations table and retint the icons at once. The row's fields
 * are copied into final locals and intents before any listener runs, because later binds move the
 * same cursor to other rows. A card can also open ManageEvents, TicketActivity or a share chooser.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.ManageEvents;
import dravarex.gayde.activities.TicketActivity;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.ViewHolder> {

    /**
     * Read and repositioned by every bind, and its count is the item count. The adapter never
     * closes it, so it has to stay open while the list is shown.
     */
    private Cursor dataset;

    /**
     * Used for resources, preferences and starting activities. On Lollipop and later the click
     * listeners cast it to Activity for scene transitions, so there it has to be an Activity or
     * the cast throws ClassCastException.
     */
    Context contextActivity;
    SQLiteDatabase db;

    public InvitationsAdapter(Context context, Cursor dataSet) {
        this.contextActivity = context;
        this.dataset = dataSet;
        // Opens the app-private database named "database" once, creating the file if absent; the
        // confirmation listeners write GOING into its event_invitations table.
        db = context.openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
    }

    /**
     * Holds only the card's root view, so every lookup in onBindViewHolder and in the listeners
     * goes through findViewById on it, repeated on each bind and click.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }

        public View getView() {
            return view;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the card itself; the parent is still
        // passed so the card's layout params are applied.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_invitation_card, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return dataset.getCount();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        // Every read below belongs to row i only until another bind moves this shared cursor.
        dataset.moveToPosition(i);

        // Indices are looked up by name on every bind. A name the query did not select gives -1,
        // and reading at -1 throws into the catch below, leaving the card partly bound.
        int indexID = dataset.getColumnIndex("ID");
        int indexIDPlaces = dataset.getColumnIndex("ID_PLACES");
        int indexAuthor = dataset.getColumnIndex("ID_AUTHOR");
        int indexTitle = dataset.getColumnIndex("TITLE");
        int indexShortDescription = dataset.getColumnIndex("SHORT_DESCRIPTION");
        int indexDescription = dataset.getColumnIndex("DESCRIPTION");
        int indexDateStart = dataset.getColumnIndex("DATE_START");
        int indexDateEnd = dataset.getColumnIndex("DATE_END");
        int indexAddress = dataset.getColumnIndex("ADDRESS");
        int indexCity = dataset.getColumnIndex("CITY");
        int indexTicketsRemaining = dataset.getColumnIndex("TICKETS_REMAINING");
        int indexTicketsTotal = dataset.getColumnIndex("TICKETS_TOTAL");
        int indexPrice = dataset.getColumnIndex("PRICE");
        int indexLatitude = dataset.getColumnIndex("LATITUDE");
        int indexLongitude = dataset.getColumnIndex("LONGITUDE");
        int indexAdvertisement = dataset.getColumnIndex("ADVERTISEMENT");
        int indexGoing = dataset.getColumnIndex("GOING");

        int pos = dataset.getPosition();

        try {
            // skip when the cursor is not on a valid row
            if (pos >= 0) {

                Log.i("AM I GOIN 2G", dataset.getString(indexGoing));

                final ImageView going = (ImageView) viewHolder.getView().findViewById(R.id.invitation_card_going);
                final ImageView maybe = (ImageView) viewHolder.getView().findViewById(R.id.invitation_card_maybe);
                final ImageView not_going = (ImageView) viewHolder.getView().findViewById(R.id.invitation_card_not_going);
                // Each card tints its own copies of the icons, not the state they share
                going.getDrawable().mutate();
                maybe.getDrawable().mutate();
                not_going.getDrawable().mutate();

                // GOING 0 turns not-going carrot, 1 turns going the accent color and shows the buy
                // icon, 2 turns maybe yellow, and the other two icons go grey. Any other number
                // matches no case and keeps the tints and buy visibility this recycled holder last
                // had. A non-numeric or null value throws NumberFormatException, which skips the
                // rest of the bind.
                switch (Integer.parseInt(dataset.getString(indexGoing))) {
                    case 0:
                        going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        maybe.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        not_going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.carrot), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.GONE);
                        break;
                    case 1:
                        going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_accent), PorterDuff.Mode.SRC_IN);
                        maybe.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        not_going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        maybe.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.md_yellow_700), PorterDuff.Mode.SRC_IN);
                        not_going.getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.GONE);
                        break;
                }

                Context contextApplication = contextActivity.getApplicationContext();
                Context context = this.contextActivity;

                // Reads profileId from the private "myPrefs" preferences; when the key is absent,
                // the empty default is what gets sent as ID.
                SharedPreferences settings = contextApplication.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                final String CurrentVerifiedID = settings.getString("profileId", "");

                final List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("tag", "gayde_set_confirmation"));
                params.add(new BasicNameValuePair("ID", CurrentVerifiedID));
                params.add(new BasicNameValuePair("EVENT", dataset.getString(indexID)));
                // Copied out of the cursor now because the listeners run later, when the cursor
                // may sit on another row; the same holds for each final String read below.
                final String detailedEventId = dataset.getString(indexID);

                going.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The params list is built once per bind with tag, ID and EVENT. Each click
                        // sends its own copy with one CONFIRMATION pair, so a later tap neither adds
                        // a second pair nor changes a list a running request still reads.
                        List<NameValuePair> request = new ArrayList<>(params);
                        request.add(new BasicNameValuePair("CONFIRMATION", "1"));
                        Communicate communicateRequestConfirmation = new Communicate(contextActivity.getApplicationContext(), true);
                        communicateRequestConfirmation.execute(request);
                        // Updates every invitation row with this event id. The adapter's cursor is
                        // not re-queried, so it still holds the old GOING, and the tints below are
                        // set straight from the choice.
                        db.execSQL("UPDATE event_invitations SET GOING=? WHERE ID_EVENTS=?;", new Object[]{1, detailedEventId});
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.apptheme_accent), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_maybe)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_not_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.VISIBLE);
                    }
                });
                not_going.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<NameValuePair> request = new ArrayList<>(params);
                        // Same flow as the going listener with confirmation 0: not-going turns
                        // carrot, the others grey, and the buy icon hides.
                        request.add(new BasicNameValuePair("CONFIRMATION", "0"));
                        Communicate communicateRequestConfirmation = new Communicate(contextActivity.getApplicationContext(), true);
                        communicateRequestConfirmation.execute(request);
                        db.execSQL("UPDATE event_invitations SET GOING=? WHERE ID_EVENTS=?;", new Object[]{0, detailedEventId});
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_maybe)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_not_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.carrot), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.GONE);
                    }
                });
                maybe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<NameValuePair> request = new ArrayList<>(params);
                        // Confirmation 2 matches case 2 of the bind switch: maybe turns yellow and
                        // the buy icon hides.
                        request.add(new BasicNameValuePair("CONFIRMATION", "2"));
                        Communicate communicateRequestConfirmation = new Communicate(contextActivity.getApplicationContext(), true);
                        communicateRequestConfirmation.execute(request);
                        db.execSQL("UPDATE event_invitations SET GOING=? WHERE ID_EVENTS=?;", new Object[]{2, detailedEventId});
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_maybe)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.md_yellow_700), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_not_going)).getDrawable().setColorFilter(contextActivity.getResources().getColor(R.color.grey_600), PorterDuff.Mode.SRC_IN);
                        ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setVisibility(View.GONE);
                    }
                });

                final String detailedEventTitle = dataset.getString(indexTitle);
                final String detailedEventAuthor = dataset.getString(indexAuthor);
                final String detailedEventDateStart = dataset.getString(indexDateStart);
                final String detailedEventDateEnd = dataset.getString(indexDateEnd);
                final String detailedEventDescription = dataset.getString(indexDescription);
                final String detailedEventAddress = dataset.getString(indexAddress);
                final String detailedEventCity = dataset.getString(indexCity);
                final String detailedEventPrice = dataset.getString(indexPrice);
                final String detailedEventLatitude = dataset.getString(indexLatitude);
                final String detailedEventLongitude = dataset.getString(indexLongitude);
                final String detailedEventGoing = dataset.getString(indexGoing);


                // Extras carry the raw cursor strings, so this title is still URL-encoded while
                // the card shows it decoded. ManageEvents also gets GOING as it was at bind time,
                // not any later tap on the icons.
                final Intent intent = new Intent(contextActivity, ManageEvents.class);
                intent.putExtra("detailedEventId", detailedEventId);
                intent.putExtra("detailedEventAuthor", detailedEventAuthor);
                intent.putExtra("detailedEventTitle", detailedEventTitle);
                intent.putExtra("detailedEventDateStart", detailedEventDateStart);
                intent.putExtra("detailedEventDateEnd", detailedEventDateEnd);
                intent.putExtra("detailedEventDescription", detailedEventDescription);
                intent.putExtra("detailedEventAddress", detailedEventAddress);
                intent.putExtra("detailedEventCity", detailedEventCity);
                intent.putExtra("detailedEventPrice", detailedEventPrice);
                intent.putExtra("detailedEventLatitude", detailedEventLatitude);
                intent.putExtra("detailedEventLongitude", detailedEventLongitude);
                intent.putExtra("detailedEventGoing", detailedEventGoing);


                viewHolder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On Lollipop and later the card image is shared with the opened screen
                        // under the transition name all_events_image; older versions start it
                        // without the animation.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity,
                                    ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_image)),
                                    "all_events_image");
                            contextActivity.startActivity(intent, options.toBundle());
                        } else {
                            contextActivity.startActivity(intent);
                        }
                    }
                });

                TextView nome = (TextView) viewHolder.getView().findViewById(R.id.invitation_card_place);
                // Both "Summer+Fair" and "Summer%20Fair" show as "Summer Fair". A malformed escape
                // throws IllegalArgumentException, caught below, which skips every later step of
                // this bind.
                nome.setText(URLDecoder.decode(dataset.getString(indexTitle), "UTF-8"));

                TextView price = (TextView) viewHolder.getView().findViewById(R.id.invitation_card_price);
                // The stored price is shown as is behind "$ ", with no number formatting: "12.50"
                // becomes "$ 12.50".
                price.setText("$ " + dataset.getString(indexPrice));


                // Only the event id goes to TicketActivity. The buy icon that opens it is visible
                // only after answer 1, whether that comes from the switch or from the going
                // listener.
                final Intent intentPurchase = new Intent(contextActivity, TicketActivity.class);
                intentPurchase.putExtra("detailedEventId", detailedEventId);


                ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_buy)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the same shared image and transition name as the card click.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) contextActivity,
                                    ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_image)),
                                    "all_events_image");
                            contextActivity.startActivity(intentPurchase, options.toBundle());
                        } else {
                            contextActivity.startActivity(intentPurchase);
                        }

                    }
                });


                TextView date = (TextView) viewHolder.getView().findViewById(R.id.invitation_card_date);
                date.setText(TextUtils.dateMaterialDesignForFutureDate(contextActivity, dataset.getString(indexDateStart)));

                // Loads the event photo by event id, with the density parameter fixed at 2.
                // Picasso shows the ticket icon until it loads, so a recycled holder gets the
                // placeholder first rather than the previous event's photo.
                Picasso.with(contextActivity)
                        .load("http://www.events-app.example/api_v3/photos/photo.php?id=" + dataset.getString(indexID) + "&category=events&density=2")
                        .placeholder(R.drawable.ic_ticket_md).priority(Picasso.Priority.HIGH)
                        .into((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_image));

                ImageView friendShareImage = ((ImageView) viewHolder.getView().findViewById(R.id.invitation_card_share));
                // Copied now for the same reason as the other finals; the shared text is a web
                // link ending in this event id, offered through a chooser titled "Share with".
                final String shareID = dataset.getString(indexID);
                friendShareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT , "http://www.events-app.example/events/"+shareID);
                        contextActivity.startActivity(Intent.createChooser(sendIntent, "Share with"));
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while binding is only printed. Views set before the failure keep their
            // new state; the rest keep whatever the recycled holder showed before.
            e.printStackTrace();
        }

    }

}
