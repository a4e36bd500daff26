/*
 * Lists profile viewers from a cursor in a RecyclerView. For each row it shows the decoded name,
 * the view count, a distance in metric or imperial units, a relative time since the UTC timestamp,
 * and a profile photo. The photo opens DetailProfileActivity and the chat button opens
 * ChatActivity for that viewer. If anything fails while binding a row, the exception is printed
 * and reported through AnalyticsUtils, and the row is cleared.
 */
package dravarex.gayde.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.ChatActivity;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.utils.AnalyticsUtils;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VisualizationsAdapter extends RecyclerView.Adapter<VisualizationsAdapter.ViewHolder> {
    int density;
    Cursor dataset;
    Context contextActivity;
    /**
     * Chooses km/m when true and miles/yards when false, for every row.
     */
    boolean metric;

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

    public VisualizationsAdapter(Context contextActivity, Cursor dataset, Boolean metric) {
        this.contextActivity = contextActivity;

        this.dataset = dataset;
        this.metric = metric;

        Log.i("CRIANDO", dataset.getCount()+"");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_mini_visu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Moves the shared cursor to this row; each column read below depends on it.
        this.dataset.moveToPosition(position);
        final int idxID_VIEWER;
        final int idxNAME;
        final int idxVIEWS;
        final int idxDISTANCE;
        final int idxTIMESTAMP;



        idxID_VIEWER = this.dataset.getColumnIndex("ID_VIEWER");
        idxNAME = this.dataset.getColumnIndex("NAME");
        idxVIEWS = this.dataset.getColumnIndex("VIEWS");
        idxDISTANCE = this.dataset.getColumnIndex("DISTANCE");
        idxTIMESTAMP = this.dataset.getColumnIndex("TIMESTAMP");

        // Binding is skipped only when the cursor sits before its first row, which happens for a
        // negative position.
        if (this.dataset.getPosition() >= 0) {
            // Kept as a final so both click listeners open this row's viewer after the cursor
            // moves on.
            final String viewerId = this.dataset.getString(idxID_VIEWER);


            final TextView nameTextView = (TextView) holder.getView().findViewById(R.id.mini_visu_user_name);
            final TextView distance = (TextView) holder.getView().findViewById(R.id.mini_visu_distance);
            final TextView visu = (TextView) holder.getView().findViewById(R.id.mini_visu_last_seen_count);
            final TextView time = (TextView) holder.getView().findViewById(R.id.mini_visu_last_seen_ago);
            final ImageView imageView = (ImageView) holder.getView().findViewById(R.id.mini_visu_user_image);
            final ImageView chatImage = (ImageView) holder.getView().findViewById(R.id.mini_visu_chat_button);

            try {
                // NAME is stored URL-encoded; any failure in this block is printed and reported,
                // and the row is cleared, so a recycled holder keeps no earlier viewer's text,
                // photo or links.
                final String name = URLDecoder.decode(this.dataset.getString(idxNAME), "UTF-8");
                nameTextView.setText(name);
                visu.setText(this.dataset.getInt(idxVIEWS) + "");

                // DISTANCE is read as a string and parsed as a double of metres; a value that
                // doesn't parse goes to the catch below.
                double distanceTemp = Double.valueOf(this.dataset.getString(idxDISTANCE));

                if(metric == true){
                  // Above 1000 m it shows km with one decimal: 1500 gives 1.5km. Otherwise it
                  // shows whole metres: 800 gives 800m. String.format uses the default locale, so
                  // the decimal separator follows it.
                  if(distanceTemp > 1000) {
                      distance.setText(String.format("%.1f", distanceTemp / 1000) +
                              "km");
                  }
                  else
                  {
                      distance.setText(String.format("%.0f", distanceTemp) +
                              "m");
                  }
                }else{
                    // Above 1610 m it shows miles: 2000/1609.344 gives 1.2 miles. Otherwise it
                    // shows yards: 1000/0.9144 = 1093.6, shown as 1094yd.
                    if(distanceTemp > 1610) {
                        distance.setText(String.format("%.1f", distanceTemp / 1609.344f) +
                                " miles");
                    }
                    else
                    {
                        distance.setText(String.format("%.0f", distanceTemp / 0.9144f) +
                                "yd");
                    }
                }
                // Loads the viewer's photo at the profile-photo dimension in pixels for both
                // sides, truncated to int, with the person drawable as a placeholder.
                Picasso.with(contextActivity).load("http://www.media-host.example/api_v3/photos/photo.php?id="
                        + this.dataset.getString(idxID_VIEWER) + "&category=users&density=0")
                        .placeholder(R.drawable.ic_person_md).resize((int) contextActivity.getResources().getDimension(R.dimen.activity_navdrawer_profile_photo)
                                , (int) contextActivity.getResources().getDimension(R.dimen.activity_navdrawer_profile_photo)).priority(Picasso.Priority.HIGH).into(imageView);

                // TIMESTAMP must be in the form dateForVisualizations parses.
                time.setText(dateForVisualizations(this.dataset.getString(idxTIMESTAMP)));

                // Listeners are set again on every bind, which replaces those of the holder's
                // earlier row.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(contextActivity, DetailProfileActivity.class);
                        intent.putExtra("detailId", viewerId);
                        intent.putExtra("chat", true);

                        contextActivity.startActivity(intent);
                    }
                });
                chatImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentDetail = new Intent(contextActivity, ChatActivity.class);
                        // ChatActivity receives the viewer ID under the key "CHAT ID" and the
                        // decoded name under "name".
                        intentDetail.putExtra("CHAT ID", viewerId);
                        intentDetail.putExtra("name", name);

                        contextActivity.startActivity(intentDetail);
                    }
                });

            } catch(Exception e) {
                e.printStackTrace();
                // Reporting casts the context to Activity, so the adapter must be built with one.
                AnalyticsUtils.reportException((Activity) contextActivity, e);
                nameTextView.setText("");
                visu.setText("");
                distance.setText("");
                time.setText("");
                // Cancels any pending load first, so a late result can't replace the placeholder.
                Picasso.with(contextActivity).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.ic_person_md);
                imageView.setOnClickListener(null);
                chatImage.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.dataset.getCount();
    }


    public String dateForVisualizations(String timestamp){
        // The timestamp must match yyyy-MM-dd HH:mm:ss and is read as UTC, so its difference from
        // currentTimeMillis doesn't depend on the device time zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = utcFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dateFormatted;

        long time = System.currentTimeMillis();

        // Units are whole and truncated, and months are 30 days long. A timestamp in the future
        // gives a negative delta, which reads as right now.
        long deltaTime = time - date.getTime();

        if(deltaTime < 60000){ // Poucos segundos atrás
            dateFormatted = this.contextActivity.getResources().getString(R.string.time_right_now);
        } else if (deltaTime >= 60000 && deltaTime < 3600000) { // Minutos atrás
            // Below 120000 the count is 1, shown with the singular string; 150000 gives 2 with the
            // plural string.
            if(deltaTime < 120000){
                dateFormatted = "" + deltaTime/60000 + " " + this.contextActivity.getResources().getString(R.string.time_min_ago);
            }else{
                dateFormatted = "" + deltaTime/60000 + " " + this.contextActivity.getResources().getString(R.string.time_mins_ago);
            }
        } else if (deltaTime >= 3600000 && deltaTime < 86400000) { // Horas atrás
            if(deltaTime < 7200000){
                dateFormatted = "" + deltaTime/3600000 + " " + this.contextActivity.getResources().getString(R.string.time_hour_ago);
            }else{
                dateFormatted = "" + deltaTime/3600000 + " " + this.contextActivity.getResources().getString(R.string.time_hours_ago);
            }
        } else if (deltaTime >= 86400000 && deltaTime < 172800000) { // 24 - 48 horas atrás
            dateFormatted = this.contextActivity.getResources().getString(R.string.time_yesterday);
        } else if (deltaTime >= 86400000 && deltaTime < 2592000000L) { // 48 horas até 30 dias atrás
            dateFormatted = "" + deltaTime/86400000 + " " + this.contextActivity.getResources().getString(R.string.time_days_ago);
        } else if (deltaTime >= 2592000000L && deltaTime < 5184000000L){ // ~ 1 mês
            // 3000000000 / 2592000000 gives 1 month; from 5184000000 on, the last branch applies,
            // where 6000000000 gives 2 months.
            dateFormatted = "" + deltaTime/2592000000L + " " + this.contextActivity.getResources().getString(R.string.time_month_ago);
        } else{ // Mais de 2 meses
            dateFormatted = "" + deltaTime/2592000000L + " " + this.contextActivity.getResources().getString(R.string.time_months_ago);
        }

        return dateFormatted;


    }
}
