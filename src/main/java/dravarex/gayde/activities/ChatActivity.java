/*
 * Runs a one-to-one chat with the profile whose id arrives in the launching Intent. Messages are
 * kept in a local SQLite "messages" table and shown by a RecyclerView adapter built over a cursor.
 * Text, location and image sends start on worker threads: each writes or updates local rows, posts
 * a request through Communicate, and then sends an empty message to the UI-thread Handler, which
 * rebuilds the list. Incoming messages come from a server fetch at start and from a "GCMBROADCAST"
 * broadcast, and both trigger the same reload. The emoticon and attach panels open and close
 * through one shared flag, clicado. A camera photo is written to a file and uploaded later in
 * onResume, once a flag set before the camera was launched is seen there.
 */
package dravarex.gayde.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.view.ViewHelper;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import dravarex.gayde.App;
import dravarex.gayde.R;
import dravarex.gayde.adapters.ChatActivityAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.utils.MyConstants;
import dravarex.gayde.utils.TextUtils;
import dravarex.gayde.views.RobotoTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Many members used here, such as profileId, msgDB, db, latitude, longitude, context and the
 * writeMessageSent/updateMessageSent helpers, are not declared in this class and come from
 * GaydeActivity.
 */
public class ChatActivity extends GaydeActivity {

    /**
     * id is the chat partner's id. It is the RECEIVER of every send, the key for the messages
     * queries and the users lookup. photoThumbnail is filled by runCheck from the users table and
     * handed to the adapter.
     */
    String id,name,message,nameTitle,photoThumbnail,regID;
    RecyclerView recyclerView;
    ChatActivityAdapter chatActivityAdapter;
    LinearLayoutManager layoutManager;
    /**
     * The dialog* buttons sit inside the attach panel, and most of their click handlers close that
     * panel again through addButton.callOnClick().
     */
    ImageView emoticonButton,sendButton,addButton,dialogLocation,dialogFriend,dialogUnfriend,dialogReport,dialogImage;
    LinearLayout dialogUnfriendLL,dialogFriendLL,linearLayout;
    EditText editText;
    /**
     * The emoticon toggle, the attach toggle and emoticonClicked all share this one flag. True
     * means the last toggle opened a panel, so a tap on either button takes the close branch
     * whenever the flag is set.
     */
    boolean clicado;
    boolean enviar;
    View attachPanel,sendView,emoticonPanel,viewSent,viewReceived,ownPhotoView,viewChatOn,viewChatOff;

    private static final int UPLOAD_SUCCESS = 0;
    private static final int UPLOAD_FAILED = 1;

    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult.
     * The PIC_CROP branch only stores the URI it receives.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PIC_CROP = 2;
    private static final int PIC_CAMERA=3;
    /**
     * mImageCaptureUri is assigned only in the PIC_CROP branch of onActivityResult.
     */
    Uri mImageCaptureUri;
    ProgressWheel progressWheel;
    /**
     * photoCamera is set when the camera is launched, cleared on a non-OK result, and read and
     * cleared in onResume. onCreate assigns false before anything reads it, so the unboxing in
     * onResume never meets null.
     */
    Boolean photoCamera;
    /**
     * photoPath is the camera output file. The camera launch and the onResume upload share it, so
     * both must point at the same path.
     */
    File photoPath;

    /**
     * This Handler is created on the UI thread with no Looper argument, so it is bound to the main
     * looper. Worker threads send it empty messages, and the message content is never read.
     */
    Handler handler;

    LinearLayout ll_emoticon_angel,ll_emoticon_angry,ll_emoticon_blink,ll_emoticon_blink_happier,
            ll_emoticon_broken_heart,ll_emoticon_cima,ll_emoticon_confused,ll_emoticon_confused2,
            ll_emoticon_cry,ll_emoticon_cry_river,ll_emoticon_evil,ll_emoticon_haha,
            ll_emoticon_happier,ll_emoticon_happy,ll_emoticon_heart,ll_emoticon_hypnotised,
            ll_emoticon_inlove,ll_emoticon_kiss,ll_emoticon_maior_menor,ll_emoticon_nerd,
            ll_emoticon_nothing,ll_emoticon_ops,ll_emoticon_sad,ll_emoticon_sadder,
            ll_emoticon_shame,ll_emoticon_sick,ll_emoticon_sleepy,ll_emoticon_speechless,
            ll_emoticon_surprised,ll_emoticon_tongue;

    /**
     * receiver is registered at the end of onCreate and unregistered in onDestroy.
     */
    MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters. Views are bound first, runCheck fills
        // photoThumbnail before the first refresh builds an adapter with it, and the broadcast
        // receiver is registered last.
        super.onCreate(savedInstanceState);
        photoCamera=false;
        // The chat layout is inflated into the base layout's content_frame. After addView, both
        // view.findViewById and the activity's findViewById can reach its children.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        View view = getLayoutInflater().inflate(R.layout.activity_chat, null);
        frameLayout.addView(view);

        editText=(EditText) findViewById(R.id.chat_messagetosend);
        viewChatOn=view.findViewById(R.id.chat_on);
        viewChatOff=view.findViewById(R.id.chat_off);

