/*
 * Displays one event's details (title, image, dates, address, price, description and a map marker)
 * and lets the user mark themselves going, maybe or not going. onCreate takes the event from
 * intent extras. When the intent's data is a link on the events site, onCreate instead takes the
 * id at the end of that link, and getFromIntent resolves it on a background thread through the
 * local events table or a server request. Both paths fill the same String fields and draw them on
 * the UI thread. They then replay the stored attendance through onClick with replay set, so
 * nothing is posted, and finally call initToolbar, which reads eventAuthor and detailedEventId.
 * Each later tap on an attendance button animates a colour reveal and posts the new choice through
 * Communicate.
 */
package dravarex.gayde.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import at.markushi.ui.RevealColorView;

import com.bluejamesbond.text.DocumentView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import dravarex.gayde.R;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.views.RobotoTextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an event's details and lets the user set their attendance.
 */
public class ManageEvents extends GaydeActivity implements View.OnClickListener {

	CollapsingToolbarLayout collapsingToolbar;
	RobotoTextView detailEventTitle, detailEventCity, detailEventAddress,
		detailEventPrice, detailEventShortDescription, detailEventStart,
		detailEventEnd, detailEventPlaceName;
	DocumentView detailEventDescription;
	ImageView detailEventImage, notGoing, confirmEvent, maybeGoingEvent;
	/**
	 * Built from the latitude and longitude strings, each parsed as a float, and used for both the
	 * map marker and the camera position.
	 */
	LatLng location;
	GoogleMap detailEventMap;
	Handler handlerUI;
	/**
	 * Shared by both loading paths, initToolbar and onClick; they must be filled before
	 * initToolbar runs, because it compares eventAuthor and builds the share and delete requests
	 * from detailedEventId.
	 */
	String detailedEventId, eventAuthor, eventTitle, eventCity, eventAddress,
		eventStart, eventEnd,
		eventPrice, eventGoing, eventDescription;
	String eventPlace;

