/*
 * Shows one person's profile. The fields come either from the intent extras or, when detailName is
 * missing, from a server fetch on a worker thread that hands back to the UI thread. The String
 * fields carry the person's data from onCreate or searchProfile into fillUI, which must run on the
 * UI thread after they are set. onCreate relies on super.onCreate for density, profileId and the
 * open db. It also loads the photo by id and lists local visited places. The chat button passes
 * the id and the shown name to ChatActivity.
 */
package dravarex.gayde.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.adapters.VisitedPlacesAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A person's profile. With the nine detail* extras (Nearby, push) it shows them; with only
 * detailId the person is read with gayde_get_users_array. The visited_places table is listed.
 * When the extra "chat" is not true the screen offers a chat with the person. Opening someone
 * else's profile counts as a view of it.
 */
public class DetailProfileActivity extends GaydeActivity {

    /**
     * The person's data as text, set from the extras or by searchProfile; searchProfile never sets
     * distance, so after a fetch by id it keeps whatever the extras held.
     */
    String id, name, description, age, gender, orientation, relationship, distance, visualizations;
    ImageView profileImage;
    TextView nameText, descriptionText, ageText, genderText, orientationText, relationshipText, distanceText,
            visualizationsText;
    View distanceLL, chatButton;
    RecyclerView recyclerView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before super.onCreate adds any content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            // One Slide, with no delay and lasting 300 ms, serves both entering and leaving this
            // screen.
            Transition ts = new Slide();
            ts.setStartDelay(0);
            ts.setDuration(300);
            getWindow().setEnterTransition(ts);
            getWindow().setExitTransition(ts);
        }
        // The base onCreate fills context, profileId, density and db, which every step below uses.
        super.onCreate(savedInstanceState);
        // Replaces the whole layout the base class set, so its drawer and toolbar views are not on
        // this screen.
        setContentView(R.layout.activity_detail_profile);

        profileImage = (ImageView) findViewById(R.id.detail_profile_image);
        nameText = (TextView) findViewById(R.id.detail_profile_name);
        descriptionText = (TextView) findViewById(R.id.detail_profile_description);
        ageText = (TextView) findViewById(R.id.detail_profile_age);
        genderText = (TextView) findViewById(R.id.detail_profile_gender);
        orientationText = (TextView) findViewById(R.id.detail_profile_orientation);
        relationshipText = (TextView) findViewById(R.id.detail_profile_relationship);
        distanceText = (TextView) findViewById(R.id.detail_profile_distance);
        distanceLL = findViewById(R.id.detail_profile_distance_ll);
        visualizationsText = (TextView) findViewById(R.id.detail_profile_visualizations);
        chatButton = findViewById(R.id.detail_profile_chat);
        recyclerView = (RecyclerView) findViewById(R.id.detail_profile_visited_places);
        // A RecyclerView lays out no items until it has a layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.detail_profile_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow acts like the system Back key, so the exit slide plays.
                onBackPressed();
            }
        });

        // The intent must carry extras: every path below reads at least detailId.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("detailId");
        name = bundle.getString("detailName");
        description = bundle.getString("detailDescription");
        age = bundle.getString("detailAge");
        gender = bundle.getString("detailGender");
        orientation = bundle.getString("detailOrientation");
        relationship = bundle.getString("detailRelationship");
        distance = bundle.getString("detailDistance");
        visualizations = bundle.getString("detailVisualizations");

        // The photo is asked for by the person's id and the density class (0 to 5) from the
        // preferences; the person icon shows until it loads.
        Picasso.with(this)
                .load("http://www.photohost.example/api_v3/photos/photo.php?id=" + id + "&category=users&density=" + density)
                .placeholder(R.drawable.ic_person_md)
                .into(profileImage);

        // The adapter receives an open cursor over ID, NAME and CITY of every row in the local
        // visited_places table.
        recyclerView.setAdapter(new VisitedPlacesAdapter(this, db.rawQuery("SELECT ID,NAME,CITY FROM visited_places;", null)));
        // A non-null detailName means the extras hold the whole profile; otherwise fillUI runs
        // later, once the fetch succeeds.
        if (name != null)
            fillUI();
        else
            searchProfile();
        // profileId defaults to an empty string, never null, so this comparison cannot throw;
        // opening your own profile is not counted.
        if (!profileId.equals(id))
            setVisualization();

        // Inbox, Chat and Visualizations already sit on a conversation with this person
        if (!bundle.getBoolean("chat", false)) {
            // Only this branch shows the button and gives it a listener.
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentDetail = new Intent(context, ChatActivity.class);
                    intentDetail.putExtra("CHAT ID", id);
                    // Taken from the shown text, so it is the decoded name, or the layout's text
                    // if the fetch has not finished yet.
                    intentDetail.putExtra("name", nameText.getText().toString());
                    startActivity(intentDetail);
                }
            });
        }
    }

    /**
     * Reads the person with gayde_get_users_array on a background thread and shows them.
     */
    public void searchProfile() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_users_array"));
                    params.add(new BasicNameValuePair("IDS", id));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    // The answer is waited for here, on this worker thread, not on the UI thread.
                    JSONObject json = communicate.get();
                    // Any answer other than "1" ends quietly: nothing is reported and the layout's
                    // own texts stay.
                    if (!json.getString("success").equals("1"))
                        return;
                    // Only the first user of the array is used; an empty array throws
                    // JSONException, which the catch below reports.
                    JSONObject user = json.getJSONArray("users").getJSONObject(0);
                    name = user.getString("NAME");
                    description = user.getString("DESCRIPTION");
                    age = user.getString("AGE");
                    gender = user.getString("GENDER");
                    orientation = user.getString("ORIENTATION");
                    relationship = user.getString("RELATIONSHIP");
                    visualizations = user.getString("VISUALIZATIONS");
                    // fillUI touches views, so it is posted to the UI thread once all fields are
                    // written.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillUI();
                        }
                    });
                } catch (Exception e) {
                    // Network or JSON failures are logged and reported to analytics; the fields
                    // keep their old values.
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Counts this opening as a view of the person's profile with gayde_set_visualizations; the
     * answer is not needed.
     */
    public void setVisualization() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("tag", "gayde_set_visualizations"));
        params.add(new BasicNameValuePair("ID", id));
        // Fired and never awaited: no answer is read and a failure goes unnoticed here.
        new Communicate(getApplicationContext(), true).execute(params);
    }

    /**
     * Shows the person's fields; name and description arrive URL-encoded
     */
    public void fillUI() {
        try {
            // URLDecoder turns '+' into a space and %xx into UTF-8 bytes, so "Ana+Mar%C3%ADa"
            // shows "Ana María". A null field or bad escape jumps to the catch, but only these two
            // lines are skipped.
            nameText.setText(URLDecoder.decode(name, "UTF-8"));
            descriptionText.setText(URLDecoder.decode(description, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(context, e);
        }
        ageText.setText(age);
        String[] genders = getResources().getStringArray(R.array.profile_genders);
        try {
            // gender is an index into profile_genders, so "1" shows the second entry; a non-number
            // or an index out of range shows the raw text instead.
            genderText.setText(genders[Integer.parseInt(gender)]);
        } catch (Exception e) {
            genderText.setText(gender);
        }
        orientationText.setText(orientation);
        relationshipText.setText(relationship);
        visualizationsText.setText(visualizations);
        // Without a distance (id only) or with "0" (push) the distance is unknown
        if (distance == null || distance.equals("0"))
            distanceLL.setVisibility(View.GONE);
        else
            distanceText.setText(distance);
    }
}