        recyclerView=(RecyclerView) view.findViewById(R.id.activity_chat_recyclerview);
        emoticonButton=(ImageView) findViewById(R.id.chat_emoticon);
        sendButton=(ImageView) findViewById(R.id.chat_send);
        addButton=(ImageView) findViewById(R.id.chat_add);
        dialogLocation=(ImageView) findViewById(R.id.dialog_location);
        dialogFriend=(ImageView) findViewById(R.id.dialog_add);
        dialogUnfriend=(ImageView) findViewById(R.id.dialog_block);
        dialogReport=(ImageView) findViewById(R.id.dialog_report);
        dialogImage=(ImageView) findViewById(R.id.dialog_attach);
        dialogUnfriendLL=(LinearLayout) findViewById(R.id.dialog_block_ll);
        dialogFriendLL=(LinearLayout) findViewById(R.id.dialog_add_ll);
        attachPanel=findViewById(R.id.dialog_chat);
        sendView=findViewById(R.id.chat_send);
        ownPhotoView=findViewById(R.id.chat_image_send);
        emoticonPanel=findViewById(R.id.dialog_emoticon);
        progressWheel=(ProgressWheel)  findViewById(R.id.chat_progress);
        // The wheel is brought to the front so it draws above the list, and it is scaled to 120%
        // on both axes through ViewHelper.
        progressWheel.bringToFront();
        progressWheel.setBarColor(this.getResources().getColor(R.color.apptheme_accent));
        ViewHelper.setScaleX(progressWheel,1.2f);
        ViewHelper.setScaleY(progressWheel,1.2f);

        floatingActionButton.setTag(0);


