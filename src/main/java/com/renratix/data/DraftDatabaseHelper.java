/*
 * Stores drafts as rows of a local SQLite table and reads them back as Draft objects, looked up by
 * id, trip or message. One lazily built instance, tied to the application context, serves the
 * whole process. Each operation gets a writable handle, runs one statement and closes the handle
 * before returning. Inserts, updates and deletes bump an in-memory counter that callers can poll
 * to notice changes. onCreate builds the version 5 schema in one step, while onUpgrade adds
 * columns step by step to files created at older versions.
 */
package com.renratix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renratix.components.RenraTixApplication;
import com.renratix.helpers.Misc;
import com.renratix.models.Draft;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the draft table. Every public method is synchronized and opens the database itself, so one
 * caller's close cannot cut into another's query.
 */
public class DraftDatabaseHelper extends SQLiteOpenHelper {

	public static final String LOG_TAG = "DraftDatabaseHelper";

	/**
	 * Raising this makes SQLite call onUpgrade on existing files, so a new column needs both a
	 * field in onCreate and a new oldVersion block in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "draft";
	private static DraftDatabaseHelper INSTANCE;

	private static final String TABLE_DRAFT = "draft";
	
	/**
	 * Incremented after each insert, update or delete, whether or not a row matched; it lives only
	 * in memory and restarts at 0 with the process.
	 */
	private long dataVersion = 0;

