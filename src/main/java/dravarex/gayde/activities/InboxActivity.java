/*
 * Shows the conversations stored in the local messages database and fetches profiles for
 * conversation partners who are not yet in the local users table. fillInbox runs on a new thread:
 * it triggers handlerUI to redraw the list from local data, compares conversation IDs with stored
 * user IDs, requests the missing users from the server, inserts them, and triggers a second
 * redraw. The list is refilled in onResume and on pull-to-refresh, and the adapter receives
 * handler so that messages it sends re-run fillInbox.
 */
package dravarex.gayde.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import dravarex.gayde.R;
import dravarex.gayde.adapters.InboxAdapter;
import dravarex.gayde.communication.Communicate;
import dravarex.gayde.utils.AnalyticsUtils;
import dravarex.gayde.views.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends GaydeActivity {
	String TAG = "MESSENGER";
	FloatingActionButton fabWriteMessage;
	FrameLayout frameLayout;
	Handler handler, handlerUI;
	RecyclerView recyclerView;
	SwipeRefreshLayout swipeMessenger;
	View noInbox;
	/**
	 * position is the first visible row, restored in onResume; scrollY is a running total of
	 * vertical scroll deltas that is only logged.
	 */
	public int position, scrollY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frameLayout = (FrameLayout) findViewById(R.id.content_frame);
		View v = getLayoutInflater().inflate(R.layout.activity_messenger, null);
		frameLayout.addView(v);
		
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		initToolbar(appBarLayout, getResources().getString(R.string.title_activity_inbox));
		
		setCheckedDrawer(2);
		
		checkColumnChat();
		
		recyclerView = (RecyclerView) findViewById(R.id.activity_messenger_recyclerView);
		swipeMessenger = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		
		// The scroll listener casts the layout manager to this class, so the two must stay the
		// same type.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		createSwipeLayout();
		
		// Seta no FloatingActionButton a tag como 0
		floatingActionButton.setTag(0);
		
		// Both handlers are created while onCreate runs on the main thread, so their messages are
		// delivered on the main looper, where runOnUiThread runs the task immediately.
		handler = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				runOnUiThread(new Runnable() { public void run() {
					fillInbox();
				}
				});
			}
		};
		
		handlerUI = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				runOnUiThread(new Runnable() { public void run() {
					msgDB.beginTransaction();
					// One row per conversation ID, with the newest DATETIME first.
					Cursor c = msgDB.rawQuery("SELECT DISTINCT ID,DATETIME from messages GROUP BY ID ORDER BY DATETIME DESC;", null);
					
					// An empty result shows the "no inbox" view on top of the frame; any redraw
					// first removes the one shown before.
					frameLayout.removeView(noInbox);
					// A non-empty cursor is handed to InboxAdapter and stays open for it; only the
					// empty cursor is closed here.
					if(c.getCount() > 0) {
						InboxAdapter inboxAdapter = new InboxAdapter(context,c,db,msgDB,profileId,profileEmail,profilePassword,handler);
						recyclerView.setAdapter(inboxAdapter);
					}
					else {
						c.close();
						noInbox = getLayoutInflater().inflate(R.layout.fragment_noinbox, null);
						frameLayout.addView(noInbox);
					}
					
					msgDB.setTransactionSuccessful();
					msgDB.endTransaction();
					
					swipeMessenger.setRefreshing(false);
				}
				});
			}
		};
		
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				// Deltas accumulate: scrolling down 30 and then up 10 leaves scrollY at 20.
				scrollY = scrollY + dy;
				position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				
				Log.i("SCROLL",dy + "/" + scrollY);
				
				Log.i("TOG",((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() + "");
				
				// Pull-to-refresh is enabled only when row 0 is the first visible row, so a
				// downward pull refreshes the list only when it is at the top.
				if(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
					swipeMessenger.setEnabled(true);
				} else {
					swipeMessenger.setEnabled(false);
				}
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		
		try {
			recyclerView.scrollToPosition(position);
			
			runOnUiThread(new Runnable() { public void run() {
				fillInbox();
			}
			});
		}
		catch(Exception e) {
			e.printStackTrace();
			AnalyticsUtils.reportException(context, e);
		}
	}
	
	public void fillInbox() {
		// Everything below, including the database reads and waiting on communicate.get(), runs on
		// this new thread rather than on the caller's.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try{
					// The first redraw shows the stored conversations straight away, before the
					// server round trip.
					handlerUI.sendEmptyMessage(0);
					
					db.beginTransaction();
					Cursor users = db.rawQuery("SELECT * FROM users;", null);
					// Both arrays are sized from the cursor count and filled by cursor position,
					// so slot i holds row i.
					String arrayInUsers[] = new String[users.getCount()];
					
					if(users.getCount() > 0) {
						if (users.moveToFirst()) {
							int idxID = users.getColumnIndex("UNIQUE_ID");
							
							do {
								int i = users.getPosition();
								String unique_id = users.getString(idxID);
								arrayInUsers[i] = unique_id;
							} while(users.moveToNext());
						}
					}
					users.close();
					
					db.setTransactionSuccessful();
					db.endTransaction();
					
					msgDB.beginTransaction();
					Cursor messages = msgDB.rawQuery("SELECT DISTINCT ID,DATETIME from messages GROUP BY ID ORDER BY DATETIME DESC;", null);
					String arrayInMessages[] = new String[messages.getCount()];
					
					if(messages.getCount() > 0) {
						if (messages.moveToFirst()) {
							int idxID = messages.getColumnIndex("ID");
							
							do {
								int i = messages.getPosition();
								String id = messages.getString(idxID);
								arrayInMessages[i] = id;
							} while(messages.moveToNext());
						}
					}
					messages.close();
					
					msgDB.setTransactionSuccessful();
					msgDB.endTransaction();
					
					List<String> differences = new ArrayList<String>();
					
					// Pega apenas as diferencas entre os arrays
					
					for (int x = 0; x < arrayInMessages.length; x++) {
						// Keeps each conversation ID that has no matching UNIQUE_ID in the local
						// users table.
						if (!Arrays.asList(arrayInUsers).contains(arrayInMessages[x])) {
							differences.add(arrayInMessages[x]);
						}
					}
					
					// Example: differences [5, 9] prints as "[5, 9]" and becomes "5,9" once spaces
					// and brackets are removed; spaces inside an ID are removed too.
					String differenceArray = differences.toString();
					differenceArray = differenceArray.replace(" ", "");
					differenceArray = differenceArray.replace("[", "");
					differenceArray = differenceArray.replace("]", "");
					
					// Montando parametros para usar o modelo de conexao Usuarios
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					// Adicionando tag de busca de usuarios
					params.add(new BasicNameValuePair("tag","gayde_get_users_array"));
					params.add(new BasicNameValuePair("IDS",differenceArray));
					// Instanciando a classe Communicate para buscar os usuarios
					Communicate communicate =  new Communicate(getApplicationContext(), true);
					communicate.execute(params);
					// get() returns only once the request finishes; an exception here or in the
					// parsing below skips the inserts and the second redraw and goes to the outer
					// catch.
					JSONObject json = communicate.get();
					// getJSONArray throws if the response has no "users" array, so the null check
					// below never sees a missing key.
					JSONArray jsonArray = json.getJSONArray("users");
					
					// Caso o retorno seja sucesso
					if (json.getString("success").equals("1") && jsonArray != null && jsonArray.length() > 0) {
						db.beginTransaction();
						for (int i=0; i < jsonArray.length(); i++) {
							try {
								// Every fetched user is stored with DISTANCE '0' and FRIEND 'NO';
								// the other nine values are bound as parameters in column order.
								String insertDatabase = "INSERT INTO users(UNIQUE_ID,NAME,VISUALIZATIONS," + "GENDER,RELATIONSHIP,ORIENTATION,AGE,DISTANCE," +
								"TIMESTAMP,DESCRIPTION,FRIEND) VALUES(?,?,?,?,?,?,?,'0',?,?,'NO');";
								Object[] insertValues = new Object[] {
								jsonArray.getJSONObject(i).getString("UNIQUE_ID"),
								jsonArray.getJSONObject(i).getString("NAME"), jsonArray.getJSONObject(i).getString("VISUALIZATIONS"),
								jsonArray.getJSONObject(i).getString("GENDER"), jsonArray.getJSONObject(i).getString("RELATIONSHIP"),
								jsonArray.getJSONObject(i).getString("ORIENTATION"), jsonArray.getJSONObject(i).getString("AGE"),
								jsonArray.getJSONObject(i).getString("TIMESTAMP"), jsonArray.getJSONObject(i).getString("DESCRIPTION") };
								// The signed-in profile is never inserted into its own users
								// table.
								if(!jsonArray.getJSONObject(i).getString("UNIQUE_ID").equals(profileId)) {
									db.execSQL(insertDatabase, insertValues);
								}				
							} catch(Exception e) {
								e.printStackTrace();
								AnalyticsUtils.reportException(context, e);
							}
						}
					
						db.setTransactionSuccessful();
						db.endTransaction();
					}
					
					// The second redraw picks up the newly inserted users.
					handlerUI.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					AnalyticsUtils.reportException(context, e);
				}
			}
		});
		
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
	
	public void createSwipeLayout() {
		// The refresh spinner cycles through these five colours while it is showing.
		swipeMessenger.setColorSchemeColors(getResources().getColor(R.color.md_purple_500),getResources().getColor(R.color.md_red_500)
		,getResources().getColor(R.color.orange_500),getResources().getColor(R.color.apptheme_accent)
		,getResources().getColor(R.color.md_light_blue_500));
		
		swipeMessenger.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {				 
				// A pull refresh runs the same local redraw and server fetch as onResume.
				fillInbox();
			}			
		});
	}
}