	private RevealColorView revealColorView;
	/**
	 * The attendance button whose colour is currently revealed, or null; onClick compares the
	 * tapped view against it to choose between reveal and hide.
	 */
	private View selectedView;
	/**
	 * Set while the stored answer is shown again, which posts nothing
	 */
	private boolean replay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_events);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		confirmEvent = (ImageView) findViewById(R.id.manage_events_going);
		maybeGoingEvent = (ImageView) findViewById(R.id.manage_events_maybe);
		notGoing = (ImageView) findViewById(R.id.manage_events_not_going);

		revealColorView = (RevealColorView) findViewById(R.id.reveal);

		detailEventImage = ((ImageView) findViewById(R.id.manage_events_image));
		detailEventStart = (RobotoTextView) findViewById(R.id.manage_events_start);
		detailEventEnd = (RobotoTextView) findViewById(R.id.manage_events_end);
		detailEventDescription = (DocumentView) findViewById(R.id.manage_events_description);
		detailEventAddress = (RobotoTextView) findViewById(R.id.manage_events_place_address);
		detailEventPlaceName = (RobotoTextView) findViewById(R.id.manage_events_placeName);
		detailEventPrice = (RobotoTextView) findViewById(R.id.manage_events_price);

		floatingActionButton.setTag(0);
		// All three attendance buttons share onClick, which tells them apart by view id.
		confirmEvent.setOnClickListener(this);
		maybeGoingEvent.setOnClickListener(this);
		notGoing.setOnClickListener(this);

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// Extras are used unless the intent carries data containing the events site's host; a null
		// data URI also takes this path.
		if (intent.getData() == null || !intent.getData().toString().contains("events-site.example")) {
			// Called from onCreate on the UI thread, runOnUiThread runs this block at once rather
			// than queueing it. Any failure, such as a missing extra reaching URLDecoder.decode or
			// Float.parseFloat, is reported and leaves the screen partly filled with no toolbar
			// set up.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						detailedEventId = bundle.getString("detailedEventId");
						eventAuthor = bundle.getString("detailedEventAuthor");
						eventTitle = URLDecoder.decode(bundle.getString("detailedEventTitle"), "UTF-8");
						eventStart = bundle.getString("detailedEventDateStart");
						eventEnd = bundle.getString("detailedEventDateEnd");
						eventAddress = bundle.getString("detailedEventAddress");
						eventCity = bundle.getString("detailedEventCity");
						// A price extra of "12" shows as "$ 12".
						eventPrice = "$ " + bundle.getString("detailedEventPrice");
						eventDescription = URLDecoder.decode(bundle.getString("detailedEventDescription"), "UTF-8");
						eventGoing = bundle.getString("detailedEventGoing");
						location = new LatLng(Float.parseFloat(bundle.getString("detailedEventLatitude")), Float.parseFloat(bundle.getString("detailedEventLongitude")));

						// The image URL is keyed by event id and screen density; the placeholder
						// shows until the download finishes.
						Picasso.with(ManageEvents.this)
							.load("http://www.events-site.example/api_v3/photos/photo.php?id=" + detailedEventId + "&category=events&density=" + density)
							.placeholder(R.drawable.ic_events_md_small).into(detailEventImage);

						collapsingToolbar.setTitle(eventTitle);

						detailEventAddress.setText(eventAddress + " " + eventCity);
						detailEventPrice.setText(eventPrice);

						detailEventStart.setText(eventStart);
						detailEventEnd.setText(eventEnd);

						detailEventMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

						detailEventMap.addMarker(new MarkerOptions().position(location).title(eventTitle));
						// Centres on the marker at zoom 16 at once, then animates to the same zoom
						// over 500 ms.
						detailEventMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
						detailEventMap.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);

						detailEventDescription.setText(eventDescription);
						detailEventDescription.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);

						// Clicking the matching button replays the stored state without posting it.
						// Any value other than "0", "1" or "2" leaves nothing selected.
						replay = true;
						if(eventGoing.equals("0"))
							notGoing.callOnClick();
						else if (eventGoing.equals("1"))
							confirmEvent.callOnClick();
						else if (eventGoing.equals("2"))
							maybeGoingEvent.callOnClick();
						replay = false;

						initToolbar();
					} catch (Exception err) {
						err.printStackTrace();
						AnalyticsUtils.reportException(context, err);
					}
				}
			});
		} else {
			// Everything before the event id in the link is stripped; if the link does not start
			// with exactly that prefix, the whole string stays as the id.
			detailedEventId = intent.getData().toString()
				.replace("http://www.events-site.example/events/", "");

			getFromIntent();
		}
	}

	/**
	 * Returns the centre of target in src's coordinates, which is where the reveal starts.
	 * Example: src at screen (0,100) and an 80x60 target at (40,300) give (40-0+40, 300-100+30) =
	 * (80,230).
	 */
	private Point getLocationInView(View src, View target) {
		final int[] srcLocation = new int[2];
		src.getLocationOnScreen(srcLocation);

		final int[] targetLocation = new int[2];

		target.getLocationOnScreen(targetLocation);

		targetLocation[0] = targetLocation[0] - srcLocation[0] + target.getWidth() / 2;
		targetLocation[1] = targetLocation[1] - srcLocation[1] + target.getHeight() / 2;

		return new Point(targetLocation[0], targetLocation[1]);
	}

	/**
	 * The view's tag must be a String holding a colour such as "#FF5722"; a non-String tag throws
	 * ClassCastException and an unparsable one makes Color.parseColor throw.
	 */
	private int getColor(View view) {
		return Color.parseColor((String) view.getTag());
	}

	@Override
	public void onClick(View v) {
		final int color = getColor(v);
		Point p = getLocationInView(revealColorView, v);
		// Tapping the selected button again hides the reveal back to grey over 300 ms and clears
		// the selection. Tapping another button reveals its colour from that button's centre,
		// starting at half its height, over 340 ms.
		if (selectedView == v) {
			revealColorView.hide(p.x, p.y, getResources().getColor(R.color.grey_600), 0, 300, null);
			selectedView = null;
		} else {
			revealColorView.reveal(p.x, p.y, color, v.getHeight() / 2, 340, null);
			selectedView = v;
		}
		// During replay only the visual state changes; no request is built or sent.
		if (replay) {
			return;
		}

		// Every post carries the tag, the user's profile id and the event id. The switch adds the
		// CONFIRMATION code (going 1, maybe 2, not going 0), the same codes read back into
		// eventGoing.
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new BasicNameValuePair("tag", "gayde_set_confirmation"));
		postParameters.add(new BasicNameValuePair("ID", profileId));
		postParameters.add(new BasicNameValuePair("EVENT", detailedEventId));

		Communicate sendPost = new Communicate(getApplicationContext(), true);

		switch (v.getId()) {
			case R.id.manage_events_going:
				postParameters.add(new BasicNameValuePair("CONFIRMATION", "1"));

				sendPost.execute(postParameters);
				break;
			case R.id.manage_events_maybe:
				postParameters.add(new BasicNameValuePair("CONFIRMATION", "2"));

				sendPost.execute(postParameters);
				break;
			case R.id.manage_events_not_going:
				postParameters.add(new BasicNameValuePair("CONFIRMATION", "0"));

				sendPost.execute(postParameters);
				break;
		}
	}

	/**
	 * Sets up the toolbar actions; edit and delete are only available to the event's author
	 */
	public void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar_nav_transparent);
		toolbarBack = (ImageView) toolbar.findViewById(R.id.toolbar_back);
		final ImageView toolbarEdit = (ImageView) toolbar.findViewById(R.id.toolbar_edit);
		final ImageView toolbarDelete = (ImageView) toolbar.findViewById(R.id.toolbar_delete);
		final ImageView toolbarShare = (ImageView) toolbar.findViewById(R.id.toolbar_share);

		toolbarShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();

				sendIntent.setAction(Intent.ACTION_SEND);
				// The shared text is the event's web link, built from detailedEventId.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.events-site.example/events/" + detailedEventId);
				sendIntent.setType("text/plain");

				startActivity(Intent.createChooser(sendIntent, "Share with"));
			}
		});

		// Only the event's author gets the edit and delete actions; for anyone else both are
		// hidden. A null eventAuthor throws NullPointerException here.
		if (eventAuthor.equals(profileId)) {
			toolbarEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			toolbarDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete request identifies both the user and the event, so the server can
					// check authorship.
					List<NameValuePair> postParameters = new ArrayList<>();
					postParameters.add(new BasicNameValuePair("tag", "gayde_delete_event"));
					postParameters.add(new BasicNameValuePair("ID", profileId));
					postParameters.add(new BasicNameValuePair("EVENT", detailedEventId));

					final Communicate sendPost = new Communicate(ManageEvents.this.getApplicationContext(), true);
					sendPost.execute(postParameters);

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// get() waits on this thread, not the UI thread, until the request
								// finishes. The screen closes only when "success" is "1"; otherwise it
								// stays open.
								JSONObject result = sendPost.get();
								if (result.getString("success").equals("1")) {
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								AnalyticsUtils.reportException(ManageEvents.this.context, e);
							} catch (InterruptedException e) {
								e.printStackTrace();
								AnalyticsUtils.reportException(ManageEvents.this.context, e);
							} catch (ExecutionException e) {
								e.printStackTrace();
								AnalyticsUtils.reportException(ManageEvents.this.context, e);
							}
						}
					}).start();
				}
			});
		} else {
			toolbarDelete.setVisibility(View.GONE);
			toolbarEdit.setVisibility(View.GONE);
		}

		toolbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setSupportActionBar(toolbar);
	}

	/**
	 * Loads the event from the local database, or requests it from the server if it isn't stored
	 */
	public void getFromIntent() {
		// The image is requested at once from the id alone, before any event data is known; the UI
		// block below requests it again once the row is read.
		Picasso.with(this)
				.load("http://www.events-site.example/api_v3/photos/photo.php?id=" + detailedEventId + "&category=events&density=" + density)
				.placeholder(R.drawable.ic_events_md_small)
				.into(detailEventImage);

		// The lookup and any server request run on this thread so the UI thread is not blocked;
		// all UI work is posted back with runOnUiThread.
		Thread getFromIntentThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// The query runs inside a transaction that is marked successful and ended
					// before the cursor is read.
					db.beginTransaction();

					String sql = "SELECT * FROM events WHERE ID = ?;";
					Cursor dataset = db.rawQuery(sql, new String[]{detailedEventId});

					db.setTransactionSuccessful();
					db.endTransaction();

					if (dataset.getCount() == 0) {
						// Not stored here: the server's copy, under the names of the local columns
						List<NameValuePair> data = new ArrayList<>();
						data.add(new BasicNameValuePair("tag", "gayde_get_event"));
						data.add(new BasicNameValuePair("ID", detailedEventId));

						Communicate sendPost = new Communicate(getApplicationContext(), true);
						sendPost.execute(data);
						// Only the first element of the reply's "events" array is used. If any
						// listed column key is missing, event.get throws JSONException, which the
						// outer catch reports.
						JSONObject event = sendPost.get().getJSONArray("events").getJSONObject(0);
						event.put("ID_AUTHOR", event.get("ID_USERS"));
						String[] columns = {"ID", "ID_AUTHOR", "TITLE", "DESCRIPTION", "DATE_START", "DATE_END",
							"ADDRESS", "CITY", "PRICE", "LATITUDE", "LONGITUDE"};
						// The one-row MatrixCursor lets the code below read the server copy and a
						// stored row alike. Columns it lacks, such as ID_PLACES, give index -1,
						// and those indices are never read.
						MatrixCursor row = new MatrixCursor(columns);
						MatrixCursor.RowBuilder values = row.newRow();
						for (String column : columns) {
							values.add(event.get(column));
						}
						dataset.close();
						dataset = row;
					}

					if (dataset.moveToFirst()) {
						// Column indices are resolved once, before the loop, and reused for every
						// row.
						final int idxID = dataset.getColumnIndex("ID");
						final int idxID_PLACES = dataset.getColumnIndex("ID_PLACES");
						final int idxID_AUTHOR = dataset.getColumnIndex("ID_AUTHOR");
						final int idxTITLE = dataset.getColumnIndex("TITLE");
						final int idxSHORT_DESCRIPTION = dataset.getColumnIndex("SHORT_DESCRIPTION");
						final int idxDESCRIPTION = dataset.getColumnIndex("DESCRIPTION");
						final int idxDATE_START = dataset.getColumnIndex("DATE_START");
						final int idxDATE_END = dataset.getColumnIndex("DATE_END");
						final int idxADDRESS = dataset.getColumnIndex("ADDRESS");
						final int idxCITY = dataset.getColumnIndex("CITY");
						final int idxTICKETS_REMAINING = dataset.getColumnIndex("TICKETS_REMAINING");
						final int idxTICKETS_TOTAL = dataset.getColumnIndex("TICKETS_TOTAL");
						final int idxPRICE = dataset.getColumnIndex("PRICE");
						final int idxLATITUDE = dataset.getColumnIndex("LATITUDE");
						final int idxLONGITUDE = dataset.getColumnIndex("LONGITUDE");
						final int idxADVERTISEMENT = dataset.getColumnIndex("ADVERTISEMENT");

						do {
							detailedEventId = dataset.getString(idxID);
							eventAuthor = dataset.getString(idxID_AUTHOR);
							eventTitle = URLDecoder.decode(dataset.getString(idxTITLE), "UTF-8");
							eventStart = dataset.getString(idxDATE_START);
							eventEnd = dataset.getString(idxDATE_END);
							eventAddress = dataset.getString(idxADDRESS);
							eventCity = dataset.getString(idxCITY);
							eventPrice = "$ " + dataset.getString(idxPRICE);
							eventDescription = URLDecoder.decode(dataset.getString(idxDESCRIPTION), "UTF-8");

							// The event id from the row is placed directly into the query text.
							String sqlGoing = "SELECT * FROM event_invitations WHERE ID_EVENTS=" + dataset.getString(idxID);
							Cursor cursor = db.rawQuery(sqlGoing, null);

							// Defaults to "0" when no invitation row exists. With several rows the
							// last one read wins; for example, GOING "1" then "2" leaves "2".
							eventGoing = "0";

							if (cursor.moveToFirst()) {
								final int idxGOING = cursor.getColumnIndex("GOING");

								do {
									eventGoing = cursor.getString(idxGOING);
								} while (cursor.moveToNext());
							}
							cursor.close();

							location = new LatLng(Float.parseFloat(dataset.getString(idxLATITUDE)), Float.parseFloat(dataset.getString(idxLONGITUDE)));

							// The posted block reads the fields when it runs, not when it is
							// posted, so it shows whatever the loop stored last.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
							Picasso.with(ManageEvents.this)
								.load("http://www.events-site.example/api_v3/photos/photo.php?id=" + detailedEventId + "&category=events&density=" + density)
								.placeholder(R.drawable.ic_events_md_small).into(detailEventImage);

							collapsingToolbar.setTitle(eventTitle);

							detailEventAddress.setText(eventAddress + " " + eventCity);
							detailEventPrice.setText(eventPrice);

							detailEventStart.setText(eventStart);
							detailEventEnd.setText(eventEnd);

							// The map is fetched from the layout's MapFragment each time this
							// block runs.
							detailEventMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

							detailEventMap.addMarker(new MarkerOptions().position(location).title(eventTitle));
							detailEventMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
							detailEventMap.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);

							detailEventDescription.setText(eventDescription);
							detailEventDescription.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);

							// Same replay as the extras path. When there is no invitation row,
							// "not going" is shown.
							replay = true;
							if(eventGoing.equals("0"))
								notGoing.callOnClick();
							else if (eventGoing.equals("1"))
								confirmEvent.callOnClick();
							else if (eventGoing.equals("2"))
								maybeGoingEvent.callOnClick();
							replay = false;

							initToolbar();
								}
							});

						} while (dataset.moveToNext());
					}
					// Closes either the database cursor or the MatrixCursor that replaced it.
					dataset.close();
				} catch (Exception err) {
					err.printStackTrace();
					AnalyticsUtils.reportException(context, err);
				}
			}
		});

		// Maximum priority applies only to this loading thread, not to the UI work it posts.
		getFromIntentThread.setPriority(Thread.MAX_PRIORITY);
		getFromIntentThread.start();
	}
}