	private DraftDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Class-level synchronization stops two threads from each building a helper; the application
	 * context is used so no activity is kept alive by the singleton.
	 */
	public static synchronized DraftDatabaseHelper getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new DraftDatabaseHelper(RenraTixApplication.getAppContext());	
		}
		return INSTANCE;
	}
	
	/**
	 * Hors version documentée dans la base de données
	 */
	public synchronized long getDataVersion() {
		return dataVersion;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "Init database tables");

		// A fresh install gets the full version 5 table here and onUpgrade never runs, so these
		// columns must match everything the upgrade steps add.
		db.execSQL(
				"CREATE TABLE " + TABLE_DRAFT + "(" +
				"id INTEGER PRIMARY KEY, " +
				"tripId INTEGER, " +
				"date TEXT NOT NULL, " +
				"title TEXT, " +
				"content TEXT, " +
				"locationId INTEGER, " +
				"locationPlace TEXT, " +
				"bubbleIconResId INTEGER, " +
				"bubbleDistance INTEGER, " +
				"bubbleAbsDay INTEGER, " +
				"bubbleAbsMonth INTEGER, " +
				"bubbleRelDay TEXT, " +
				"bubbleRelPeriod TEXT, " +
				"bubbleRelDay1 TEXT, " +
				"bubbleRelDay2 TEXT, " +
				"bubbleIconName TEXT, " +
				"locationLatitude TEXT, " +
				"locationLongitude TEXT, " +
				"locationZoom INTEGER, " +
				"messageId INTEGER" +
				")"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are independent ifs, not else-ifs, so an old file runs every later step in
		// order; for example oldVersion 3 skips the first two blocks and adds locationLatitude,
		// locationLongitude, locationZoom and then messageId.
		if (oldVersion < 2) {
			Log.i(LOG_TAG, "Migrate database tables to v2");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleIconResId INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleDistance INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleAbsDay INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleAbsMonth INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleRelDay TEXT");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleRelPeriod TEXT");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleRelDay1 TEXT");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleRelDay2 TEXT");
		}
		if (oldVersion < 3) {
			Log.i(LOG_TAG, "Migrate database tables to v3");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN bubbleIconName TEXT");
		}
		if (oldVersion < 4) {
			Log.i(LOG_TAG, "Migrate database tables to v4");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN locationLatitude TEXT");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN locationLongitude TEXT");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN locationZoom INTEGER");
		}
		if (oldVersion < 5) {
			Log.i(LOG_TAG, "Migrate database tables to v5");
			db.execSQL("ALTER TABLE " + TABLE_DRAFT + " ADD COLUMN messageId INTEGER");
		}
	}

	/**
	 * Columns are looked up by name, so the physical column order, which differs between fresh and
	 * upgraded tables, does not matter; latitude and longitude come back from TEXT through
	 * Misc.parseDouble with 0.0 as the default.
	 */
	private Draft createDraftFromCursor(Cursor cursor) {
		return new Draft(
				cursor.getInt(cursor.getColumnIndex("id")),
				cursor.getInt(cursor.getColumnIndex("tripId")),
				cursor.getString(cursor.getColumnIndex("date")),
				cursor.getString(cursor.getColumnIndex("title")),
				cursor.getString(cursor.getColumnIndex("content")),
				cursor.getLong(cursor.getColumnIndex("locationId")),
				cursor.getString(cursor.getColumnIndex("locationPlace")),
				cursor.getInt(cursor.getColumnIndex("bubbleDistance")),
				cursor.getInt(cursor.getColumnIndex("bubbleAbsDay")),
				cursor.getInt(cursor.getColumnIndex("bubbleAbsMonth")),
				cursor.getString(cursor.getColumnIndex("bubbleRelDay")),
				cursor.getString(cursor.getColumnIndex("bubbleRelPeriod")),
				cursor.getString(cursor.getColumnIndex("bubbleRelDay1")),
				cursor.getString(cursor.getColumnIndex("bubbleRelDay2")),
				cursor.getString(cursor.getColumnIndex("bubbleIconName")),
				Misc.parseDouble(cursor.getString(cursor.getColumnIndex("locationLatitude")), 0.0d),
				Misc.parseDouble(cursor.getString(cursor.getColumnIndex("locationLongitude")), 0.0d),
				cursor.getInt(cursor.getColumnIndex("locationZoom")),
				cursor.getInt(cursor.getColumnIndex("messageId"))
		);
	}

	public synchronized void deleteDraftById(int draftId) {
		// Id 0 stands for a draft that was never stored, so the call returns without opening the
		// database or bumping the counter.
		if(draftId == 0) return;

		SQLiteDatabase db = this.getWritableDatabase();
		Log.v(LOG_TAG, "DELETE draft WHERE ... ");
		db.delete(TABLE_DRAFT, "id = ?", new String[]{String.valueOf(draftId)});
		db.close();

		dataVersion++;
	}
	
	/**
	 * There is no zero guard here, so tripId 0 deletes every draft stored with tripId 0.
	 */
	public synchronized void deleteDraftByTrip(int tripId) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.v(LOG_TAG, "DELETE draft WHERE ... ");
		db.delete(TABLE_DRAFT, "tripId = ?", new String[]{String.valueOf(tripId)});
		db.close();

		dataVersion++;
	}

	/**
	 * Same as by trip, keyed on messageId; passing 0 removes drafts whose messageId is 0.
	 */
	public synchronized void deleteDraftByMessage(int messageId) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.v(LOG_TAG, "DELETE draft WHERE ... ");
		db.delete(TABLE_DRAFT, "messageId = ?", new String[]{String.valueOf(messageId)});
		db.close();

		dataVersion++;
	}

	public synchronized List<Draft> getDraftByTrip(int tripId, boolean orderDesc) {
		List<Draft> list = new ArrayList<>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Ids are assigned by SQLite on insert, so sorting on id orders drafts by when they were
		// added.
		String sortOrder = (orderDesc) ? "id DESC" : "id ASC";
		Cursor cursor = db.query(TABLE_DRAFT, null, "tripId = ?", new String[]{String.valueOf(tripId)}, null, null, sortOrder);

		// An empty result makes moveToFirst return false, so the caller gets an empty list, never
		// null.
		if (cursor.moveToFirst()) {
			do {
				list.add(createDraftFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return list;
	}
	
	public synchronized Draft getDraftById(int id) {
		Draft note = null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_DRAFT, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
		// Returns null when no row has this id; id is the primary key, so at most one row matches.
		if (cursor.moveToFirst()) {
			note = createDraftFromCursor(cursor);
		}
		cursor.close();
		db.close();

		return note;
	}

	public synchronized List<Draft> getDraftByMessage(int messageId) {
		List<Draft> list = new ArrayList<>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_DRAFT, null, "messageId = ?", new String[]{String.valueOf(messageId)}, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				list.add(createDraftFromCursor(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return list;
	}

	/**
	 * The id column is left out so SQLite assigns it; the new key is written back into the passed
	 * Draft.
	 */
	public synchronized void addDraft(Draft note) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("tripId", note.tripId);
		values.put("date", note.date);
		values.put("title", note.title);
		values.put("content", note.content);
		values.put("locationId", note.locationId);
		values.put("locationPlace", note.locationPlace);
		values.put("bubbleDistance", note.bubbleDistance);
		values.put("bubbleAbsDay", note.bubbleAbsDay);
		values.put("bubbleAbsMonth", note.bubbleAbsMonth);
		values.put("bubbleRelDay", note.bubbleRelDay);
		values.put("bubbleRelPeriod", note.bubbleRelPeriod);
		values.put("bubbleRelDay1", note.bubbleRelDay1);
		values.put("bubbleRelDay2", note.bubbleRelDay2);
		values.put("bubbleIconName", note.bubbleIconName);
		// Coordinates are stored as text from String.valueOf, for example 45.5 becomes "45.5", and
		// parsed back when read.
		values.put("locationLatitude", String.valueOf(note.locationLatitude));
		values.put("locationLongitude", String.valueOf(note.locationLongitude));
		values.put("locationZoom", note.locationZoom);
		values.put("messageId", note.messageId);

		Log.v(LOG_TAG, "INSERT INTO draft");
		// SQLiteDatabase.insert returns -1 on failure, so note.id becomes -1 rather than staying 0
		// in that case.
		note.id = (int) db.insert(TABLE_DRAFT, null, values);
		db.close();
		
		dataVersion++;
	}

	public synchronized boolean updateDraft(Draft note) {
		// A zero id means the draft was never inserted, so there is no row to update and false is
		// returned at once.
		if (note.id == 0) return false;

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("tripId", note.tripId);
		values.put("date", note.date);
		values.put("title", note.title);
		values.put("content", note.content);
		values.put("locationId", note.locationId);
		values.put("locationPlace", note.locationPlace);
		values.put("bubbleDistance", note.bubbleDistance);
		values.put("bubbleAbsDay", note.bubbleAbsDay);
		values.put("bubbleAbsMonth", note.bubbleAbsMonth);
		values.put("bubbleRelDay", note.bubbleRelDay);
		values.put("bubbleRelPeriod", note.bubbleRelPeriod);
		values.put("bubbleRelDay1", note.bubbleRelDay1);
		values.put("bubbleRelDay2", note.bubbleRelDay2);
		values.put("bubbleIconName", note.bubbleIconName);
		values.put("locationLatitude", String.valueOf(note.locationLatitude));
		values.put("locationLongitude", String.valueOf(note.locationLongitude));
		values.put("locationZoom", note.locationZoom);
		values.put("messageId", note.messageId);

		Log.v(LOG_TAG, "UPDATE draft where ... ");
		// Every column but id is overwritten from the Draft, so fields left unset on it replace
		// the stored values.
		int rowCount = db.update(TABLE_DRAFT, values, "id = ?", new String[]{String.valueOf(note.id)});
		db.close();
		
		dataVersion++;

		// False means no row had this id, even though the counter above was still bumped.
		return (rowCount > 0) ? true : false;
	}

	public synchronized int countDraftByTrip(long tripId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The numeric tripId is placed into the SQL text rather than bound as an argument.
		String countQuery = "SELECT COUNT(*) FROM " + TABLE_DRAFT + " WHERE tripId = " + tripId;
		Log.v(LOG_TAG, countQuery);
		Cursor cursor = db.rawQuery(countQuery, null);
		// COUNT(*) returns exactly one row even when nothing matches, so reading column 0 gives 0
		// for an unknown trip.
		cursor.moveToFirst();

		int count = cursor.getInt(0);
		cursor.close();

		return count;
	}
	
	/**
	 * Force une vérification de version pour faire l'upgrade de la base.
	 */
	public synchronized void forceVersionCheck() {
		// Opening the writable database makes SQLite compare the file's version with 5 and run
		// onCreate or onUpgrade if needed; the handle is then closed like every other call.
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
}
