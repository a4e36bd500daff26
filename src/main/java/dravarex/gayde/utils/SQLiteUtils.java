/*
 * Static helpers for the app's SQLite databases: opening the private database, building the
 * schema, running a statement in the background, checking and logging tables, and writing one
 * cursor row to the log. createDatabaseTables takes the main database and a separate message
 * database, holds a transaction on each while it builds tables, then lists the main database's
 * tables through logExistentTables. execSQL hands its statement to a new thread, so the caller
 * goes on before the statement has run, and nothing orders it against later calls.
 */
package dravarex.gayde.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SQLiteUtils{

	/**
	 * Logs one row as its column values, each followed by a pipe; for example, the columns 7, NULL
	 * and "ab" give "7||ab|". Each value passes through TextUtils.ellipsis with a limit of 140.
	 * Exceptions are caught and logged rather than thrown.
	 */
	public static void printRegister(Cursor c,int position){
		try{
    		String row = "";
	    	String field = "";
	    	// Cursor.move is relative, so position is an offset from the current row, not an
	    	// absolute index; a fresh cursor sits at -1, and move(1) lands on row 0.
	    	c.move(position);
			for (int i=0;i<c.getColumnCount();i++){
				// Each value is read by its stored SQLite type, and NULL or an unknown type prints
				// as an empty field.
				switch (c.getType(i)) {
		        case Cursor.FIELD_TYPE_NULL:
		        	field = "";
		            break;
		        case Cursor.FIELD_TYPE_INTEGER:
	        		field = TextUtils.ellipsis(String.valueOf(c.getInt(i)), 140);
		            break;
		        case Cursor.FIELD_TYPE_FLOAT:
		        	field = TextUtils.ellipsis(String.valueOf(c.getFloat(i)), 140);
		            break;
		        case Cursor.FIELD_TYPE_STRING:
	        		field = TextUtils.ellipsis(c.getString(i), 140);
		            break;
		        case Cursor.FIELD_TYPE_BLOB:
	        		field = TextUtils.ellipsis(String.valueOf(c.getBlob(i)), 140);
		            break;
		        default:
		        	field = "";
		            break;
		        }
				row+=field+"|";
			}
			Log.i("REGISTER PRINT", row);
    	}catch(Exception e){
    		Log.e("Error", e.getMessage());
    	}
	}
	
	/**
	 * Callers must keep the returned handle, because assigning to the db parameter does not change
	 * the caller's variable.
	 */
	public static SQLiteDatabase openDatabase(final Context ctx,SQLiteDatabase db){
		db = ctx.openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
		return db;
	}
	
	/**
	 * The statement runs in its own transaction on a new maximum-priority thread, so any exception
	 * is thrown on that thread and not to the caller.
	 */
	public static void execSQL(final Context ctx,final SQLiteDatabase db,final String sql){
		Thread statementTh = new Thread(new Runnable() {
			@Override
			public void run() {
				do{
					db.beginTransaction();
					db.execSQL(sql);
					db.setTransactionSuccessful();
					db.endTransaction();
				}while(!db.isOpen());
			}
		});
		statementTh.setPriority(Thread.MAX_PRIORITY);
		statementTh.start();
	}
	
	/**
	 * Every table is created only if absent, so repeated calls keep existing rows, except channels
	 * and rssNews, which are dropped and rebuilt empty on each call. Only messages goes into
	 * msgDB; all the other tables go into db.
	 */
	public static void createDatabaseTables(SQLiteDatabase msgDB,SQLiteDatabase db){
		msgDB.beginTransaction();
		db.beginTransaction();
		//PLACES
		db.execSQL("CREATE TABLE IF NOT EXISTS places( " +
				"'ID' Integer," +
				"'TYPE' Text NOT NULL," +
				"'NAME' Text NOT NULL," +
				"'LATITUDE' Real NOT NULL," +
				"'LONGITUDE' Real NOT NULL," +
				"'ADDRESS' Text NOT NULL," +
				"'CITY' Text NOT NULL," +
				"'TELEPHONE' Text," +
				"'WEBSITE' Text," +
				"'DESCRIPTION_TITLE' Text," +
				"'DESCRIPTION' Text," +
				"'REVIEW' Real DEFAULT 0" +
				");");
		//SUGGESTIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS suggestions( " +
				"'ID' Integer," +
				"'NAME' Text NOT NULL," +
				"'ADDRESS' Text NOT NULL," +
				"'CITY' Text NOT NULL" +
				");");
		//SUGGESTIONS EVENTS
		db.execSQL("CREATE TABLE IF NOT EXISTS suggestions_events( " +
				"'ID' Integer," +
				"'NAME' Text NOT NULL," +
				"'ADDRESS' Text NOT NULL," +
				"'LATITUDE' Real NOT NULL," +
				"'LONGITUDE' Real NOT NULL," +
				"'CITY' Text NOT NULL" +
				");");
		//CHANNELS
		db.execSQL("DROP TABLE IF EXISTS rssNews;");
		// rssNews, dropped just above, is recreated further down, so neither cached news nor
		// channel rows outlive this call.
		db.execSQL("DROP TABLE IF EXISTS channels;");
		db.execSQL("CREATE TABLE IF NOT EXISTS channels( 'ID' INT NOT NULL," +
				"'ID_YOUTUBE' TEXT," +
				"'LANGUAGE' TEXT NOT NULL," +
				"'LINK' TEXT NOT NULL," +
				"'NAME' TEXT NOT NULL," +
				"'TYPE' TEXT NOT NULL," +
				"'ID_YOUTUBE_PLAYLIST' TEXT," +
				"'LOGO' TEXT," +
				"'ENABLED' TEXT NOT NULL" +
				");");
		//NEWS
		db.execSQL("CREATE TABLE IF NOT EXISTS rssNews( 'SOURCE' TEXT NOT NULL," +
				"'TITLE' DATETIME NOT NULL," +
				"'PUBDATE' DATETIME NOT NULL," +
				"'DESCRIPTION' TEXT NOT NULL," +
				"'LINK' TEXT NOT NULL," +
				"'THUMBNAIL' TEXT NOT NULL" +
				");");
		//EVENTS
		db.execSQL("CREATE TABLE IF NOT EXISTS  events ('ID'\tInteger NOT NULL," +
				"'ID_PLACES'\tInteger," +
				"'ID_AUTHOR'\tInteger," +
				"'TITLE'\tText NOT NULL," +
				"'SHORT_DESCRIPTION'\tText," +
				"'DESCRIPTION'\tText NOT NULL," +
				"'DATE_START'\tDateTime NOT NULL," +
				"'DATE_END'\tDateTime NOT NULL," +
				"'ADDRESS'\tText NOT NULL," +
				"'CITY'\tText NOT NULL," +
				"'TICKETS_REMAINING'\tInteger," +
				"'TICKETS_TOTAL'\tInteger," +
				"'PRICE'\tReal," +
				"'LATITUDE'\tREAL," +
				"'LONGITUDE'\tREAL," +
				"'ADVERTISEMENT'\tTEXT" +
				");");
		//EVENT INVITATIONS
		db.execSQL("CREATE TABLE IF NOT EXISTS event_invitations(ID_EVENTS Integer NOT NULL," +
				"'ID_USERS' Text NOT NULL," +
				"GOING Integer NOT NULL" +
				");");
		//USERS
		//User friends
		db.execSQL("CREATE TABLE IF NOT EXISTS friends(ID_FRIEND1 Text NOT NULL," +
				"ID_FRIEND2 Text NOT NULL," +
				"FRIENDS Int NOT NULL," +
				"NAME Text NOT NULL," +
				"TIMESTAMP DATETIME NOT NULL" +
				");");
		// Visited places
		db.execSQL("CREATE TABLE IF NOT EXISTS visited_places('ID' Integer NOT NULL," +
				"'NAME' Text NOT NULL," +
				"'CITY' Text NOT NULL" +
				");");
		//Users nearby
		db.execSQL("CREATE TABLE IF NOT EXISTS users('UNIQUE_ID' Text NOT NULL," +
				"'NAME' Text NOT NULL," +
				"'VISUALIZATIONS' Integer NOT NULL," +
				"'GENDER' Text," +
				"'RELATIONSHIP' Text," +
				"'ORIENTATION' Text," +
				"'AGE' Text," +
				"'DISTANCE' Numeric," +
				"'TIMESTAMP' BLOB," +
				"'DESCRIPTION' TEXT," +
				"'FRIEND' TEXT DEFAULT 'NO'" +
				");");
		// Friend requests
		db.execSQL("CREATE TABLE IF NOT EXISTS friendRequests('ID_USER' Integer PRIMARY KEY NOT NULL" +
				");");
		//REVIEWS
		db.execSQL("CREATE TABLE IF NOT EXISTS reviews('ID' Integer," +
				"'ID_PLACES' Integer," +
				"'ID_USERS' Integer," +
				"'TIMESTAMP' DATETIME," +
				"'REVIEW' Text," +
				"'RATE' Integer," +
				"'NAME' Text" +
				");");
		//FAVORITES
		db.execSQL("CREATE TABLE IF NOT EXISTS favorites('ID_PLACES' Integer" +
				");");
		//MESSAGES
		msgDB.execSQL("CREATE TABLE IF NOT EXISTS messages( " +
				"'ID' TEXT NOT NULL," +
				"'DIRECTION' TEXT NOT NULL," +
				"'MESSAGE' TEXT NOT NULL," +
				"'READ' TEXT," +
				"'DATETIME' DATETIME DEFAULT CURRENT_TIMESTAMP," +
				"'SENT' Integer DEFAULT 0" +
				");");
		// db commits before msgDB; the two transactions are independent, not one atomic unit.
		db.setTransactionSuccessful();
		db.endTransaction();
		msgDB.setTransactionSuccessful();
		msgDB.endTransaction();
		logExistentTables(db);
	}
	
	public static void logExistentTables(SQLiteDatabase db){
		db.beginTransaction();
		// Column 1 of sqlite_master is the object name, so each table's name is logged, including
		// any system tables listed there.
		Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
		if (cursor.moveToFirst()) {
			do {
				Log.i("TABLE", cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Removes places with all its rows; createDatabaseTables recreates it empty.
	 */
	public static void dropPlacesTable(final SQLiteDatabase db){
		db.beginTransaction();
		db.execSQL("DROP TABLE IF EXISTS places");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns true when any sqlite_master entry has a matching tbl_name; DISTINCT folds a table
	 * and its indexes into one row. The name is bound as a parameter and compared exactly.
	 */
	public static boolean checkTableExistence(final SQLiteDatabase db,String tablename){
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tablename)});
		if(cursor!=null) {
			if(cursor.getCount()>0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
}
