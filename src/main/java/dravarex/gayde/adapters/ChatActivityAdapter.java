/*
 * Binds chat messages from a database cursor to RecyclerView rows, using one of six row layouts
 * chosen from the message direction and from whether the text carries an image or a map marker.
 * getItemViewType and onBindViewHolder share the one cursor, and each moves it to the row position
 * before it reads the ID, DIRECTION, MESSAGE, DATETIME and SENT columns. Text rows get emoticon
 * images and a long-press dialog that copies the message or deletes it from the messages table on
 * a background thread, then signals the handler. Image rows show a file stored under
 * MyConstants.PATH or download it, and map rows open a transport-mode picker that builds a
 * directions URL. dateForChat turns the stored UTC timestamp into a short time label.
 */
package dravarex.gayde.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.activities.DetailProfileActivity;
import dravarex.gayde.activities.GaydeActivity;
import dravarex.gayde.utils.CustomTarget;
import dravarex.gayde.utils.ImageUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The row set is whatever the given cursor holds: getItemCount returns its row count, and every
 * bind and type lookup reads it directly, so the cursor has to stay open while the adapter is in
 * use.
 */
public class ChatActivityAdapter extends RecyclerView.Adapter<ChatActivityAdapter.ViewHolder> {
    /**
     * Shared by getItemViewType and onBindViewHolder, which both reposition it, so its current row
     * is only meaningful right after a moveToPosition call.
     */
    private Cursor dataset;
    Context contextActivity;
    String thumbnail;
    /**
     * Maps each emoticon text to a drawable id for getSmiledText; fillHashMapEmoticons replaces
     * the whole map.
     */
    private HashMap<String, Integer> emoticons = new HashMap<>();
    /**
     * The viewer's own coordinates, used as the destination of the directions link built for map
     * rows.
     */
    float myLatitude;
    float myLongitude;
    /**
     * Database that the delete option of the long-press dialog writes to.
     */
    SQLiteDatabase msgDB;
    /**
     * Receives an empty message with what value 0 after each delete, once the delete has run.
     */
    Handler handler;
    /**
     * The six values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct, and 0 is also the fallback type.
     */
    public final int INBOUND_TEXT = 0;
    public final int INBOUND_MAP = 1;
    public final int INBOUND_IMAGE = 2;
    public final int OUTBOUND_TEXT = 3;
    public final int OUTBOUND_MAP = 4;
    public final int OUTBOUND_IMAGE = 5;
    /**
     * Holds each download target by its absolute file path, so a second request for the same path
     * replaces the earlier entry.
     */
    private final Map<String, CustomTarget> targets = new HashMap<>();
    String  bitmapthumbnail;

    /**
     * Keeps only the row's root view; each bind looks up the child views by id.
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

    /**
     * Stores all arguments for later binds; the photo string is kept in both thumbnail and
     * bitmapthumbnail, and the emoticon map is built here so getSmiledText works right away.
     */
    public ChatActivityAdapter(Context context, Cursor c, String photo, float lat, float lon, SQLiteDatabase
            messageDB, Handler handler) {
        super();
        contextActivity = context;
        dataset = c;
        thumbnail = photo;
        myLatitude = lat;
        myLongitude = lon;
        msgDB = messageDB;
        this.handler = handler;
        bitmapthumbnail = photo;
        fillHashMapEmoticons();
    }