        // Workers must not touch the RecyclerView, so they only signal this Handler. handleMessage
        // already runs on the main thread, which makes runOnUiThread execute refreshChat at once.
        handler = new Handler(){
            @Override
            public void handleMessage(Message inputMessage) {
                // Any message triggers a reload of the chat list on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshChat();
                    }
                });

            }
        };

        // The attach panel stays open while the report dialog is shown. It is closed only after
        // the dialog is submitted.
        dialogReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startReportDialog();
            }
        });

        dialogUnfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attach panel is open whenever its buttons can be tapped, so this call takes
                // the close branch of the add toggle and resets clicado to false.
                addButton.callOnClick();
                // The request carries the own profileId as ID1 and the partner as ID2. The
                // response is not read, and no local table is changed here.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag","gayde_delete_friendship"));
                params.add(new BasicNameValuePair("ID1", profileId));
                params.add(new BasicNameValuePair("ID2", id));
                Communicate communicate = new Communicate(getApplicationContext(),true);
                communicate.execute(params);

            }
        });

        dialogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of these two labels drives the switch below: index 0 takes a photo
                // with the camera and index 1 picks one from the gallery.
                final CharSequence[] optionsImage = {getResources().getString(R.string.profile_take), getResources().getString(R.string.profile_choose)};
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setItems(optionsImage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The spinner starts before the app leaves for the camera. It is
                                // stopped either by onActivityResult's else branch or by the
                                // onResume upload worker.
                                progressWheel.spin();
                                addButton.callOnClick();
                                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Every capture writes to the same temp.png under
                                // MyConstants.PATH, so each new photo overwrites the last one.
                                photoPath=new File(MyConstants.PATH+"temp.png");
                                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPath));
                                startActivityForResult(intentCamera, PIC_CAMERA);
                                // Setting the flag after startActivityForResult is enough, because
                                // the result and the next onResume arrive only after this handler
                                // returns.
                                photoCamera=true;
                                break;
                            case 1:
                                progressWheel.spin();
                                addButton.callOnClick();
                                // Clearing photoCamera here keeps onResume from uploading an old
                                // camera file. The gallery image is uploaded by the
                                // onActivityResult worker instead.
                                photoCamera=false;
                                Intent i = new Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(i, PICK_IMAGE);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        // Emoticon taps rewrite the input text, which fires the TextWatcher below and brings up
        // the send button.
        emoticonListener();

        // The watcher swaps the send button and the own-photo view in the same slot, depending on
        // whether any text is present.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                        // length() counts spaces, so input of only spaces shows the send button
                        // even though the send handler refuses such text.
                        if (s.length() > 0) {
                            if (sendView.isShown() == false) {
                                sendView.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // The circle is centred at half the thumbnail dimension and
                                    // grows from radius 0 to the full dimension. For a 48px
                                    // dimension the centre is (24,24) and the radius runs from 0
                                    // to 48.
                                    Animator anim = ViewAnimationUtils.createCircularReveal(sendView, (int) (getResources().getDimension(R.dimen.activity_chat_profile_thumbnail)) / 2, (int) (getResources().getDimension(R.dimen.activity_chat_profile_thumbnail)) / 2, 0, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail));
                                    anim.start();
                                }
                            }
                            // INVISIBLE rather than GONE keeps the view's space in the layout
                            // while it is hidden.
                            ownPhotoView.setVisibility(View.INVISIBLE);
                        } else {
                            // isShown() is also false when an ancestor is hidden, and in that case
                            // the view is made visible again and revealed.
                            if (ownPhotoView.isShown() == false) {
                                ownPhotoView.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Animator anim = ViewAnimationUtils.createCircularReveal(ownPhotoView, (int) (getResources().getDimension(R.dimen.activity_chat_profile_thumbnail)) / 2, (int) (getResources().getDimension(R.dimen.activity_chat_profile_thumbnail)) / 2, 0, (int) getResources().getDimension(R.dimen.activity_chat_profile_thumbnail));
                                    anim.start();
                                }
                            }
                            sendView.setVisibility(View.INVISIBLE);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // "CHAT ID" is checked first, so it wins when both extras are present. When neither is
        // present, id and name stay null, and the later queries and requests run with null.
        if (extras.containsKey("CHAT ID")) {
            id = intent.getStringExtra("CHAT ID");
            name = intent.getStringExtra("name");
        }else if(extras.containsKey("messageId")){
            id = intent.getStringExtra("messageId");
            name = intent.getStringExtra("name");
        }
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // Callers send the name already decoded. It is cut to 12 characters for the toolbar.
        String nametoolbar=TextUtils.ellipsis(name,12);
        initToolbar(appBarLayout, nametoolbar);

        try {
            // The toolbar shows a back arrow that finishes the activity instead of the menu. A
            // failure here is reported but does not stop onCreate.
            toolbarMenu.setVisibility(View.GONE);
            toolbarBack.setVisibility(View.VISIBLE);
            toolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsUtils.reportException(context,e);
        }

        // setElevation exists only from API 21. The value 4 is in pixels and is applied to both
        // panels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attachPanel.setElevation(4);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            emoticonPanel.setElevation(4);
        }

        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the panel that is about to
                // open.
                hideKeyboard();
                if (clicado == false) {
                    clicado = true;
                    emoticonPanel.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Opening grows the circle from radius 0 to the dialog_emoticon dimension,
                        // centred at half that dimension.
                        Animator anim = ViewAnimationUtils.createCircularReveal(emoticonPanel, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, 0, (int) getResources().getDimension(R.dimen.dialog_emoticon));
                        anim.start();
                    }
                } else {
                    clicado = false;
                    // The panel is set INVISIBLE before the shrinking animation is started.
                    emoticonPanel.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animator anim = ViewAnimationUtils.createCircularReveal(emoticonPanel, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, (int) getResources().getDimension(R.dimen.dialog_emoticon), 0);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                        anim.start();
                    }
                }
            }
        });


        // The attach toggle shares clicado with the emoticon toggle. With the emoticon panel open,
        // the first tap here runs the close branch on the hidden attach panel and only resets the
        // flag; a second tap opens it.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (clicado == false) {
                    clicado = true;
                    attachPanel.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animator anim = ViewAnimationUtils.createCircularReveal(attachPanel, (int) (getResources().getDimension(R.dimen.dialog_chat)) / 2, (int) (getResources().getDimension(R.dimen.dialog_chat)) / 2, 0, (int) getResources().getDimension(R.dimen.dialog_chat));
                        anim.start();
                    }
                } else {
                    clicado = false;
                    attachPanel.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animator anim = ViewAnimationUtils.createCircularReveal(attachPanel, (int) (getResources().getDimension(R.dimen.dialog_chat)) / 2, (int) (getResources().getDimension(R.dimen.dialog_chat)) / 2, (int) getResources().getDimension(R.dimen.dialog_chat), 0);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                        anim.start();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three checks: the text is not empty, it is not made only of space
                // characters, and the network is up. "   " becomes "" once spaces are removed and
                // is skipped. Tabs and newlines are not removed, so they count as content.
                if (!editText.getText().toString().isEmpty() && editText.getText().toString().replace(" ", "").length() > 0 && isNetworkAvailable()) {
                    try {
                        final String message = editText.getText().toString();
                        // The text is URL-encoded for the MESSAGE parameter, so "hi there" is sent
                        // as "hi+there".
                        final String messageEncoded = URLEncoder.encode(message, "UTF-8");
                        // The request's TIMESTAMP comes from GetUTCdatetimeAsString, while
                        // sendMessage stamps the local row with TextUtils.getDateTime.
                        String date = TextUtils.GetUTCdatetimeAsString();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                        params.add(new BasicNameValuePair("SENDER", profileId));
                        params.add(new BasicNameValuePair("RECEIVER", id));
                        params.add(new BasicNameValuePair("MESSAGE", messageEncoded));
                        params.add(new BasicNameValuePair("TIMESTAMP", date));
                        // With utfEncode true, sendMessage stores the same encoded form in the
                        // local row that the MESSAGE parameter carries.
                        sendMessage(message,params,true);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        AnalyticsUtils.reportException(context,e);
                    }
                } else if (!isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network is not available, turn on internet access", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        dialogFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the attach panel, then posts the friend request with the own id as ID1
                // and the partner as ID2. The response is not read.
                addButton.callOnClick();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_set_friendrequest"));
                params.add(new BasicNameValuePair("ID1", profileId));
                params.add(new BasicNameValuePair("ID2", id));
                Communicate communicateFriend = new Communicate(getApplicationContext(), true);
                communicateFriend.execute(params);
            }
        });

        dialogLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    try {
                        addButton.callOnClick();
                        // getRegId is called with null before the message is built, and nothing it
                        // returns is used here.
                        getRegId(null);
                        // The text is a marker followed by latitude and longitude, all separated
                        // by colons. With latitude 1.5 and longitude -2.25 it ends in
                        // ":1.5:-2.25".
                        String message="GAYDE_MAP"+":"+latitude+":"+longitude;
                        String date = TextUtils.getDateTime();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                        params.add(new BasicNameValuePair("SENDER", profileId));
                        params.add(new BasicNameValuePair("RECEIVER", id));
                        params.add(new BasicNameValuePair("MESSAGE", message));
                        params.add(new BasicNameValuePair("TIMESTAMP", date));
                        // utfEncode is false, so this text is neither URL-encoded for the server
                        // nor for the local row, unlike typed messages.
                        sendMessage(message,params,false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Network is not available, turn on internet access", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        // onCreate runs on the UI thread, and runOnUiThread executes its action immediately there.
        // That makes runCheck synchronous, so nameTitle and photoThumbnail are set before the list
        // is built.
        runCheck();

        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom. Rows are ordered by DATETIME
        // ascending, so the newest sit next to the input bar.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // The first refresh shows the rows already stored. getMessages refreshes again once the
        // server fetch has been written.
        handler.sendEmptyMessage(0);
        getMessages();

        // The user's own photo, keyed by profileId, is loaded into ownPhotoView, and a person icon
        // shows until it arrives.
        Picasso.with(this)
                .load("http://www.photohost.example/api_v3/photos/photo.php?id=" + profileId + "&category=users&density=0")
                .placeholder(R.drawable.ic_person_md)
                .into((ImageView)ownPhotoView);

        try {
            // Any broadcast with the "GCMBROADCAST" action reloads this chat, whatever
            // conversation it concerns.
            IntentFilter intentFilter = new IntentFilter("GCMBROADCAST");
            receiver = new MyReceiver();
            registerReceiver(receiver,intentFilter);
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsUtils.reportException(this,e);
        }

    }

    /**
     * onPause only calls super and adds no behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver that onCreate registered, and it does so before the base
        // class tears down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * refreshChat reads all rows for id, marks them read and installs a new adapter, replacing the
     * previous one on each call. The adapter also receives msgDB and handler, and the cursor stays
     * open for the adapter's use rather than being closed here.
     */
    public void refreshChat() {
        try {
            msgDB.beginTransaction();
            Cursor c = msgDB.rawQuery("SELECT * FROM messages WHERE ID = ? ORDER BY DATETIME;", new String[]{id});
            // The concatenation yields "UPDATE messages SET READ='YES' WHERE ID=?;". It marks
            // every row for this partner read, whatever its DIRECTION.
            String markAsReadSQL = "UPDATE messages SET " + "READ" + "=" + "'YES'" + " WHERE " + "ID" + "=" + "?;";
            msgDB.execSQL(markAsReadSQL, new Object[]{id});
            chatActivityAdapter = new ChatActivityAdapter(this, c, photoThumbnail, latitude, longitude, msgDB, handler);
            recyclerView.setAdapter(chatActivityAdapter);
            // The read-marking update is committed together with the query in one transaction.
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsUtils.reportException(this,e);
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Work starts only when a data Intent exists. A camera launched with EXTRA_OUTPUT commonly
        // returns no data, so a successful capture falls into the else branch with photoCamera
        // still true, and onResume then uploads it.
        if(resultCode==RESULT_OK && data!=null){
                // Decoding, compressing and the network calls all run on this worker thread, away
                // from the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The gallery URI is resolved to a file path through
                            // the MediaStore DATA column.
                            if(requestCode==PICK_IMAGE){
                                Uri selectedImage=data.getData();
                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                cursor.moveToFirst();
                                int columnIndex=cursor.getColumnIndex(filePathColumn[0]);
                                String picturePath=cursor.getString(columnIndex);
                                cursor.close();
                                Log.i("PATH", ""+picturePath);
                                // The picked file is decoded and then re-encoded as JPEG at
                                // quality 80 into the cache directory. createTempFile adds a
                                // unique part to the name, so earlier temp files are not
                                // overwritten.
                                Bitmap photo=decodeFile(new File(picturePath));
                                File outputDir = getCacheDir();
                                File outputFile = File.createTempFile("temp", ".jpg", outputDir);
                                FileOutputStream fOut = new FileOutputStream(outputFile);
                                photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                fOut.flush();
                                fOut.close();
                                // A random UUID is 36 characters, and removing its 4 dashes leaves
                                // 32 hex characters. That value names the uploaded image in the
                                // message.
                                String uuid= UUID.randomUUID().toString().replace("-","");
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("tag", "gayde_upload_chatpic"));
                                params.add(new BasicNameValuePair("UUID", uuid));
                                // PHOTO carries base64 of the bitmap decoded again from the
                                // compressed JPEG, not from the original picked file.
                                params.add(new BasicNameValuePair("PHOTO", encodeTobase64(decodeFile(outputFile))));
                                Communicate communicatePhoto = new Communicate(getApplicationContext(),true);
                                communicatePhoto.execute(params);
                                // Only a "success" value of "1" leads to a chat message. Any other
                                // value skips it, and the outer finally stops the spinner.
                                if(communicatePhoto.get().getString("success").equals("1")){
                                    // The message is an image marker, a colon, then the UUID with
                                    // ".jpg" appended.
                                    String message="GAYDE_IMAGE"+":"+uuid+".jpg";
                                    String date = TextUtils.getDateTime();
                                    List<NameValuePair> paramsMsg = new ArrayList<NameValuePair>();
                                    paramsMsg.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                                    paramsMsg.add(new BasicNameValuePair("SENDER", profileId));
                                    paramsMsg.add(new BasicNameValuePair("RECEIVER", id));
                                    paramsMsg.add(new BasicNameValuePair("MESSAGE",message));
                                    paramsMsg.add(new BasicNameValuePair("TIMESTAMP", date));
                                    Communicate communicate = new Communicate(getApplicationContext(), true);
                                    // The response to the message request is not read, and the
                                    // local row below is written from the upload response instead.
                                    communicate.execute(paramsMsg);

                                    try {

                                        if (communicatePhoto.get().getString("success").equals("1")) {
                                            // The local row's date is the "timestamp" field of the
                                            // upload response.
                                            final String datestr = communicatePhoto.get().getString("timestamp");
                                            Log.i("DATE FROM SERVER",datestr);
                                            writeMessageSent(id, message, datestr);
                                            // A refresh is signalled, and the input is cleared on
                                            // the UI thread.
                                            handler.sendEmptyMessage(0);
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    editText.setText("");
                                                }
                                            });

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        AnalyticsUtils.reportException(context,e);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        AnalyticsUtils.reportException(context,e);
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                        AnalyticsUtils.reportException(context,e);
                                    } finally {
                                        progressWheel.stopSpinning();
                                    }
                                }
                            }else if(requestCode==PIC_CROP){
                                // The crop branch only stores the returned URI.
                                mImageCaptureUri=data.getData();
                            }else if(requestCode==PIC_CAMERA){
                                // A camera result that does carry data is only logged here,
                                // because the upload itself happens in onResume.
                                Log.i("PHOTO", photoPath.getAbsolutePath());
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            AnalyticsUtils.reportException(context,e);
                        }finally {
                            // A failed or refused upload stops the spinner too.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressWheel.stopSpinning();
                                }
                            });
                        }
                    }
                });
                // The worker runs at the highest thread priority.
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
        }else{
            // A cancelled camera leaves no photo for onResume to send.
            if(resultCode!=RESULT_OK){
                photoCamera=false;
            }
            // The spinner is stopped directly, because this branch runs on the UI thread.
            progressWheel.stopSpinning();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i("SQL CHAT", photoCamera+"");
        // The flag is cleared before the upload is posted, so a later resume cannot send the same
        // photo again.
        if(photoCamera==true){
            photoCamera=false;
            Handler handlerPhoto = new Handler();
            // The upload starts after a delay of MyConstants.SECOND. This Handler is created on
            // the UI thread, so the Runnable runs there too.
            handlerPhoto.postDelayed(new Runnable(){
                public void run(){ //This method runs in the same thread as the UI.

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressWheel.spin();
                        }
                    });
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try{
                                // This decodes the file the camera wrote to photoPath.
                                Bitmap bmp=decodeFile(photoPath);
                                // A JPEG copy is written to temp.jpeg at MyConstants.JPEG_QUALITY.
                                // The upload below encodes bmp itself, not this file.
                                File file = new File(MyConstants.PATH + "temp.jpeg");
                                FileOutputStream fos = new FileOutputStream(file);
                                bmp.compress(Bitmap.CompressFormat.JPEG, MyConstants.JPEG_QUALITY, fos);
                                fos.flush();
                                fos.close();
                                String uuid= UUID.randomUUID().toString().replace("-","");
                                List<NameValuePair> params = new ArrayList<>();
                                params.add(new BasicNameValuePair("tag", "gayde_upload_chatpic"));
                                params.add(new BasicNameValuePair("UUID", uuid));
                                params.add(new BasicNameValuePair("PHOTO", encodeTobase64(bmp)));
                                Communicate communicatePhoto = new Communicate(getApplicationContext(),true);
                                communicatePhoto.execute(params);
                                // Only "success" equal to "1" goes on to write and send the image
                                // message.
                                if(communicatePhoto.get().getString("success").equals("1")){
                                    String message="GAYDE_IMAGE"+":"+uuid+".jpg";
                                    String date = TextUtils.getDateTime();
                                    List<NameValuePair> paramsMsg = new ArrayList<>();
                                    paramsMsg.add(new BasicNameValuePair("tag", "gayde_set_messages"));
                                    paramsMsg.add(new BasicNameValuePair("SENDER", profileId));
                                    paramsMsg.add(new BasicNameValuePair("RECEIVER", id));
                                    paramsMsg.add(new BasicNameValuePair("MESSAGE",message));
                                    paramsMsg.add(new BasicNameValuePair("TIMESTAMP", date));
                                    // The local row is written before the message request and uses
                                    // the local date. It is not updated later with a server
                                    // timestamp in this path.
                                    writeMessageSent(id, message, date);
                                    Communicate communicate = new Communicate(getApplicationContext(),true);
                                    communicate.execute(paramsMsg);
                                    // Within this class, only the camera path records this
                                    // MESSAGES/SEND/IMAGE analytics event. Gallery images and text
                                    // do not.
                                    Tracker tracker = ((App) ChatActivity.this.getApplication()).getTracker(
                                            App.TrackerName.APP_TRACKER);
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("MESSAGES")
                                            .setAction("SEND")
                                            .setLabel("IMAGE")
                                            .build());
                                    handler.sendEmptyMessage(0);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressWheel.stopSpinning();
                                        }
                                    });
                                }else{
                                    // A refused upload stops the spinner, and no message is
                                    // written or sent.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressWheel.stopSpinning();
                                        }
                                    });
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressWheel.stopSpinning();
                                    }
                                });
                            }
                        }
                    });
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();

                }
            }, MyConstants.SECOND);
        }
    }

    /**
     * runCheck looks up the partner in the users table. When no row matches, nameTitle and
     * photoThumbnail keep their previous values, which are null on the first run.
     */
    public void runCheck() {
        runOnUiThread(new Runnable() {
            public void run() {
                db.beginTransaction();
                Cursor cursorToGetProfileData = db.rawQuery("SELECT UNIQUE_ID,NAME,FRIEND FROM users WHERE UNIQUE_ID=?;", new String[]{id});
                if (cursorToGetProfileData.moveToFirst()) {
                    int idxUniqueId = cursorToGetProfileData.getColumnIndex("UNIQUE_ID");
                    int idxName = cursorToGetProfileData.getColumnIndex("NAME");
                    cursorToGetProfileData.getColumnIndex("FRIEND");
                    // Each matching row overwrites the two fields, so with several matches the
                    // last row wins. photoThumbnail receives the UNIQUE_ID column.
                    do {
                        nameTitle = cursorToGetProfileData.getString(idxName);
                        photoThumbnail=cursorToGetProfileData.getString(idxUniqueId);
                    } while (cursorToGetProfileData.moveToNext());
                }
                cursorToGetProfileData.close();
                // The read runs inside a transaction that is marked successful and ended right
                // away.
                db.setTransactionSuccessful();//commit your changes
                db.endTransaction();
            }
        });
    }

    /**
     * emoticonListener binds the 30 emoticon cells. Each cell appends its text code to the input
     * and then collapses the panel.
     */
    public void emoticonListener(){
        ll_emoticon_angel=(LinearLayout)findViewById(R.id.ll_emoticon_angel);
        ll_emoticon_angry=(LinearLayout)findViewById(R.id.ll_emoticon_angry);
        ll_emoticon_blink=(LinearLayout)findViewById(R.id.ll_emoticon_blink);
        ll_emoticon_blink_happier=(LinearLayout)findViewById(R.id.ll_emoticon_blink_happier);
        ll_emoticon_broken_heart=(LinearLayout)findViewById(R.id.ll_emoticon_broken_heart);
        ll_emoticon_cima=(LinearLayout)findViewById(R.id.ll_emoticon_cima);
        ll_emoticon_confused=(LinearLayout) findViewById(R.id.ll_emoticon_confused);
        ll_emoticon_confused2=(LinearLayout) findViewById(R.id.ll_emoticon_confused2);
        ll_emoticon_cry=(LinearLayout)findViewById(R.id.ll_emoticon_cry);
        ll_emoticon_cry_river=(LinearLayout)findViewById(R.id.ll_emoticon_cry_river);
        ll_emoticon_evil=(LinearLayout)findViewById(R.id.ll_emoticon_evil);
        ll_emoticon_haha=(LinearLayout)findViewById(R.id.ll_emoticon_haha);
        ll_emoticon_happier=(LinearLayout)findViewById(R.id.ll_emoticon_happier);
        ll_emoticon_happy=(LinearLayout)findViewById(R.id.ll_emoticon_happy);
        ll_emoticon_heart=(LinearLayout)findViewById(R.id.ll_emoticon_heart);
        ll_emoticon_hypnotised=(LinearLayout)findViewById(R.id.ll_emoticon_hypnotised);
        ll_emoticon_inlove=(LinearLayout)findViewById(R.id.ll_emoticon_inlove);
        ll_emoticon_kiss=(LinearLayout)findViewById(R.id.ll_emoticon_kiss);
        ll_emoticon_maior_menor=(LinearLayout)findViewById(R.id.ll_emoticon_maior_menor);
        ll_emoticon_nerd=(LinearLayout)findViewById(R.id.ll_emoticon_nerd);
        ll_emoticon_nothing=(LinearLayout)findViewById(R.id.ll_emoticon_nothing);
        ll_emoticon_ops=(LinearLayout)findViewById(R.id.ll_emoticon_ops);
        ll_emoticon_sad=(LinearLayout)findViewById(R.id.ll_emoticon_sad);
        ll_emoticon_sadder=(LinearLayout)findViewById(R.id.ll_emoticon_sadder);
        ll_emoticon_shame=(LinearLayout)findViewById(R.id.ll_emoticon_shame);
        ll_emoticon_sick=(LinearLayout)findViewById(R.id.ll_emoticon_sick);
        ll_emoticon_sleepy=(LinearLayout)findViewById(R.id.ll_emoticon_sleepy);
        ll_emoticon_speechless=(LinearLayout)findViewById(R.id.ll_emoticon_speechless);
        ll_emoticon_surprised=(LinearLayout)findViewById(R.id.ll_emoticon_surprised);
        ll_emoticon_tongue=(LinearLayout)findViewById(R.id.ll_emoticon_tongue);

        ll_emoticon_angel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText replaces the whole content with the old text plus the code. This fires
                // the TextWatcher, and the code is always added at the end, whatever the cursor
                // position.
                editText.setText(editText.getText()+"0:)");
                // The panel is collapsed after every pick, so each opening inserts one emoticon.
                emoticonClicked();
            }
        });

        ll_emoticon_angry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":@");
                emoticonClicked();
            }
        });

        ll_emoticon_blink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+";)");
                emoticonClicked();
            }
        });

        ll_emoticon_blink_happier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+";D");
                emoticonClicked();
            }
        });

        ll_emoticon_broken_heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"</3");
                emoticonClicked();
            }
        });

        ll_emoticon_cima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"^^");
                emoticonClicked();
            }
        });

        ll_emoticon_confused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"Oo");
                emoticonClicked();
            }
        });

        ll_emoticon_confused2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"/:/");
                emoticonClicked();
            }
        });

        ll_emoticon_cry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":'(");
                emoticonClicked();
            }
        });

        ll_emoticon_cry_river.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"TT");
                emoticonClicked();
            }
        });

        ll_emoticon_evil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+">:)");
                emoticonClicked();
            }
        });

        ll_emoticon_haha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"/:)");
                emoticonClicked();
            }
        });

        ll_emoticon_happier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":D");
                emoticonClicked();
            }
        });

        ll_emoticon_happy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":)");
                emoticonClicked();
            }
        });

        ll_emoticon_heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"<3");
                emoticonClicked();
            }
        });

        ll_emoticon_hypnotised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"*-*");
                emoticonClicked();
            }
        });

        ll_emoticon_inlove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"3)");
                emoticonClicked();
            }
        });

        ll_emoticon_kiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":*");
                emoticonClicked();
            }
        });

        ll_emoticon_maior_menor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"><");
                emoticonClicked();
            }
        });

        ll_emoticon_nerd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"8)");
                emoticonClicked();
            }
        });

        ll_emoticon_nothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":|");
                emoticonClicked();
            }
        });

        ll_emoticon_ops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"--'");
                emoticonClicked();
            }
        });

        ll_emoticon_sad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":(");
                emoticonClicked();
            }
        });

        ll_emoticon_sadder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":/");
                emoticonClicked();
            }
        });

        ll_emoticon_shame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":$");
                emoticonClicked();
            }
        });

        ll_emoticon_sick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":#");
                emoticonClicked();
            }
        });

        ll_emoticon_sleepy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+"z_z");
                emoticonClicked();
            }
        });

        ll_emoticon_speechless.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":x");
                emoticonClicked();
            }
        });

        ll_emoticon_surprised.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":O");
                emoticonClicked();
            }
        });

        ll_emoticon_tongue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(editText.getText()+":p");
                emoticonClicked();
            }
        });

    }

    /**
     * Fetches this profile's messages from the server on a worker thread, appends each one as
     * an inbound, unread row and refreshes the chat. Rows are only inserted here, never checked
     * against rows already stored.
     */
    public void getMessages() {
        // The fetch and the inserts run on a worker thread, and the list is refreshed through
        // handler afterwards.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params;
                try {
                    params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_messages"));
                    // The request sends only the own profileId, so the server's reply can hold
                    // messages from several partners. Each one is filed under its own sender's id.
                    params.add(new BasicNameValuePair("ID", profileId));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    // A reply without a "messages" array throws JSONException. Nothing is written
                    // and no refresh is sent.
                    JSONArray jsonArray = communicate.get().getJSONArray("messages");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // writeMessageReceived binds senderID into the ID column, and its first
                        // argument is not used in the statement. A missing field in any item
                        // throws, which stops the loop and skips the refresh, while rows already
                        // inserted remain.
                        writeMessageReceived(jsonArray.getJSONObject(i).getString("ID_RECEIVER"), jsonArray.getJSONObject(i).getString("ID_SENDER"), jsonArray.getJSONObject(i).getString("MESSAGE"), jsonArray.getJSONObject(i).getString("TIMESTAMP"));
                    }
                    // One refresh is sent after all inserts, not one per message.
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Collapses the emoticon panel after a pick. It is hidden (GONE) when the animation ends.
     * Below Lollipop there is no animation and the panel stays visible.
     */
    public void emoticonClicked(){
        // clicado is reset so the next tap on the emoticon button opens the panel.
        clicado = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circle shrinks from the full dialog_emoticon dimension down to radius 0.
            Animator anim = ViewAnimationUtils.createCircularReveal(emoticonPanel, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, (int) (getResources().getDimension(R.dimen.dialog_emoticon)) / 2, (int) getResources().getDimension(R.dimen.dialog_emoticon), 0);
            anim.start();
            // The listener is added right after start. Both happen in this one UI-thread call, so
            // the listener is registered before the animation can end.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    emoticonPanel.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * MyReceiver is an inner class so it can call refreshChat on this activity. It is registered
     * and unregistered by the lifecycle methods above.
     */
    public class MyReceiver extends BroadcastReceiver{

        /**
         * The constructor is empty, and the receiver keeps no state.
         */
        public MyReceiver(){

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Intent's content is ignored, and every broadcast triggers a full reload of the
            // current chat.
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshChat();
                }
            });
        }
    }

    /**
     * writeMessageReceived inserts one row in its own transaction. Any failure is reported, and
     * the caller carries on.
     */
    public void writeMessageReceived(final String ID, final String senderID, final String MESSAGE, final String DATETIME) {

        try {
            msgDB.beginTransaction();
            // The SQL is "INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME)
            // VALUES(?,'INBOUND',?,'NO',?);". The three placeholders are filled in order with
            // senderID, MESSAGE and DATETIME.
            String sql = "INSERT INTO " + "messages" + " " + "(" + "ID"
                    + "," + "DIRECTION" + "," + "MESSAGE" + "," + "READ"
                    + "," + "DATETIME" + ")" + " " + "VALUES" + "(" + "?" + ","
                    + "'" + "INBOUND" + "'" + "," + "?" + ","
                    + "'"
                    + "NO" + "'" + "," + "?" + ")" + ";";
            Log.i("SQL CHAT", sql);
            msgDB.execSQL(sql, new Object[]{senderID, MESSAGE, DATETIME});
            msgDB.setTransactionSuccessful();
            msgDB.endTransaction();
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsUtils.reportException(context,e);
        }

    }

    /**
     * startReportDialog shows a form for reporting the partner. Submitting it posts a report and
     * closes both the dialog and the attach panel.
     */
    public void startReportDialog(){
        final Dialog dialog=new Dialog(this);
        // requestWindowFeature has to come before setContentView, or Android rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_report);
        // This local editText is the report's free-text field and shadows the chat input field
        // inside this method.
        final EditText editText=(EditText) dialog.findViewById(R.id.dialog_report_options_report);
        RobotoTextView button=(RobotoTextView) dialog.findViewById(R.id.dialog_report_submit);
        final RadioGroup radioGroup=(RadioGroup) dialog.findViewById(R.id.dialog_report_radiogroup);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no option is checked. In that case no
                // case matches and the request carries no VIOLATION pair.
                int selectedId=radioGroup.getCheckedRadioButtonId();
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("tag","gayde_set_report"));
                params.add(new BasicNameValuePair("ID", id));
                params.add(new BasicNameValuePair("REPORTER", profileId));
                // Each radio option maps to a fixed VIOLATION value, with the "other" option sent
                // as "0".
                switch (selectedId){
                    case R.id.dialog_report_options_pornography:
                        params.add(new BasicNameValuePair("VIOLATION", "1"));
                        break;
                    case R.id.dialog_report_options_prostitution:
                        params.add(new BasicNameValuePair("VIOLATION", "2"));
                        break;
                    case R.id.dialog_report_options_child:
                        params.add(new BasicNameValuePair("VIOLATION", "3"));
                        break;
                    case R.id.dialog_report_options_other:
                        params.add(new BasicNameValuePair("VIOLATION", "0"));
                        break;
                }
                // The report text is sent as typed and is not URL-encoded, unlike chat messages.
                params.add(new BasicNameValuePair("MESSAGE",editText.getText().toString()));
                Communicate communicate = new Communicate(getApplicationContext(),true);
                // The response is not read, and the dialog is dismissed straight away.
                communicate.execute(params);
                dialog.dismiss();
                // This closes the attach panel, which stayed open while the dialog was shown.
                addButton.callOnClick();
            }
        });

        dialog.show();

    }

    /**
     * sendMessage writes a pending local row, refreshes, posts params, then updates that row with
     * the server timestamp or marks it as failed. message is the raw text, and utfEncode decides
     * whether the row stores it URL-encoded.
     */
    public void sendMessage(final String message, final List<NameValuePair> params,final boolean utfEncode){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The input is cleared through runOnUiThread because this code runs on a
                    // worker thread.
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            editText.setText("");
                        }
                    });
                    // dateFirst is the local time written with the row. It is passed again to the
                    // update calls, together with the same id and text form.
                    String dateFirst = TextUtils.getDateTime();
                    if(utfEncode){
                        // Encoding again gives the same result the caller sent to the server. "a
                        // b" is stored as "a+b" in both places.
                        writeMessageSent(id, URLEncoder.encode(message, "UTF-8"), dateFirst);
                    }else{
                        writeMessageSent(id, message, dateFirst);
                    }

                    // This refresh shows the pending row before the network call finishes.
                    handler.sendEmptyMessage(0);

                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);


                    // optString returns "" when "success" is missing, so both a missing value and
                    // a value like "0" take the error branch.
                    if (communicate.get().optString("success").equals("1")) {
                            // A success reply without "timestamp" throws JSONException here. The
                            // row then keeps dateFirst, and no second refresh is sent.
                            final String datestr = communicate.get().getString("timestamp");
                            if(utfEncode){
                                // The update receives both the server timestamp and the original
                                // dateFirst.
                                updateMessageSent(id, URLEncoder.encode(message, "UTF-8"), datestr,dateFirst);
                            }else{
                                updateMessageSent(id, message, datestr,dateFirst);
                            }
                            handler.sendEmptyMessage(0);
                    } else {
                            Log.i("ERROU", id+"/"+message+"/"+dateFirst);
                        if(utfEncode){
                            // On refusal, the error update receives the same id, text form and
                            // dateFirst that were written.
                            updateMessageSentError(id, URLEncoder.encode(message, "UTF-8"), dateFirst);
                        }else{
                            updateMessageSentError(id, message, dateFirst);
                        }
                        handler.sendEmptyMessage(0);
                    }
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure or an exception from get() is reported, and the row is
                    // left as it was first written.
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context,e);
                }

            }
        });
        // The send worker runs at the highest thread priority, like the other workers here.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

    }

}
