package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.DetailProfileActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {
    /**
     * Shared cursor, moved to the bound row on every onBindViewHolder.
     */
    private Cursor dataset;
    // Context from the activity that is being called
    Context contextActivity;
    // Handler used to pass information between between main thread and fragments
    private Handler handler;

    public FriendsAdapter(Context context, Cursor dataset, Handler handler){
        // The context must be an Activity because it is cast for the scene transition on click.
        contextActivity = context;
        this.dataset = dataset;
        this.handler = handler;
    }


    @Override
    public FriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_friend, parent, false);
        return new FriendsAdapter.ViewHolder(v);
    }

    @Override
    // The function onBindView handles the data from the database and sets the views respectively
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // dataset is the Cursor object that will have the data from friends database to be used here
        // Move to the correct position so it can be displays the correct items according to the scroll
        dataset.moveToPosition(position);
        // Get the id of the friend
        int idID = dataset.getColumnIndex("ID_FRIEND1");
        // Get the name of the friend
        int idName = dataset.getColumnIndex("NAME");


        // If the move fails below the range, the position stays -1 and the row is left unbound.
        if(dataset.getPosition() >= 0) {
            // The id passed to the profile detail is taken from column 0 of the table
            final String id = dataset.getString(0);
            // Clicking the item will send to detail profile
            holder.getView().findViewById(R.id.fragment_friend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(contextActivity ,DetailProfileActivity.class);
                    // Captured as a final copy because the cursor points elsewhere when the click
                    // runs.
                    intent.putExtra("detailId",id);

                    // If the SDK is Android 5.0 then a transition is invoked to open the activity
                    // Otherwise just launch the new activity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Check if we're running on Android 5.0 or higher (API 21)
                        // Apply activity transition
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                                // Required
                                (Activity)contextActivity,
                                // View to transform into the new Activity,
                                // with a specified shared element name
                                (ImageView) holder.getView().findViewById(R.id.fragment_friend_image),
                                "profile"
                        );

                        // Start the Intent
                        contextActivity.startActivity(intent, options.toBundle());
                    } else {
                        // Just start the new activity with no animation
                        contextActivity.startActivity(intent);
                    }
                }
            });

            // A malformed % escape or a null name is shown as stored (a null name as empty), so
            // the row still binds and its image loads.
            try {

                ((TextView) holder.getView().findViewById(R.id.fragment_friend_name))
                        .setText(URLDecoder.decode(dataset.getString(idName), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                ((TextView) holder.getView().findViewById(R.id.fragment_friend_name)).setText(dataset.getString(idName));
            }


            // The same view is the shared element named "profile" in the transition above.
            ImageView imageViewFriends = (ImageView) holder.getView().findViewById(R.id.fragment_friend_image);

            // Picasso handles the image loading to the cardview
            // Picasso is responsible for cache the image in memory and disk and
            // displays a placeholder while the image is being loaded to the imageView
            Picasso
                    .with(contextActivity)
                    .load("http://www.cityguide.example/api_v3/photos/photo.php?id=" +
                            dataset.getString(idID) + "&category=users&density=0")
                    .placeholder(R.drawable.ic_person_md)
                    .priority(Picasso.Priority.HIGH)
                    .into(imageViewFriends);
        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The number of rows equals the number of items. An empty cursor shows none.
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
            view = v;
        }

        public View getView(){
            return view;
        }
    }


}