    /**
     * Scans the text once from left to right and, at each index, tests every emoticon key; a match
     * is covered by an ImageSpan and the scan resumes after it. Example: for "hi :) <3", ":)"
     * matches at index 3 and gets span 3..5, the index jumps to 4 and the loop moves on to 5, then
     * "<3" matches at 6. The text itself is unchanged, and empty text returns an empty builder.
     */
    public Spannable getSmiledText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (emoticons.size() > 0) {
            for (int i = 0; i < builder.length(); i++) {
                if (Character.toString(builder.charAt(i)).equals(":")) {

                }
                // No key in the map is a prefix of another, so at most one key can match at a
                // given index and the HashMap iteration order does not change the result.
                for (Map.Entry<String, Integer> pair : emoticons.entrySet()) {
                    int length = pair.getKey().length();
                    // The length check keeps subSequence from running past the end when a key is
                    // longer than the text that remains.
                    if ((i+length <= builder.length()) && (builder.subSequence(i, i + length).toString().equals(pair.getKey()))) {
                        builder.setSpan(new ImageSpan(contextActivity, pair.getValue()), i, i + length, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        // skip past the matched emoticon
                        i += length - 1;
                        // Stops testing keys at this index once a span is set, because the index
                        // now points at the last matched character.
                        break;
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Starts from a fresh map each call, so calling it again resets the table. Keys match exactly
     * and are case-sensitive (":p" matches, ":P" does not). A new key that is a prefix of another,
     * such as ":" next to ":)", would make the match depend on HashMap order.
     */
    public void fillHashMapEmoticons() {
        emoticons = new HashMap<>();
        emoticons.put("0:)", R.drawable.emoticon_angel);
        emoticons.put(":@", R.drawable.emoticon_angry);
        emoticons.put(";)", R.drawable.emoticon_blink);
        emoticons.put(";D", R.drawable.emoticon_blink_happier);
        emoticons.put("</3", R.drawable.emoticon_broken_heart);
        emoticons.put("^^", R.drawable.emoticon_cima);
        emoticons.put("Oo", R.drawable.emoticon_confused);
        emoticons.put("/:/", R.drawable.emoticon_confused2);
        emoticons.put(":'(", R.drawable.emoticon_cry);
        emoticons.put("TT", R.drawable.emoticon_cry_river);
        emoticons.put(">:)", R.drawable.emoticon_evil);
        emoticons.put("/:)", R.drawable.emoticon_haha);
        emoticons.put(":D", R.drawable.emoticon_happier);
        emoticons.put(":)", R.drawable.emoticon_happy);
        emoticons.put("<3", R.drawable.emoticon_heart);
        emoticons.put("*-*", R.drawable.emoticon_hypnotised);
        emoticons.put("3)", R.drawable.emoticon_inlove);
        emoticons.put(":*", R.drawable.emoticon_kiss);
        emoticons.put("><", R.drawable.emoticon_maior_menor);
        emoticons.put("8)", R.drawable.emoticon_nerd);
        emoticons.put(":|", R.drawable.emoticon_nothing);
        emoticons.put("--'", R.drawable.emoticon_ops);
        emoticons.put(":(", R.drawable.emoticon_sad);
        emoticons.put(":/", R.drawable.emoticon_sadder);
        emoticons.put(":$", R.drawable.emoticon_shame);
        emoticons.put(":#", R.drawable.emoticon_sick);
        emoticons.put("z_z", R.drawable.emoticon_sleepy);
        emoticons.put(":x", R.drawable.emoticon_speechless);
        emoticons.put(":O", R.drawable.emoticon_surprised);
        emoticons.put(":p", R.drawable.emoticon_tongue);
    }

    /**
     * Reads the row, chooses the row kind from getItemViewType and wires only the views of that
     * kind's layout. Any exception ends the bind early and is only printed, so the row keeps
     * whatever the failed step had not yet set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Has to come first: every column read below takes its value from the cursor's current
            // row.
            dataset.moveToPosition(position);
            // getColumnIndex returns -1 for a missing column, and reading -1 throws, which the
            // catch at the end absorbs.
            int idxID = dataset.getColumnIndex("ID");
            final int idxDIRECTION = dataset.getColumnIndex("DIRECTION");
            final int idxMESSAGE = dataset.getColumnIndex("MESSAGE");
            final int idxTIMESTAMP = dataset.getColumnIndex("DATETIME");
            final int idxSENT = dataset.getColumnIndex("SENT");

            TextView texto = holder.getView().findViewById(R.id.chat_time);
            texto.setText(dateForChat(dataset.getString(idxTIMESTAMP)));

            // Copied into finals because the listeners run later, when the cursor may sit on
            // another row; they must use these values, not the cursor.
            final String id = dataset.getString(idxID);
            final String direction = dataset.getString(idxDIRECTION);
            final String messageText = dataset.getString(idxMESSAGE);
            final String timestamp = dataset.getString(idxTIMESTAMP);

            int TYPE = getItemViewType(position);

            // Splits the raw message on colons for image and map rows. "GAYDE_IMAGE:pic.jpg" gives
            // input[1] = "pic.jpg", and "GAYDE_MAP:40.4:-3.7" gives input[1] = "40.4" and input[2]
            // = "-3.7"; a file name that holds a colon is cut at it.
            final String[] input = dataset.getString(idxMESSAGE).split(":");
            switch (TYPE) {
                // The stored text is URL-encoded and is decoded as UTF-8 before TextUtils adds
                // emoticons; a malformed percent escape makes decode throw, and the outer catch
                // leaves the text unset.
                case INBOUND_TEXT:
                    ((TextView) holder.getView().findViewById(R.id.chat_received_text)).setText(TextUtils.getSmiledText(contextActivity, URLDecoder.decode(dataset.getString(idxMESSAGE), "UTF-8")));
                    final ImageView profileImage = holder.getView().findViewById(R.id.chat_profile_image);
                    // Tapping the sender's picture opens DetailProfileActivity with the row's ID
                    // as detailId and chat set to true.
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent newActivity = new Intent(contextActivity, DetailProfileActivity.class);
                            newActivity.putExtra("detailId", id);
                            newActivity.putExtra("chat", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                contextActivity.startActivity(newActivity);
                            } else {
                                contextActivity.startActivity(newActivity);
                            }
                        }
                    });
                    // The row's ID column is sent as the photo id; the placeholder shows until the
                    // download arrives or if it fails.
                    Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=users&density=0").placeholder(R.drawable.ic_person_md).priority(Picasso.Priority.HIGH).into(profileImage);
                    // Both the card and the text view inside it get the same long-press handler,
                    // so a press on either opens the options dialog.
                    holder.getView().findViewById(R.id.cardView_chat_received_text).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                                launchOptionsDialog(id, direction, messageText, timestamp);
                            // Returns false, so the long click is reported as not consumed.
                            return false;
                        }
                    });
                    holder.getView().findViewById(R.id.chat_received_text).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                                launchOptionsDialog(id, direction, messageText, timestamp);
                            return false;
                        }
                    });
                    break;

                // Has no break: after the sender picture is set, control falls into OUTBOUND_MAP,
                // so inbound and outbound map rows share the coordinate parsing and the picker.
                case INBOUND_MAP:
                    ImageView receivedUserImage = holder.getView().findViewById(R.id.chat_received_user_image);
                    Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=users&density=0").placeholder(R.drawable.ic_person_md).into(receivedUserImage);

                    receivedUserImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent newActivity = new Intent(contextActivity, DetailProfileActivity.class);
                            newActivity.putExtra("detailId", id);
                            newActivity.putExtra("chat", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                contextActivity.startActivity(newActivity);
                            } else {
                                contextActivity.startActivity(newActivity);
                            }
                        }
                    });
                    // A sent location binds only its map picture from here on.
                case OUTBOUND_MAP:
                    // Text that is not a number, or a message with fewer than three
                    // colon-separated parts, throws here, and the outer catch leaves the map
                    // picture without a click handler.
                    final float latitude = Float.parseFloat(input[1]);
                    final float longitude = Float.parseFloat(input[2]);
                    ((ImageView)holder.getView().findViewById(R.id.cardView_chat_received_image)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The order of these four labels fixes the which index handled below:
                            // 0 transport, 1 bike, 2 car, 3 walk.
                            CharSequence[] transportModes = new CharSequence[]{
                                    contextActivity.getResources().getString(R.string.detailed_card_transport),
                                    contextActivity.getResources().getString(R.string.detailed_card_bike),
                                    contextActivity.getResources().getString(R.string.detailed_card_car),
                                    contextActivity.getResources().getString(R.string.detailed_card_walk)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
                            builder.setTitle(contextActivity.getResources().getString(R.string.detailed_card_preference));
                            builder.setItems(transportModes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri intentUri = null;
                                    // Each choice only changes the dirflg letter (r, b, d, w). The
                                    // message's location is the start and the viewer's location
                                    // the end; for choice 2 with message 40.4,-3.7 and viewer
                                    // 41.3,2.1 the query is
                                    // saddr=40.4,-3.7&daddr=41.3,2.1&dirflg=d.
                                    switch (which) {
                                        case 0:
                                            intentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + myLatitude + "," + myLongitude + "&dirflg=r");
                                            break;
                                        case 1:
                                            intentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + myLatitude + "," + myLongitude + "&dirflg=b");
                                            break;
                                        case 2:
                                            intentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + myLatitude + "," + myLongitude + "&dirflg=d");
                                            break;
                                        case 3:
                                            intentUri = Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + myLatitude + "," + myLongitude + "&dirflg=w");
                                            break;
                                    }
                                    // The dialog offers only the four items above, so intentUri is
                                    // set whenever this runs, and the VIEW intent goes to
                                    // whichever app handles the URL.
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, intentUri);
                                    contextActivity.startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    });
                    break;
                // Sets the sender picture and its profile click as in INBOUND_TEXT, then shows the
                // attached image from disk or from the server.
                case INBOUND_IMAGE:
                    ImageView receivedUserImageImage = holder.getView().findViewById(R.id.chat_received_user_image);
                    Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/photo.php?id=" + dataset.getString(idxID) + "&category=users&density=0").placeholder(R.drawable.ic_person_md).into(receivedUserImageImage);
                    receivedUserImageImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent newActivity = new Intent(contextActivity, DetailProfileActivity.class);
                            newActivity.putExtra("detailId", id);
                            newActivity.putExtra("chat", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                contextActivity.startActivity(newActivity);
                            } else {
                                contextActivity.startActivity(newActivity);
                            }
                        }
                    });
                    ImageView imageInbImage = holder.getView().findViewById(R.id.chat_received_image);
                    // The file name taken from the message is resolved under MyConstants.PATH.
                    File fileIn = new File(MyConstants.PATH + input[1]);
                    // Rejects names that resolve outside MyConstants.PATH, such as
                    // "../other/a.jpg", before anything is read or saved; the row then keeps
                    // whatever image and click handler its view already had.
                    if (!isInsideBaseFolder(fileIn)) {
                        break;
                    }
                    // A zero-length file counts as missing, so an empty file left on disk is
                    // downloaded again instead of being decoded.
                    if (fileIn.exists() && fileIn.length() > 0) {
                        Bitmap bitmap = GaydeActivity.decodeSampledBitmapFromFile(fileIn.getAbsolutePath());
                        imageInbImage.setImageBitmap(bitmap);
                    }else {
                        // The first load saves the downloaded image to the local path through
                        // CustomTarget, and the second load shows it in the row. Each target is
                        // kept in a map by its path because Picasso holds targets only weakly and
                        // an unreferenced target could be collected before the image arrives.
                        CustomTarget target = new CustomTarget(fileIn.getAbsolutePath());
                        targets.put(target.path, target);

                        Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/chat.php?file=" + input[1]).into(target);
                        // resize with width 0 scales the image to the chat image height while
                        // keeping its aspect ratio; the placeholder shows until it loads.
                        Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/chat.php?file=" + input[1]).placeholder(R.drawable.ic_photo_md).resize(0, (int) contextActivity.getResources().getDimension(R.dimen.activity_chat_images)).into(imageInbImage);
                    }
                    // The zoom view opens the local path, which holds the image only once it has
                    // been saved there.
                    imageInbImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageUtils.showZoomableImage(MyConstants.PATH + input[1], contextActivity);
                        }
                    });
                    break;
                // Outbound text rows set the delivery indicator from the SENT column, add the same
                // long-press handlers as inbound text, then set the decoded, emoticon-filled text.
                case OUTBOUND_TEXT:
                    // SENT value 0 shows a pending background with a spinning wheel, 1 shows the
                    // check mark on the normal background, and 2 shows the pending background with
                    // a warning icon. Each value sets all four, so a recycled row keeps none of its
                    // old state. Other values leave the views as inflated or recycled.
                    int sentTag = dataset.getInt(idxSENT);
                    switch (sentTag){
                        case 0:
                            holder.getView().findViewById(R.id.cardView_chat_sent_text).setBackground(contextActivity.getResources().getDrawable(R.drawable.bg_chat_pending));
                            ((ProgressWheel) holder.getView().findViewById(R.id.chat_sent_spin)).setVisibility(View.VISIBLE);
                            ((ProgressWheel) holder.getView().findViewById(R.id.chat_sent_spin)).spin();
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_check)).setVisibility(View.GONE);
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_warning)).setVisibility(View.GONE);
                            break;
                        case 1:
                            holder.getView().findViewById(R.id.cardView_chat_sent_text).setBackgroundResource(R.color.md_light_blue_500);
                            ((ProgressWheel) holder.getView().findViewById(R.id.chat_sent_spin)).setVisibility(View.GONE);
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_check)).setVisibility(View.VISIBLE);
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_warning)).setVisibility(View.GONE);
                            break;
                        case 2:
                            holder.getView().findViewById(R.id.cardView_chat_sent_text).setBackground(contextActivity.getResources().getDrawable(R.drawable.bg_chat_pending));
                            ((ProgressWheel) holder.getView().findViewById(R.id.chat_sent_spin)).setVisibility(View.GONE);
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_check)).setVisibility(View.GONE);
                            ((ImageView) holder.getView().findViewById(R.id.chat_sent_warning)).setVisibility(View.VISIBLE);
                            break;
                    }
                    holder.getView().findViewById(R.id.cardView_chat_sent_text).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            launchOptionsDialog(id, direction, messageText, timestamp);
                            return false;
                        }
                    });
                    holder.getView().findViewById(R.id.chat_sent_text).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            launchOptionsDialog(id, direction, messageText, timestamp);
                            return false;
                        }
                    });

                    ((TextView) holder.getView().findViewById(R.id.chat_sent_text)).setText(TextUtils.getSmiledText(contextActivity, URLDecoder.decode(dataset.getString(idxMESSAGE), "UTF-8")));
                    break;
                // Works like INBOUND_IMAGE but has no sender picture, and it binds to the
                // chat_sent_image view.
                case OUTBOUND_IMAGE:
                    ImageView imageOutbImage = holder.getView().findViewById(R.id.chat_sent_image);
                    File fileOut = new File(MyConstants.PATH + input[1]);
                    // Same containment check as for inbound images, and it leaves the view as it
                    // was when the check fails.
                    if (!isInsideBaseFolder(fileOut)) {
                        break;
                    }
                    if (fileOut.exists() && fileOut.length() > 0) {
                        Bitmap bitmap = GaydeActivity.decodeSampledBitmapFromFile(fileOut.getAbsolutePath());
                        imageOutbImage.setImageBitmap(bitmap);
                    }else {
                        CustomTarget target = new CustomTarget(fileOut.getAbsolutePath());
                        targets.put(target.path, target);

                        Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/chat.php?file=" + input[1]).into(target);
                        Picasso.with(contextActivity).load("http://www.chatservice.example/api_v3/photos/chat.php?file=" + input[1]).placeholder(R.drawable.ic_photo_md).resize(0, (int) contextActivity.getResources().getDimension(R.dimen.activity_chat_images)).into(imageOutbImage);
                    }
                    imageOutbImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageUtils.showZoomableImage(MyConstants.PATH + input[1], contextActivity);
                        }
                    });
                    break;
            }

        } catch (Exception e) {
            // Catches errors from parsing, decoding and missing columns alike, so one bad message
            // never stops the list from binding other rows.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the canonical form of the file, with ".." and symbolic links
     * resolved, has MyConstants.PATH among its parent folders. The walk starts at the parent, so a
     * subfolder passes but the base folder itself does not. Example: with base /data/app/chat,
     * "x/a.jpg" passes, while "../a.jpg" resolves to /data/app/a.jpg and fails. An IOException
     * while resolving returns false.
     */
    private static boolean isInsideBaseFolder(File file) {
        try {
            // Canonicalizing the base as well makes the comparison work when MyConstants.PATH has
            // a trailing slash or runs through a link.
            File base = new File(MyConstants.PATH).getCanonicalFile();
            for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Chooses one layout per view type; getItemViewType returns only the six constants, so one of
     * the cases always sets v.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        switch(viewType){
            case INBOUND_TEXT:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatreceived, viewGroup, false);
                break;
            case INBOUND_MAP:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatreceived_map, viewGroup, false);
                break;
            case INBOUND_IMAGE:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatreceived_image, viewGroup, false);
                break;
            case OUTBOUND_TEXT:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatsent, viewGroup, false);
                break;
            case OUTBOUND_MAP:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatsent_map, viewGroup, false);
                break;
            case OUTBOUND_IMAGE:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_chatsent_image, viewGroup, false);
                break;
        }

        return new ViewHolder(v);
    }

