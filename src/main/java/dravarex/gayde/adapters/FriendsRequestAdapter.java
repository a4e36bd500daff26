package dravarex.gayde.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FriendsRequestAdapter extends RecyclerView.Adapter<FriendsRequestAdapter.ViewHolder> {
    /**
     * Shared cursor, moved to the bound row on every onBindViewHolder.
     */
    private Cursor dataset;
    private int density;
    String profileEmail, profilePassword;
    // Context from the activity that is being called
    Context contextActivity;
    // Handler used to pass information between between main thread and fragments
    private Handler handler;

    public FriendsRequestAdapter(Context context, Cursor dataset, Handler handler, int density, String profileEmail, String profilePassword){
        contextActivity = context;
        this.dataset = dataset;
        this.handler = handler;
        this.density = density;
        this.profileEmail = profileEmail;
        this.profilePassword = profilePassword;
    }


    @Override
    public FriendsRequestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_newfriend, parent, false);
        return new FriendsRequestAdapter.ViewHolder(v);
    }

    @Override
    // The function onBindView handles the data from the database and sets the views respectively
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // dataset is the Cursor object that will have the data from requests database to be used here
        // Move to the correct position so it can be displays the correct items according to the scroll
        dataset.moveToPosition(position);
        // Get the ID of the friend
        final int idID = dataset.getColumnIndex("ID_FRIEND1");

        // Get the Name of the friend
        int idNAME = dataset.getColumnIndex("NAME");

        // If the move fails below the range, the position stays -1 and the row is skipped.
        if(dataset.getPosition() >= 0) {
            // ID of the friend of this item, read now because the cursor moves on later binds
            final String friendId = dataset.getString(idID);

            // ImageView that is going to hold the image
            final ImageView imageViewFriendRequest = (ImageView) holder.getView().findViewById(R.id.fragment_newfriend_image);

            // Load bitmap through Picasso by getting the images from server
            Picasso
                    .with(contextActivity)
                    .load("http://www.cityguide.example/api_v3/photos/photo.php?id="+dataset.getString(idID)+"&category=users&density=0")
                    .placeholder(R.drawable.ic_person_md)
                    .priority(Picasso.Priority.HIGH)
                    .into(imageViewFriendRequest);

            // A malformed escape in NAME is shown as stored, so the listeners below are still set.
            try {
                // Name of the user requesting the friendship
                ((TextView) holder.getView().findViewById(R.id.fragment_newfriend_name))
                        .setText(URLDecoder.decode(dataset.getString(idNAME), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                ((TextView) holder.getView().findViewById(R.id.fragment_newfriend_name)).setText(dataset.getString(idNAME));
            }

            // OnClick opens the profile detail activity
            imageViewFriendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(contextActivity ,DetailProfileActivity.class);
                    intent.putExtra("detailId",friendId);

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
                                (ImageView) holder.getView().findViewById(R.id.fragment_newfriend_image),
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

            // Button for accept user wanting to add
            TextView confirm = (TextView) holder.getView().findViewById(R.id.fragment_newfriend_yes);
            // The animation starts before the message is sent. This adapter neither removes the
            // row nor changes the cursor; the handler's owner does that.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Use animation
                    ViewUtils.slideToRight(holder.getView());

                    Message msg = new Message();
                    // Code 0 = accept friend
                    msg.what = 0;
                    Bundle bundle = new Bundle();
                    // The friend id travels in the bundle under "ID". It is the only data sent.
                    bundle.putString("ID", friendId);
                    msg.setData(bundle);
                    // Send the message to the handler
                    handler.sendMessage(msg);

                }
            });

            // Button for denying user wanting to add
            TextView deny = (TextView)holder.getView().findViewById(R.id.fragment_newfriend_no);
            // Same message as confirm except for what. Both buttons can be tapped while the slide
            // runs, which sends more than one message.
            deny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Use animation
                    ViewUtils.slideToRight(holder.getView());

                    Message msg = new Message();
                    // Code 1 = deny friend
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", friendId);
                    msg.setData(bundle);
                    // Send the message to the handler
                    handler.sendMessage(msg);
                }
            });
        }
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The number of rows equals the number of requests shown. An empty cursor shows none.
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
