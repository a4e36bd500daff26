package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import dravarex.gayde.utils.TextUtils;

import java.net.URLDecoder;

// Card-like items of the All Events list, showing the name, location and date of each event.
public class EventsActivityAdapter extends RecyclerView.Adapter<EventsActivityAdapter.ViewHolder> {
    /**
     * Shared cursor over the event rows. onBindViewHolder moves it to each bound row, so any value
     * needed later must be read before another bind moves it.
     */
    private Cursor dataset;
    // Context from the activity that is being called
    Context contextActivity;
    // Screen density, used to download the right format of the image
    int density;
    // Database that will be opened to check user relationship with this event
    SQLiteDatabase database;

    // Constructor class
    public EventsActivityAdapter(Context context, Cursor dataset, int density, SQLiteDatabase database){
        // The context is later cast to Activity for the scene transition, so it must be an
        // Activity instance.
        contextActivity = context;
        this.dataset = dataset;
        this.density = density;
        this.database = database;
    }


    @Override
    public EventsActivityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        // The card that is being duplicated is the fragment_allevents layout
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_allevents, parent, false);

        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        return new EventsActivityAdapter.ViewHolder(v);
    }

    @Override
    // The function onBindView handles the data from the database and sets the views respectively
    public void onBindViewHolder(final EventsActivityAdapter.ViewHolder holder, final int position) {
        // dataset is the Cursor object that will have the data from events database to be used here
        // Move to the correct position so it can be displays the correct items according to the scroll
        dataset.moveToPosition(position);
        // Debug
        Log.i("POSITION", position+"");
        // Get the id from the database
        int idID = dataset.getColumnIndex("ID");
        // Get the id of the place linked to the event
        int idPlace = dataset.getColumnIndex("ID_PLACES");

        // Get the id from the event author
        int idAuthor = dataset.getColumnIndex("ID_AUTHOR");

        // Get the title of the event from the database
        int idTitle = dataset.getColumnIndex("TITLE");

        // Get the short description of the event from the database
        int idShortDescription = dataset.getColumnIndex("SHORT_DESCRIPTION");

        // Get the description of the event from the database
        int idDescription = dataset.getColumnIndex("DESCRIPTION");

        // Get the start date from the database
        int idDateStart = dataset.getColumnIndex("DATE_START");

        // Get the end date from the database
        int idDateEnd = dataset.getColumnIndex("DATE_END");

        // Get the address from the database
        int idAddress = dataset.getColumnIndex("ADDRESS");

        // Get the city from the database
        int idCity = dataset.getColumnIndex("CITY");

        // Get the remaining number of tickets
        int idTicketsRemaining = dataset.getColumnIndex("TICKETS_REMAINING");

        // Get the total number of tickets
        int idTicketsTotal = dataset.getColumnIndex("TICKETS_TOTAL");

        // Get the price of the event
        int idPrice = dataset.getColumnIndex("PRICE");

        // Get the latitude from the database
        int idLatitude = dataset.getColumnIndex("LATITUDE");

        // Get the longitude from the database
        int idLongitude = dataset.getColumnIndex("LONGITUDE");

        // Get the advertisements stored in the database
        int idAdvertisement = dataset.getColumnIndex("ADVERTISEMENT");



        // If moveToPosition fails below the range, the position stays at -1 and the row is skipped
        // without binding. Past the end it equals the count, so the guard does not stop it.
        if(dataset.getPosition() >= 0) {
            // Any exception in this block leaves the card partly bound with whatever the recycled
            // holder showed before.
            try {
                // Get the attendance status of the event
                // Variable is initialized with 0 in case of non attendance we can safely skip the error
                String areyougoing = "0";
                // The inner try keeps a failed invitation lookup from stopping the rest of the
                // card. In that case areyougoing stays "0" and is passed on as not going.
                try{
                    // Filtered only by event id. Only the first matching row is read below.
                    String sql = "SELECT * FROM event_invitations WHERE ID_EVENTS=?";
                    // The cursor is opened here on every bind and closed once read.
                    Cursor cursor = database.rawQuery(sql, new String[]{dataset.getString(idID)});
                    // If statement: if current event is being attended by the user
                    // show a check mark symbol if the user is going
                    // If else the alternative is a non attending mark
                    if(cursor.moveToFirst()){
                        // Get the characteristics of the relationship between user and event
                        int idGoing = cursor.getColumnIndex("GOING");
                        // Kept as the raw string so the detail screen gets the same value stored
                        // in the table.
                        areyougoing = cursor.getString(idGoing);
                        // Get each slot in the button row of the page to decide which will disappear
                        ImageView going = (ImageView) holder.getView().findViewById(R.id.all_events_confirmation_going);
                        ImageView maybe = (ImageView) holder.getView().findViewById(R.id.all_events_confirmation_maybe);
                        ImageView notgoing = (ImageView) holder.getView().findViewById(R.id.all_events_confirmation_not_going);
                        // Case 0: not going
                        // Case 1: going
                        // Case 2: maybe
                        switch (Integer.parseInt(cursor.getString(idGoing))){
                            // Each case sets all three marks, so exactly one is visible. A value
                            // outside 0 to 2 changes none of them and keeps the previous bind's
                            // state.
                            case 0:
                                going.setVisibility(View.GONE);
                                maybe.setVisibility(View.GONE);
                                notgoing.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                going.setVisibility(View.VISIBLE);
                                maybe.setVisibility(View.GONE);
                                notgoing.setVisibility(View.GONE);
                                break;
                            case 2:
                                going.setVisibility(View.GONE);
                                maybe.setVisibility(View.VISIBLE);
                                notgoing.setVisibility(View.GONE);
                                break;
                        }
                        Log.i("AM I GOING",cursor.getString(idGoing));
                    } else {
                        // No invitation row: no mark, whatever a recycled card showed before
                        holder.getView().findViewById(R.id.all_events_confirmation_going).setVisibility(View.GONE);
                        holder.getView().findViewById(R.id.all_events_confirmation_maybe).setVisibility(View.GONE);
                        holder.getView().findViewById(R.id.all_events_confirmation_not_going).setVisibility(View.GONE);
                    }
                    cursor.close();
                }
                catch (Exception e){
                    // The error is only logged. The card continues with "0" or the value already
                    // read.
                    e.printStackTrace();
                }

                // Copied into finals now because the click runs later, when the shared cursor
                // points at some other row.
                final String id = dataset.getString(idID);
                final String title = dataset.getString(idTitle);
                final String authorID = dataset.getString(idAuthor);
                final String dateStart = dataset.getString(idDateStart);
                final String dateEnd = dataset.getString(idDateEnd);
                final String description = dataset.getString(idDescription);
                final String address = dataset.getString(idAddress);
                final String city = dataset.getString(idCity);
                final String price = dataset.getString(idPrice);
                final String latitude = dataset.getString(idLatitude);
                final String longitude = dataset.getString(idLongitude);
                // A final copy is needed because areyougoing is reassigned and cannot be captured
                // by the listener.
                final String isGoing = areyougoing;

                // Intent launches the event detail from the respective clicked one
                final Intent intentDetail = new Intent(contextActivity, ManageEvents.class);
                // All extras are sent as strings. ManageEvents gets them under these exact keys,
                // so renaming a key changes what it receives.
                intentDetail.putExtra("detailedEventId", id);
                intentDetail.putExtra("detailedEventAuthor", authorID);
                intentDetail.putExtra("detailedEventTitle", title);
                intentDetail.putExtra("detailedEventDateStart", dateStart);
                intentDetail.putExtra("detailedEventDateEnd", dateEnd);
                intentDetail.putExtra("detailedEventDescription", description);
                intentDetail.putExtra("detailedEventAddress", address);
                intentDetail.putExtra("detailedEventCity", city);
                intentDetail.putExtra("detailedEventPrice", price);
                intentDetail.putExtra("detailedEventLatitude", latitude);
                intentDetail.putExtra("detailedEventLongitude", longitude);
                intentDetail.putExtra("detailedEventGoing", isGoing);


                // Set on every bind, replacing the listener from the holder's previous row.
                holder.getView().setOnClickListener(new View.OnClickListener() {
                    /**
                     * On click of each event card starts the activity that details the corresponding event
                     *
                     * @param view is the card that is clicked
                     */
                    @Override
                    public void onClick(View view) {
                        // Create animation for the transition between views
                        // In the next lines if the SDK version is 21 or greater an image
                        // declared below will be used to create the transition between views.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Check if we're running on Android 5.0 or higher (API 21)
                            // Apply activity transition between the events list and the event detail
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                                    // Required
                                    (Activity)contextActivity,
                                    // View to transform into the new Activity,
                                    // with the specified shared element name
                                    (ImageView) holder.getView().findViewById(R.id.all_events_attachment),
                                    "all_events_image"
                            );

                            // Start the Intent
                            contextActivity.startActivity(intentDetail, options.toBundle());
                        } else {
                            // Just start the new activity with no animation
                            contextActivity.startActivity(intentDetail);
                        }
                    }
                });

                // TextView with title of the event (decoded with UTF-8 for non-ASCII characters)
                ((TextView) holder.getView().findViewById(R.id.all_events_title))
                        .setText(URLDecoder.decode(dataset.getString(idTitle), "UTF-8"));
                // TextView with address of the event
                ((TextView) holder.getView().findViewById(R.id.all_events_place))
                        .setText(dataset.getString(idAddress));
                // If price is 0 print FREE
                // Otherwise print $ followed by the price.
                if(dataset.getDouble(idPrice) == 0){
                    ((TextView) holder.getView().findViewById(R.id.all_events_price)).setText(contextActivity.getResources().getString(R.string.events_free));
                }
                else ((TextView) holder.getView().findViewById(R.id.all_events_price)).setText("$ "+dataset.getString(idPrice));
                // TextView with date of the event
                ((TextView) holder.getView().findViewById(R.id.all_events_date))
                        .setText(TextUtils.dateMaterialDesignForFutureDate(contextActivity,dataset.getString(idDateStart)));

                // Load from the server the personalized image for each event
                // The image is requested according to density because it is
                // particularly large
                Picasso
                        .with(contextActivity)
                        .load("http://www.cityguide.example/api_v3/photos/photo.php?id="+dataset.getString(idID)
                                +"&category=events&density="+density)
                        .placeholder(R.drawable.ic_events_md_small)
                        .priority(Picasso.Priority.HIGH)
                        .into((ImageView) holder.getView().findViewById(R.id.all_events_attachment
                        ));

            }catch (Exception e){
                // Logged only. For example, a title with a malformed % escape makes URLDecoder
                // throw, and the text, price, date and image steps after it are skipped.
                e.printStackTrace();
            }
        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count fixes the positions RecyclerView binds, from 0 to count minus 1. An empty
        // cursor shows no cards.
        return dataset.getCount();
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // View of the whole item
        private final View view;

        public ViewHolder(View v){
            super(v);
            // Kept so binds can look up child views by id on the item root.
            view = v;
        }

        public View getView(){
            return view;
        }
    }


}