    /**
     * Counts the cursor rows, so an empty cursor shows no rows.
     */
    @Override
    public int getItemCount() {
        return dataset.getCount();
    }

    /**
     * Vibrates briefly, then shows a two-item menu: copy puts the decoded text on the clipboard,
     * and delete removes the stored row. The parameters are kept for the listener, and direction
     * is used only in the log line.
     */
    void launchOptionsDialog(final String id, String direction, final String message, final String timestamp) {
        Log.i("LAUNCHING DIALOG",id+"/"+direction+"/"+message+"/"+timestamp);
        // A 50 ms vibration confirms the long press before the menu appears.
        Vibrator vb = (Vibrator) contextActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(50);

        CharSequence[] messageOptions = new CharSequence[]{
                contextActivity.getResources().getString(R.string.chat_copy),
                contextActivity.getResources().getString(R.string.chat_delete_message)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
        builder.setItems(messageOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Uses the android.text ClipboardManager and stores the decoded text, not
                        // the URL-encoded form kept in the database.
                        ClipboardManager clipMan = (ClipboardManager) contextActivity.getSystemService(Context
                                .CLIPBOARD_SERVICE);
                        try {
                            clipMan.setText(URLDecoder.decode(message, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // The delete runs off the UI thread inside a transaction. The handler
                        // message is sent once the delete has finished, so the refresh no longer
                        // shows the message.
                        Thread threadDelete = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // ID also serves as the sender id in the photo URL, so it alone
                                // could match many rows; the raw, still-encoded message and the
                                // timestamp narrow the match to this message, or to identical
                                // copies with the same timestamp.
                                String sql = "DELETE FROM messages WHERE ID=? AND MESSAGE = ? AND DATETIME = ?;";
                                // setTransactionSuccessful before endTransaction makes
                                // endTransaction commit the delete, not roll it back.
                                msgDB.beginTransaction();
                                msgDB.execSQL(sql, new Object[]{id, message, timestamp});
                                msgDB.setTransactionSuccessful();
                                msgDB.endTransaction();
                                // Sent from the worker thread; the handler decides what value 0
                                // triggers.
                                handler.sendEmptyMessage(0);
                            }
                        });
                        threadDelete.setPriority(Thread.MAX_PRIORITY);
                        threadDelete.start();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The type comes from the row's DIRECTION and MESSAGE text. OUTBOUND is tested first, then the
     * image marker before the map marker, so a message that contains both markers counts as an
     * image. A direction with neither word, or any exception, gives 0 (INBOUND_TEXT). Example:
     * DIRECTION "OUTBOUND" with MESSAGE "GAYDE_MAP:1.0:2.0" gives OUTBOUND_MAP, 4.
     */
    @Override
    public int getItemViewType(int position) {
        int TYPE = 0;
        try{
            dataset.moveToPosition(position);
            final int idxID = dataset.getColumnIndex("ID");
            final int idxDIRECTION = dataset.getColumnIndex("DIRECTION");
            final int idxMESSAGE = dataset.getColumnIndex("MESSAGE");
            final int idxSENT = dataset.getColumnIndex("SENT");


            if (dataset.getString(idxDIRECTION).contains("OUTBOUND")){
                if (dataset.getString(idxMESSAGE).contains("GAYDE_IMAGE:")){
                    TYPE = OUTBOUND_IMAGE;
                }else if (dataset.getString(idxMESSAGE).contains("GAYDE_MAP:")){
                    TYPE = OUTBOUND_MAP;
                }else{
                    TYPE = OUTBOUND_TEXT;
                }
            }else if (dataset.getString(idxDIRECTION).contains("INBOUND")){
                if (dataset.getString(idxMESSAGE).contains("GAYDE_IMAGE:")){
                    TYPE = INBOUND_IMAGE;
                }else if (dataset.getString(idxMESSAGE).contains("GAYDE_MAP:")){
                    TYPE = INBOUND_MAP;
                }else{
                    TYPE = INBOUND_TEXT;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return TYPE;

    }

    /**
     * Reads the stored string as a UTC time in the form yyyy-MM-dd HH:mm:ss and picks one of three
     * labels in the device's zone. A message from today gives "H:mm", one under a week old gives
     * "weekday,H:mm", and any older one gives "day/month,H:mm". Hours are not padded and minutes
     * always have two digits, for example 9:05.
     */
    public String dateForChat(String datestr) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Without UTC the stored text would be read as device-local time, and every label would
        // shift by the zone offset.
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date mDate = null;
        try {
            mDate = mSimpleDateFormat.parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dateStr;
        // time elapsed since the message, in ms
        long delta = TextUtils.GetUTCdatetimeAsDate().getTime() - mDate.getTime();
        // Epoch milliseconds of the message, passed to isToday and dayStringFormat.
        long datetime = mDate.getTime();
        Log.i("DATESTR", datestr+"|"+datetime+"|"+ DateUtils.isToday(datetime));
        // isToday compares the epoch value with today in the local zone itself, so no offset is
        // added.
        if (DateUtils.isToday(datetime)) {
            // Date.getHours and getMinutes use the device's default zone, so the label shows local
            // time.
            dateStr = mDate.getHours() + ":" + String.format("%02d", mDate.getMinutes());
        } else if (delta < DateUtils.WEEK_IN_MILLIS) {
            // Reached for messages that are not from today but less than seven days (604800000 ms)
            // old; a negative delta, for a timestamp ahead of now, also lands here unless it falls
            // on today.
            dateStr = dayStringFormat(datetime) + ","+mDate.getHours() + ":" + String.format("%02d", mDate.getMinutes());
        } else {
            // Day and month come from local-zone calendars, with the month made one-based by
            // getMonth.
            dateStr = getDayOfMonth(mDate) + "/" + getMonth(mDate) + "," + mDate.getHours() + ":" + String.format("%02d", mDate.getMinutes());
        }
        return dateStr;
    }

    /**
     * The day of the month in the device's default zone and locale calendar.
     */
    public int getDayOfMonth(Date aDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * Calendar.MONTH counts from 0, so 1 is added to get January as 1 and December as 12.
     */
    public int getMonth(Date aDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        return cal.get(Calendar.MONTH)+1;
    }

    /**
     * Adds the zone's standard offset to its current daylight-saving offset in milliseconds; a
     * zone one hour ahead of UTC during summer time gives 3600000 + 3600000 = 7200000.
     */
    public int getGMTOffset(){
        TimeZone zone = TimeZone.getDefault();

        Calendar cal = Calendar.getInstance(zone);
        int offsetMs = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);

        Log.i("DIFF",""+offsetMs);
        return offsetMs;
    }




    /**
     * Looks up the local-zone weekday of the instant and returns its localized name from the app's
     * string resources.
     */
    public String dayStringFormat(long msecs) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(msecs));
        String dayOfWeek;
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        switch (dow) {
            case Calendar.SUNDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_sunday);
                break;
            case Calendar.MONDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_monday);
                break;
            case Calendar.TUESDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_wednesday);
                break;
            case Calendar.THURSDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_thursday);
                break;
            case Calendar.FRIDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_friday);
                break;
            case Calendar.SATURDAY:
                dayOfWeek = contextActivity.getResources().getString(R.string.time_saturday);
                break;
            // Calendar.DAY_OF_WEEK is always one of the seven constants above, so this branch is
            // not reached in practice.
            default:
                dayOfWeek = "Unknown";
                break;
        }
        return dayOfWeek;
    }

}
