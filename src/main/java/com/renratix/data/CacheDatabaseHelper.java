/*
 * Keeps a local SQLite cache of trips with their messages, answers and feedback, plus users,
 * events, a received-order trip list, journeys with their nights, crossroads, cards and
 * currencies, and per-location daily weather. All callers share one lazily built instance. Most
 * methods take the instance monitor, open the database with getWritableDatabase, run one query or
 * one transaction, and close it again. Readers map cursor columns by name into model objects,
 * while the add...List methods only insert, so replacing cached data means deleting old rows
 * before adding new ones. Trip, message, answer, feedback and user writes raise tripDataVersion;
 * journey, night, crossroad, card, currency and weather writes raise journeyDataVersion.
 */
package com.renratix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renratix.components.RenraTixApplication;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.models.Answer;
import com.renratix.models.Event;
import com.renratix.models.Feedback;
import com.renratix.models.Message;
import com.renratix.models.Trip;
import com.renratix.models.TripLight;
import com.renratix.models.User;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Crossroad;
import com.renratix.models.journey.Currency;
import com.renratix.models.journey.Journey;
import com.renratix.models.journey.Night;
import com.renratix.models.weather.WeatherToday;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, whose getWritableDatabase compares the version stored in the file with
 * DATABASE_VERSION and runs onCreate or onUpgrade before returning. Because most methods here
 * close the database when done, that check runs again on every reopen. Every public data method is
 * synchronized on this one instance, so reads and writes from different threads run one at a time.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Tag used by every log line here; the verbose lines echo most of the SQL text as it is built,
     * which helps match a query to its reader.
     */
    public static final String LOG_TAG = CacheDatabaseHelper.class.getSimpleName();

    /**
     * Built on the first getInstance call and kept for the life of the process. Only the private
     * constructor creates one, so all callers share the same version counters and the same
     * instance lock.
     */
    private static CacheDatabaseHelper INSTANCE = null;

    // table names
    @Deprecated
    private static final String TABLE_IDENTITY = "identity";
    @Deprecated
    private static final String TABLE_TRIP_TAG = "tripTag";
    /**
     * Table names are joined straight into DDL and query text. Renaming one changes the schema, so
     * a rename must come with a DATABASE_VERSION increase, or existing databases keep the old
     * table and queries against the new name fail.
     */
    private static final String TABLE_TRIP = "trip";
    /**
     * Holds several separately added trip lists at once, told apart by the internalFilter column
     * that addTripLightList fills and getLightTripByReceivedOrder filters on.
     */
    private static final String TABLE_TRIP_LIGHT = "tripLight";
    private static final String TABLE_MESSAGE = "message";
    private static final String TABLE_ANSWER = "answer";
    private static final String TABLE_USER = "user";
    private static final String TABLE_FEEDBACK = "feedback";
    /**
     * Event rows get an AUTOINCREMENT internalId so the readers can return them by insertion
     * order.
     */
    private static final String TABLE_EVENT = "event";

    /**
     * Journey tables. Each child table (night, crossroad, card, currency) carries a journeyId
     * column tying its rows to a journey, but no foreign key enforces the link. Deleting a journey
     * therefore leaves its children unless they are deleted separately.
     */
    private static final String TABLE_JOURNEY = "journey";
    private static final String TABLE_NIGHT = "night";
    private static final String TABLE_CROSSROAD= "crossroad";
    private static final String TABLE_CARD = "card";
    private static final String TABLE_CURRENCY = "currency";

    /**
     * Weather rows are looked up by locationId, dateDay and a freshness test on callTimestamp. The
     * table has no key, so repeated inserts accumulate until deleteOutdatedWeatherToday or
     * deleteAllWeatherToday removes them.
     */
    private static final String TABLE_WEATHER_TODAY = "weatherToday";

    // Database details
    private static final int DATABASE_VERSION = 62;
    /**
     * Name of the database file SQLiteOpenHelper opens in the app's database directory. When that
     * file does not exist yet, the first open runs onCreate to build the schema.
     */
    private static final String DATABASE_NAME = "paper";

    // datas
    private long tripDataVersion = 0;
    /**
     * Together with tripDataVersion above, this is a change counter held only in memory. It
     * restarts at 0 in each new process and is never written to the database. Every journey,
     * night, crossroad, card, currency and weather write increments it, even when no row changed.
     * A caller that saved an earlier value and now reads a larger one knows one of those writes
     * ran in between.
     */
    private long journeyDataVersion = 0;

    /**
     * Private so that getInstance is the only way to get a helper. The null factory makes
     * SQLiteOpenHelper use its default cursor factory. Passing DATABASE_VERSION is what drives the
     * onCreate/onUpgrade check on each open.
     */
    private CacheDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Singleton method
     * @return the instance, declare it if empty
     */
    public static synchronized CacheDatabaseHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CacheDatabaseHelper(RenraTixApplication.getAppContext());
        }
        return INSTANCE;
    }

    /**
     * Retrieve token version of all trip tables
     */
    public synchronized long getTripDataVersion() {
        return tripDataVersion;
    }

    /**
     * Retrieve token version of all journey tables
     */
    public synchronized long getJourneyDataVersion() {
        return journeyDataVersion;
    }

    /**
     * SQLiteOpenHelper calls this inside getWritableDatabase when the database file is new, and
     * onUpgrade calls it directly after dropping everything. It creates thirteen tables. Only
     * tripLight and event get an AUTOINCREMENT internalId primary key, which records insertion
     * order. No other table has a primary key or unique constraint, so the same id can be stored
     * any number of times.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(LOG_TAG, "DatabaseHelper.onCreate()");

        // create tables
        Log.v(LOG_TAG, "CREATE ALL TABLES");
        // Flags such as liked, canLike, subscribed and canSubscribe are INTEGER columns.
        // addTripList writes them as 1 or 0, and createTripFromCursor reads them back as non-zero
        // tests. realUrl, title, bubble, status and format are NOT NULL, so insert refuses a Trip
        // that lacks any of them.
        db.execSQL("CREATE TABLE " + TABLE_TRIP
                + "(" +
                " id INTEGER" +
                ", realUrl TEXT NOT NULL" +
                ", title TEXT NOT NULL" +
                ", coverUrl TEXT" +
                ", coverColor TEXT" +
                ", vignetteUrl TEXT" +
                ", vignetteColor TEXT" +
                ", dateString TEXT" +
                ", private INTEGER" +
                ", bubble TEXT NOT NULL" +
                ", status TEXT NOT NULL" +
                ", summary TEXT" +
                ", startedAt TEXT" +
                ", endedAt TEXT" +
                ", monthStartedAt TEXT" +
                ", duration TEXT" +
                ", push INTEGER" +
                ", answer INTEGER" +
                ", authorId INTEGER" +
                ", ownerId INTEGER" +
                ", countryList TEXT" +
                ", deletedAt TEXT" +
                ", nSubscription INTEGER" +
                ", format TEXT NOT NULL" +
                ", liked INTEGER" +
                ", likes INTEGER" +
                ", canLike INTEGER" +
                ", subscribed INTEGER" +
                ", canSubscribe INTEGER" +
                " )"
        );

        // internalFilter names the list a row was added under. internalId grows with each insert
        // and is restarted by resetTripLightTable, so within one filter it gives the order items
        // were added in. dateString and authorLogin are NOT NULL here, unlike in the trip table.
        db.execSQL("CREATE TABLE " + TABLE_TRIP_LIGHT
                + "(" +
                " internalId INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", internalFilter TEXT NOT NULL" +
                ", id INTEGER" +
                ", realUrl TEXT NOT NULL" +
                ", title TEXT NOT NULL" +
                ", coverUrl TEXT" +
                ", coverColor TEXT" +
                ", vignetteUrl TEXT" +
                ", vignetteColor TEXT" +
                ", dateString TEXT NOT NULL" +
                ", duration TEXT" +
                ", authorId INTEGER" +
                ", authorLogin TEXT NOT NULL" +
                ", lastStepPublishedAgo TEXT" +
                " )"
        );

        // position orders messages inside one trip for getMessageByTrip. The answer column is the
        // one updateMessageCommentCount sets or adds to. type, status, title and text are NOT
        // NULL.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE
                + "(" +
                " id INTEGER" +
                ", tripId INTEGER" +
                ", type TEXT NOT NULL" +
                ", position INTEGER" +
                ", answer INTEGER" +
                ", status TEXT NOT NULL" +
                ", authorId INTEGER" +
                ", editable INTEGER" +
                ", title TEXT NOT NULL" +
                ", text TEXT NOT NULL" +
                ", bubble TEXT" +
                ", location TEXT" +
                ")"
        );

        // Answers point at a message through messageId, and feedback below points at an answer
        // through answerId. The delete-by-parent methods clear one level at a time: deleting a
        // message's answers leaves their feedback rows in place.
        db.execSQL("CREATE TABLE " + TABLE_ANSWER
                + "(" +
                " id INTEGER" +
                ", messageId INTEGER" +
                ", position INTEGER" +
                ", text TEXT NOT NULL" +
                ", createdAt TEXT NOT NULL" +
                ", name TEXT" +
                ", authorId INTEGER" +
                ")"
        );

        db.execSQL("CREATE TABLE " + TABLE_FEEDBACK
                + "(" +
                " id INTEGER" +
                ", answerId INTEGER" +
                ", position INTEGER" +
                ", text TEXT NOT NULL" +
                ", createdAt TEXT NOT NULL" +
                ", name TEXT" +
                ", authorId INTEGER" +
                ")"
        );

        // Only login is NOT NULL. updateUsers decides between UPDATE and INSERT by matching the id
        // column.
        db.execSQL("CREATE TABLE " + TABLE_USER
                + "(" +
                " id INTEGER" +
                ", login TEXT NOT NULL" +
                ", avatarLink TEXT" +
                ", avatarDefault TEXT" +
                ", fullName TEXT" +
                ", place TEXT" +
                ", license TEXT" +
                ", birthdate TEXT" +
                ", nCountry INTEGER" +
                ", nPlace INTEGER" +
                ", gender TEXT" +
                ", bio TEXT" +
                ")"
        );

        // params and users are single text columns, filled from Event.getParams and getUsers and
        // handed back through setParams and setUsers when read.
        db.execSQL("CREATE TABLE " + TABLE_EVENT
                + "(" +
                " internalId INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", id INTEGER" +
                ", qName TEXT" +
                ", date TEXT" +
                ", message TEXT" +
                ", url TEXT" +
                ", image TEXT" +
                ", params TEXT" +
                ", users TEXT" +
                ")"
        );

        // peopleDetails, cards, currencies and budgetDetails are single TEXT columns filled from
        // Journey getters and restored through its setters. beginAt and endAt are stored as text,
        // compared as text by getAllJourneyInRange, and sorted as text by getAllJourneyByDateOrId.
        db.execSQL("CREATE TABLE " + TABLE_JOURNEY
                + "(" +
                " id INTEGER" +
                ", url TEXT NOT NULL" +
                ", realUrl TEXT NOT NULL" +
                ", name TEXT" +
                ", beginAt TEXT" +
                ", endAt TEXT" +
                ", dateString TEXT" +
                ", days INTEGER" +
                ", people INTEGER" +
                ", peopleDetails TEXT" +
                ", cards TEXT" +
                ", coverUrl TEXT" +
                ", currencies TEXT" +
                ", mainColor TEXT" +
                ", predominantColor TEXT" +
                ", edgingColor TEXT" +
                ", budgetDetails TEXT" +
                ")"
        );

        // Links a journey and a day number to a cardId. getNightMapByJourneyId keys its result by
        // day, so only one row per journey and day survives in that map.
        db.execSQL("CREATE TABLE " + TABLE_NIGHT
                + "(" +
                " journeyId INTEGER" +
                ", day INTEGER" +
                ", cardId INTEGER" +
                ")"
        );

        // name, cleanName and type are all NOT NULL, so addCrossroadList silently leaves out a
        // crossroad missing any of them.
        db.execSQL("CREATE TABLE " + TABLE_CROSSROAD
                + "(" +
                " journeyId INTEGER" +
                ", id INTEGER" +
                ", name TEXT NOT NULL" +
                ", cleanName TEXT NOT NULL" +
                ", type TEXT NOT NULL" +
                ")"
        );

        // Four place blocks (startIn, startOut, finishIn, finishOut) share one eight-column
        // layout. Latitude and longitude are TEXT and are parsed back to double when read; day
        // fields are INTEGER. A new column has to be added here, in getCardFieldList, in
        // addCardList, in both card readers and with a DATABASE_VERSION increase, all together.
        db.execSQL("CREATE TABLE " + TABLE_CARD
                + "(" +
                " journeyId INTEGER" +
                ", id INTEGER" +
                ", title TEXT" +
                ", priorityTitle TEXT" +
                ", autoTitle TEXT" +
                ", description TEXT" +
                ", url TEXT" +
                ", type TEXT NOT NULL" +
                ", status TEXT" +
                ", cost INTEGER" +
                ", costCurrencyId INTEGER" +
                ", costReference TEXT" +

                ", startInAt TEXT" +
                ", startInPeriod TEXT" +
                ", startInDay INTEGER" +
                ", startInLocationName TEXT" +
                ", startInCrossroad TEXT" +
                ", startInPlaceId TEXT" +
                ", startInLatitude TEXT" +
                ", startInLongitude TEXT" +

                ", startOutAt TEXT" +
                ", startOutPeriod TEXT" +
                ", startOutDay INTEGER" +
                ", startOutLocationName TEXT" +
                ", startOutCrossroad TEXT" +
                ", startOutPlaceId TEXT" +
                ", startOutLatitude TEXT" +
                ", startOutLongitude TEXT" +

                ", finishInAt TEXT" +
                ", finishInPeriod TEXT" +
                ", finishInDay INTEGER" +
                ", finishInLocationName TEXT" +
                ", finishInCrossroad TEXT" +
                ", finishInPlaceId TEXT" +
                ", finishInLatitude TEXT" +
                ", finishInLongitude TEXT" +

                ", finishOutAt TEXT" +
                ", finishOutPeriod TEXT" +
                ", finishOutDay INTEGER" +
                ", finishOutLocationName TEXT" +
                ", finishOutCrossroad TEXT" +
                ", finishOutPlaceId TEXT" +
                ", finishOutLatitude TEXT" +
                ", finishOutLongitude TEXT" +

                ", transportRound TEXT" +
                ", transportMode TEXT" +
                ")"
        );

        // rate is TEXT and is passed to and from Currency as a string. name and qName are NOT
        // NULL.
        db.execSQL("CREATE TABLE " + TABLE_CURRENCY
                + "(" +
                " journeyId INTEGER" +
                ", id INTEGER" +
                ", symbol TEXT" +
                ", name TEXT NOT NULL" +
                ", qName TEXT NOT NULL" +
                ", rate TEXT" +
                ")"
        );

        // callTimestamp is compared against a cutoff counted in seconds, so stored values must be
        // seconds too. locationId and dateDay are matched as exact strings.
        db.execSQL("CREATE TABLE " + TABLE_WEATHER_TODAY
                + "(" +
                " locationId TEXT NOT NULL" +
                ", callTimestamp INTEGER" +
                ", dateDay TEXT NOT NULL" +
                ", code INTEGER" +
                ", description TEXT NOT NULL" +
                ", tempMin INTEGER" +
                ", tempMax INTEGER" +
                ")"
        );
    }

    /**
     * SQLiteOpenHelper calls this from getWritableDatabase when the stored version is lower than
     * DATABASE_VERSION. Whatever oldVersion was, all cached content is discarded instead of
     * migrated. The two deprecated table names are dropped as well. IF EXISTS keeps each drop from
     * failing when the table is absent.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(LOG_TAG, "DatabaseHelper.onUpdate()");
        // delete tables datas
        Log.v(LOG_TAG, "DELETE ALL TABLES");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP_LIGHT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDBACK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IDENTITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        // delete journey tables datas
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOURNEY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NIGHT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CROSSROAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENCY);
        // Every drop must finish before onCreate runs, because its CREATE TABLE statements have no
        // IF NOT EXISTS and would fail on a table still present. The deleteAllDataHash calls on
        // TripDataHelper and JourneyDataHelper come last, once the empty schema exists, and so run
        // on the first open after a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER_TODAY);
        // recreate database
        onCreate(db);
        // refresh trip datas
        TripDataHelper.deleteAllDataHash(RenraTixApplication.getAppContext());
        // refresh journey datas
        JourneyDataHelper.deleteAllDataHash(RenraTixApplication.getAppContext());
    }

    /**
     * Empties every current table but keeps the schema. It leaves sqlite_sequence alone, so
     * tripLight and event internalId values keep counting from where they were. Neither
     * data-version counter moves. The deletes are separate statements outside a transaction, so an
     * exception partway leaves earlier tables empty and later ones filled.
     */
    public synchronized void deleteAll() {
        Log.v(LOG_TAG, "DELETE FROM ALL TABLES");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TRIP, null, null);
        db.delete(TABLE_TRIP_LIGHT, null, null);
        db.delete(TABLE_ANSWER, null, null);
        db.delete(TABLE_FEEDBACK, null, null);
        db.delete(TABLE_USER, null, null);
        db.delete(TABLE_MESSAGE, null, null);
        db.delete(TABLE_EVENT, null, null);
        db.delete(TABLE_JOURNEY, null, null);
        db.delete(TABLE_NIGHT, null, null);
        db.delete(TABLE_CROSSROAD, null, null);
        db.delete(TABLE_CARD, null, null);
        db.delete(TABLE_CURRENCY, null, null);
        db.delete(TABLE_WEATHER_TODAY, null, null);
        db.close();
    }


    // Trip

    public synchronized Trip getTripById(int id) {
        // Returns the first row whose id matches, or null when none does. Because the trip table
        // allows duplicate ids, any extra rows with the same id are never seen here. The id is
        // bound as a selection argument instead of being joined into the SQL.
        Trip trip = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_TRIP, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        Log.v(LOG_TAG, "SELECT * FROM trip WHERE id = " + id);
        if (cursor.moveToFirst()) {
            trip = createTripFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return trip;
    }

    /**
     * Lists only the trips whose authorId equals UserHelper.getId(context), in the order SQLite
     * returns them. Trips by other authors stay in the table but are left out. An empty match
     * gives an empty list, never null.
     */
    public synchronized List<Trip> getTrips(Context context) {
        List<Trip> list = new ArrayList<>();
        int userId = UserHelper.getId(context);

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_TRIP, null, "authorId = ?", new String[]{String.valueOf(userId)}, null, null, null);
        Log.v(LOG_TAG, "SELECT * FROM " + TABLE_TRIP + " WHERE authorId = " + userId);
        // moveToFirst is false on an empty result, which skips the do-while entirely. Otherwise
        // the body runs once per row until moveToNext returns false. Every list reader here uses
        // this same pattern.
        if (cursor.moveToFirst()) {
            do {
                list.add(createTripFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Shared by getTripById and getTrips, and expects a cursor already on a row of a SELECT * over
     * the trip table. Arguments are positional, so their order must follow Trip's constructor.
     * Columns are found by name, so table column order does not matter. getColumnIndex returns -1
     * for a name not in the result, which makes the following get call fail.
     */
    private Trip createTripFromCursor(Cursor cursor) {
        Trip trip = new Trip(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("realUrl")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("coverUrl")),
                cursor.getString(cursor.getColumnIndex("coverColor")),
                cursor.getString(cursor.getColumnIndex("vignetteUrl")),
                cursor.getString(cursor.getColumnIndex("vignetteColor")),
                cursor.getString(cursor.getColumnIndex("dateString")),
                cursor.getInt(cursor.getColumnIndex("private")),
                cursor.getString(cursor.getColumnIndex("bubble")),
                cursor.getString(cursor.getColumnIndex("status")),
                cursor.getString(cursor.getColumnIndex("summary")),
                cursor.getString(cursor.getColumnIndex("startedAt")),
                cursor.getString(cursor.getColumnIndex("endedAt")),
                cursor.getString(cursor.getColumnIndex("monthStartedAt")),
                cursor.getString(cursor.getColumnIndex("duration")),
                cursor.getInt(cursor.getColumnIndex("push")),
                cursor.getInt(cursor.getColumnIndex("answer")),
                cursor.getInt(cursor.getColumnIndex("authorId")),
                cursor.getInt(cursor.getColumnIndex("ownerId")),
                cursor.getString(cursor.getColumnIndex("deletedAt")),
                cursor.getInt(cursor.getColumnIndex("nSubscription")),
                cursor.getString(cursor.getColumnIndex("format")),
                cursor.getInt(cursor.getColumnIndex("liked")) != 0,
                cursor.getInt(cursor.getColumnIndex("likes")),
                cursor.getInt(cursor.getColumnIndex("canLike")) != 0,
                cursor.getInt(cursor.getColumnIndex("subscribed")) != 0,
                cursor.getInt(cursor.getColumnIndex("canSubscribe")) != 0
        );
        // countryList is not a constructor argument, so it is applied through the setter after the
        // object is built.
        trip.setCountryList(cursor.getString(cursor.getColumnIndex("countryList")));
        return trip;
    }


    // Feedback

    public synchronized List<Feedback> getFeedbackByAnswer(int answerId) {
        // Reads all feedback for one answer, ordered by id rather than by the position column.
        // answerId is joined into the SQL text as an int.
        List<Feedback> list = new ArrayList<>();

        // The columns are named through getFeedbackFieldList instead of *, so the getColumnIndex
        // lookups below find only the columns in that list.
        String sql = "SELECT " +  getFeedbackFieldList()
                + " FROM " + TABLE_FEEDBACK + " WHERE answerId" + " = " + answerId
                + " ORDER BY id ASC";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Feedback item = new Feedback(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("answerId")),
                        cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getString(cursor.getColumnIndex("text")),
                        cursor.getString(cursor.getColumnIndex("createdAt")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("authorId"))
                );
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    // Message

    public synchronized List<Message> getMessageByTrip(int tripId, boolean reverseOrder) {
        // Returns one trip's messages sorted on position: highest first when reverseOrder is true,
        // lowest first otherwise. For positions 1, 2, 3 with reverseOrder true the list comes back
        // 3, 2, 1. Rows with equal position keep whatever order SQLite yields.
        List<Message> list = new ArrayList<>();

        String sql = "SELECT " +  getMessageFieldList()
                + " FROM " + TABLE_MESSAGE + " WHERE tripId" + " = " + tripId;
        if( reverseOrder ) {
            sql += " ORDER BY position DESC";
        } else {
            sql +=  " ORDER BY position ASC";
        }

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Message item = new Message(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("tripId")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getInt(cursor.getColumnIndex("answer")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("authorId")),
                        cursor.getInt(cursor.getColumnIndex("editable")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("text"))
                );
                // The Message constructor does not take bubble and location, so they are set
                // afterwards. getMessageById and getAllMessages repeat this same mapping and must
                // be changed along with it.
                item.setBubble(cursor.getString(cursor.getColumnIndex("bubble")));
                item.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    // Answer

    public synchronized List<Answer> getAnswerByMessage(int messageId) {
        // Same shape as getFeedbackByAnswer one level up: all answers for one message, in
        // ascending id order rather than by position.
        List<Answer> list = new ArrayList<>();

        String sql = "SELECT " +  getAnswerFieldList()
                + " FROM " + TABLE_ANSWER + " WHERE messageId" + " = " + messageId
                + " ORDER BY id ASC";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Answer item = new Answer(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("messageId")),
                        cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getString(cursor.getColumnIndex("text")),
                        cursor.getString(cursor.getColumnIndex("createdAt")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("authorId"))
                );
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }


    // User

    public synchronized User getUserById(int id) {
        // Returns null when no row has this id. With duplicate ids, only the first row read is
        // used. The two avatar columns are not constructor arguments and are applied by setter.
        User item = null;

        String sql = "SELECT " +  getUserFieldList() +
                " FROM " + TABLE_USER + " WHERE id" + " = " + id;
        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            item = new User(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("login")),
                    cursor.getString(cursor.getColumnIndex("fullName")),
                    cursor.getString(cursor.getColumnIndex("place")),
                    cursor.getString(cursor.getColumnIndex("license")),
                    cursor.getString(cursor.getColumnIndex("birthdate")),
                    cursor.getInt(cursor.getColumnIndex("nCountry")),
                    cursor.getInt(cursor.getColumnIndex("nPlace")),
                    cursor.getString(cursor.getColumnIndex("gender")),
                    cursor.getString(cursor.getColumnIndex("bio"))
            );
            item.setAvatarLink(cursor.getString(cursor.getColumnIndex("avatarLink")));
            item.setAvatarDefault(cursor.getString(cursor.getColumnIndex("avatarDefault")));
        }
        cursor.close();
        db.close();
        return item;
    }

    // Message

    public synchronized Message getMessageById(int id) {
        // Looks up one message by id across all trips and returns null when none matches. With
        // duplicate ids, the first row read wins.
        Message item = null;

        String sql = "SELECT " +  getMessageFieldList() +
                " FROM " + TABLE_MESSAGE + " WHERE id" + " = " + id;
        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            item = new Message(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("tripId")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getInt(cursor.getColumnIndex("position")),
                    cursor.getInt(cursor.getColumnIndex("answer")),
                    cursor.getString(cursor.getColumnIndex("status")),
                    cursor.getInt(cursor.getColumnIndex("authorId")),
                    cursor.getInt(cursor.getColumnIndex("editable")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("text"))
            );
            item.setBubble(cursor.getString(cursor.getColumnIndex("bubble")));
            item.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        }
        cursor.close();
        db.close();
        return item;
    }


    /**
     * Reads every message of every trip. There is no ORDER BY, so the order is whatever SQLite
     * returns. debugTableMessageContent prints its result.
     */
    public synchronized List<Message> getAllMessages() {
        List<Message> list = new ArrayList<>();

        String sql = "SELECT " +  getMessageFieldList()
                + " FROM " + TABLE_MESSAGE;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Message item = new Message(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("tripId")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getInt(cursor.getColumnIndex("answer")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("authorId")),
                        cursor.getInt(cursor.getColumnIndex("editable")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("text"))
                );
                item.setBubble(cursor.getString(cursor.getColumnIndex("bubble")));
                item.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    // Currency

    public synchronized Map<Integer, Currency> getCurrencyMap(int filterByJourneyId) {
        // Builds a map from currency id to Currency for one journey. Rows of other journeys share
        // the table, which is why the journeyId filter is needed. Within one journey, a repeated
        // id keeps only the last row read, because HashMap.put replaces the earlier value.
        Map<Integer, Currency> map = new HashMap<>();

        String sql = "SELECT " +  getCurrencyFieldList() +
                " FROM " + TABLE_CURRENCY + " WHERE journeyId" + " = " + filterByJourneyId;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Currency item = new Currency(
                        cursor.getInt(cursor.getColumnIndex("journeyId")),
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("symbol")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("qName")),
                        cursor.getString(cursor.getColumnIndex("rate"))
                );
                map.put(item.id, item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return map;
    }


    // Journey

    public synchronized List<Journey> getAllJourneyInRange(String rangeDateFrom, String rangeDateTo) {

        // Returns journeys whose span overlaps the range: a journey qualifies when it begins on or
        // before rangeDateTo and ends on or after rangeDateFrom. One that starts before the range
        // and ends inside it is included; one that ends before rangeDateFrom is not. Both tests
        // compare TEXT, so the bounds must use the stored format, and that format must sort as
        // text in time order. A journey with a null beginAt or endAt never matches.
        List<Journey> list = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        // Arguments bind in order, so rangeDateTo fills the beginAt test and rangeDateFrom fills
        // the endAt test. Swapping them would match only journeys that cover the whole range. No
        // order is requested, so rows come back in storage order.
        Cursor cursor = db.query(
                TABLE_JOURNEY, //a. table
                null, //b. column names
                "beginAt <= ? AND endAt >= ?", //c. selections
                new String[]{rangeDateTo, rangeDateFrom}, //d. selection arguments
                null, //e. group by
                null, //f. having
                null); //g. order by

        if (cursor.moveToFirst()) {
            do {
                Journey item = new Journey(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("realUrl")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("beginAt")),
                        cursor.getString(cursor.getColumnIndex("endAt")),
                        cursor.getString(cursor.getColumnIndex("dateString")),
                        cursor.getInt(cursor.getColumnIndex("days")),
                        cursor.getInt(cursor.getColumnIndex("people")),
                        cursor.getString(cursor.getColumnIndex("coverUrl")),
                        cursor.getString(cursor.getColumnIndex("mainColor")),
                        cursor.getString(cursor.getColumnIndex("predominantColor")),
                        cursor.getString(cursor.getColumnIndex("edgingColor"))
                );
                // These four text values are not constructor arguments. Every Journey reader sets
                // them the same way after construction, and the three readers must stay in step.
                item.setPeopleDetails(cursor.getString(cursor.getColumnIndex("peopleDetails")));
                item.setCards(cursor.getString(cursor.getColumnIndex("cards")));
                item.setCurrencies(cursor.getString(cursor.getColumnIndex("currencies")));
                item.setBudgetDetails(cursor.getString(cursor.getColumnIndex("budgetDetails")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Sorts only on beginAt, ascending as text. Rows with equal beginAt come back in no set order,
     * and rows with a null beginAt come first because SQLite sorts NULL lowest.
     */
    public synchronized List<Journey> getAllJourneyByDateOrId() {
        List<Journey> list = new ArrayList<>();

        String sql = "SELECT " +  getJourneyFieldList()
                + " FROM " + TABLE_JOURNEY
        + " ORDER BY beginAt ASC";
        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Journey item = new Journey(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("realUrl")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("beginAt")),
                        cursor.getString(cursor.getColumnIndex("endAt")),
                        cursor.getString(cursor.getColumnIndex("dateString")),
                        cursor.getInt(cursor.getColumnIndex("days")),
                        cursor.getInt(cursor.getColumnIndex("people")),
                        cursor.getString(cursor.getColumnIndex("coverUrl")),
                        cursor.getString(cursor.getColumnIndex("mainColor")),
                        cursor.getString(cursor.getColumnIndex("predominantColor")),
                        cursor.getString(cursor.getColumnIndex("edgingColor"))
                );
                item.setPeopleDetails(cursor.getString(cursor.getColumnIndex("peopleDetails")));
                item.setCards(cursor.getString(cursor.getColumnIndex("cards")));
                item.setCurrencies(cursor.getString(cursor.getColumnIndex("currencies")));
                item.setBudgetDetails(cursor.getString(cursor.getColumnIndex("budgetDetails")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns the first journey row with this id, or null when there is none.
     */
    public synchronized Journey getJourneyById(int id) {
        Journey item = null;

        String sql = "SELECT " +  getJourneyFieldList() +
                " FROM " + TABLE_JOURNEY + " WHERE id" + " = " + id;
        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            item = new Journey(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("realUrl")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("beginAt")),
                    cursor.getString(cursor.getColumnIndex("endAt")),
                    cursor.getString(cursor.getColumnIndex("dateString")),
                    cursor.getInt(cursor.getColumnIndex("days")),
                    cursor.getInt(cursor.getColumnIndex("people")),
                    cursor.getString(cursor.getColumnIndex("coverUrl")),
                    cursor.getString(cursor.getColumnIndex("mainColor")),
                    cursor.getString(cursor.getColumnIndex("predominantColor")),
                    cursor.getString(cursor.getColumnIndex("edgingColor"))
            );
            item.setPeopleDetails(cursor.getString(cursor.getColumnIndex("peopleDetails")));
            item.setCards(cursor.getString(cursor.getColumnIndex("cards")));
            item.setCurrencies(cursor.getString(cursor.getColumnIndex("currencies")));
            item.setBudgetDetails(cursor.getString(cursor.getColumnIndex("budgetDetails")));
        }
        cursor.close();
        db.close();
        return item;
    }


    // Night

    public synchronized Map<Integer, Night> getNightMapByJourneyId(int journeyId) {
        // Maps day number to Night for one journey. The SQL orders by day, but a HashMap does not
        // keep that order, so callers must sort the keys themselves when order matters. Two rows
        // with the same day leave only the later one read in the map.
        Map<Integer, Night> map = new HashMap<>();

        String sql = "SELECT " +  getNightFieldList()
                + " FROM " + TABLE_NIGHT + " WHERE journeyId" + " = " + journeyId
                + " ORDER BY day";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Night item = new Night(
                        cursor.getInt(cursor.getColumnIndex("journeyId")),
                        cursor.getInt(cursor.getColumnIndex("day")),
                        cursor.getInt(cursor.getColumnIndex("cardId"))
                );
                map.put(item.day, item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return map;
    }


    // Card

    public synchronized Map<Integer, Card> getCardMapByJourneyId(int journeyId) {
        // Maps card id to Card for one journey. A repeated id keeps the last row read. Returns an
        // empty map when the journey has no cards.
        Map<Integer, Card> map = new HashMap<>();

        String sql = "SELECT " +  getCardFieldList() +
                " FROM " + TABLE_CARD + " WHERE journeyId" + " = " + journeyId;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                // The positional arguments follow Card's constructor, which takes neither the
                // crossroad values nor autoTitle; those five are set below. Each latitude and
                // longitude column is read as a string and converted by Misc.parseDouble, with 0.0
                // as its second argument.
                Card item = new Card(
                        cursor.getInt(cursor.getColumnIndex("journeyId")),
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("priorityTitle")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("cost")),
                        cursor.getInt(cursor.getColumnIndex("costCurrencyId")),
                        cursor.getString(cursor.getColumnIndex("costReference")),

                        cursor.getString(cursor.getColumnIndex("startInAt")),
                        cursor.getString(cursor.getColumnIndex("startInPeriod")),
                        cursor.getInt(cursor.getColumnIndex("startInDay")),
                        cursor.getString(cursor.getColumnIndex("startInLocationName")),
                        cursor.getString(cursor.getColumnIndex("startInPlaceId")),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startInLatitude")), 0.0),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startInLongitude")), 0.0),

                        cursor.getString(cursor.getColumnIndex("startOutAt")),
                        cursor.getString(cursor.getColumnIndex("startOutPeriod")),
                        cursor.getInt(cursor.getColumnIndex("startOutDay")),
                        cursor.getString(cursor.getColumnIndex("startOutLocationName")),
                        cursor.getString(cursor.getColumnIndex("startOutPlaceId")),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startOutLatitude")), 0.0),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startOutLongitude")), 0.0),

                        cursor.getString(cursor.getColumnIndex("finishInAt")),
                        cursor.getString(cursor.getColumnIndex("finishInPeriod")),
                        cursor.getInt(cursor.getColumnIndex("finishInDay")),
                        cursor.getString(cursor.getColumnIndex("finishInLocationName")),
                        cursor.getString(cursor.getColumnIndex("finishInPlaceId")),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishInLatitude")), 0.0),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishInLongitude")), 0.0),

                        cursor.getString(cursor.getColumnIndex("finishOutAt")),
                        cursor.getString(cursor.getColumnIndex("finishOutPeriod")),
                        cursor.getInt(cursor.getColumnIndex("finishOutDay")),
                        cursor.getString(cursor.getColumnIndex("finishOutLocationName")),
                        cursor.getString(cursor.getColumnIndex("finishOutPlaceId")),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishOutLatitude")), 0.0),
                        Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishOutLongitude")), 0.0),

                        cursor.getString(cursor.getColumnIndex("transportRound")),
                        cursor.getString(cursor.getColumnIndex("transportMode"))
                );
                // addCardList writes these five columns through the matching getters, so this
                // reader, getCardById and that writer must change together.
                item.setStartInCrossroad(cursor.getString(cursor.getColumnIndex("startInCrossroad")));
                item.setStartOutCrossroad(cursor.getString(cursor.getColumnIndex("startOutCrossroad")));
                item.setFinishInCrossroad(cursor.getString(cursor.getColumnIndex("finishInCrossroad")));
                item.setFinishOutCrossroad(cursor.getString(cursor.getColumnIndex("finishOutCrossroad")));
                item.setAutoTitle(cursor.getString(cursor.getColumnIndex("autoTitle")));
                map.put(item.id, item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return map;
    }

    /**
     * Looks up one card by id across every journey. If two journeys store the same card id, the
     * first row read wins. Returns null when nothing matches.
     */
    public synchronized Card getCardById(int id) {
        Card item = null;

        String sql = "SELECT " +  getCardFieldList() +
                " FROM " + TABLE_CARD + " WHERE id" + " = " + id;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            item = new Card(
                    cursor.getInt(cursor.getColumnIndex("journeyId")),
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("priorityTitle")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getString(cursor.getColumnIndex("status")),
                    cursor.getInt(cursor.getColumnIndex("cost")),
                    cursor.getInt(cursor.getColumnIndex("costCurrencyId")),
                    cursor.getString(cursor.getColumnIndex("costReference")),

                    cursor.getString(cursor.getColumnIndex("startInAt")),
                    cursor.getString(cursor.getColumnIndex("startInPeriod")),
                    cursor.getInt(cursor.getColumnIndex("startInDay")),
                    cursor.getString(cursor.getColumnIndex("startInLocationName")),
                    cursor.getString(cursor.getColumnIndex("startInPlaceId")),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startInLatitude")), 0.0),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startInLongitude")), 0.0),

                    cursor.getString(cursor.getColumnIndex("startOutAt")),
                    cursor.getString(cursor.getColumnIndex("startOutPeriod")),
                    cursor.getInt(cursor.getColumnIndex("startOutDay")),
                    cursor.getString(cursor.getColumnIndex("startOutLocationName")),
                    cursor.getString(cursor.getColumnIndex("startOutPlaceId")),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startOutLatitude")), 0.0),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("startOutLongitude")), 0.0),

                    cursor.getString(cursor.getColumnIndex("finishInAt")),
                    cursor.getString(cursor.getColumnIndex("finishInPeriod")),
                    cursor.getInt(cursor.getColumnIndex("finishInDay")),
                    cursor.getString(cursor.getColumnIndex("finishInLocationName")),
                    cursor.getString(cursor.getColumnIndex("finishInPlaceId")),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishInLatitude")), 0.0),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishInLongitude")), 0.0),

                    cursor.getString(cursor.getColumnIndex("finishOutAt")),
                    cursor.getString(cursor.getColumnIndex("finishOutPeriod")),
                    cursor.getInt(cursor.getColumnIndex("finishOutDay")),
                    cursor.getString(cursor.getColumnIndex("finishOutLocationName")),
                    cursor.getString(cursor.getColumnIndex("finishOutPlaceId")),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishOutLatitude")), 0.0),
                    Misc.parseDouble(cursor.getString(cursor.getColumnIndex("finishOutLongitude")), 0.0),

                    cursor.getString(cursor.getColumnIndex("transportRound")),
                    cursor.getString(cursor.getColumnIndex("transportMode"))
            );
            item.setStartInCrossroad(cursor.getString(cursor.getColumnIndex("startInCrossroad")));
            item.setStartOutCrossroad(cursor.getString(cursor.getColumnIndex("startOutCrossroad")));
            item.setFinishInCrossroad(cursor.getString(cursor.getColumnIndex("finishInCrossroad")));
            item.setFinishOutCrossroad(cursor.getString(cursor.getColumnIndex("finishOutCrossroad")));
            item.setAutoTitle(cursor.getString(cursor.getColumnIndex("autoTitle")));
        }
        cursor.close();
        db.close();
        return item;
    }


    // Crossroad

    public synchronized List<Crossroad> getCrossRoadByJourney(int journeyId) {

        // Lists one journey's crossroads with no ORDER BY, so their order is storage order.
        List<Crossroad> list = new ArrayList<>();

        String sql = "SELECT " +  getCrossroadFieldList()
                + " FROM " + TABLE_CROSSROAD + " WHERE journeyId" + " = " + journeyId;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Crossroad item = new Crossroad(
                        cursor.getInt(cursor.getColumnIndex("journeyId")),
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("cleanName")),
                        cursor.getString(cursor.getColumnIndex("type"))
                );
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /*
     * ----------------------------------------------------------------
     * Add item in all tables
     * ----------------------------------------------------------------
     */

    public synchronized void addFeedbackList(List<Feedback> list) {
        // Inserts every item inside one transaction, which avoids a commit per row and makes the
        // batch all-or-nothing when an exception is thrown. SQLiteDatabase.insert returns -1
        // instead of throwing when a row is refused, for example a null text or createdAt against
        // the NOT NULL columns. Such a row is skipped while the rest still commit. Existing rows
        // are not checked, so adding the same list twice stores duplicates.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Feedback item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("answerId", item.answerId);
                values.put("position", item.position);
                values.put("text", item.text);
                values.put("createdAt", item.createdAt);
                values.put("name", item.name);
                values.put("authorId", item.authorId);

                Log.v(LOG_TAG, "INSERT INTO feedback ... ");
                db.insert(TABLE_FEEDBACK, null, values);
            }
            // Marks the transaction for commit. endTransaction in the finally block commits only
            // if this line was reached, and otherwise rolls back every insert in the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        // Runs only when the try block finished without throwing; an escaping exception skips both
        // the close above and this increment. The counter is raised even for an empty list, so a
        // bump signals that a write call ran, not that rows were added.
        tripDataVersion++;
    }

    /**
     * Same transaction, refused-row and duplicate rules as addFeedbackList, applied to the answer
     * table; text and createdAt are NOT NULL here too.
     */
    public synchronized void addAnswerList(List<Answer> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Answer item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("messageId", item.messageId);
                values.put("position", item.position);
                values.put("text", item.text);
                values.put("createdAt", item.createdAt);
                values.put("name", item.name);
                values.put("authorId", item.authorId);

                Log.v(LOG_TAG, "INSERT INTO answer ... ");
                db.insert(TABLE_ANSWER, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        tripDataVersion++;
    }


    /*
     * ----------------------------------------------------------------
     * delete all item on a table
     * ----------------------------------------------------------------
     */

    public synchronized void deleteAllJourney() {
        // Removes only the journey rows. Nights, crossroads, cards and currencies stay until their
        // own delete methods run. Like every delete method below, it raises a version counter even
        // when no row matched.
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_JOURNEY);
        db.delete(TABLE_JOURNEY, null, null);
        db.close();

        journeyDataVersion++;
    }

    /**
     * Empties the night table for every journey at once; deleteNightByJourney removes a single
     * journey's nights.
     */
    public synchronized void deleteAllNight() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_NIGHT);
        db.delete(TABLE_NIGHT, null, null);
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteAllCrossroad() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CROSSROAD);
        db.delete(TABLE_CROSSROAD, null, null);
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteAllCard() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CARD);
        db.delete(TABLE_CARD, null, null);
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteAllCurrency() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CURRENCY);
        db.delete(TABLE_CURRENCY, null, null);
        db.close();

        journeyDataVersion++;
    }

    /**
     * Weather deletions raise journeyDataVersion, the same counter as the journey tables, so
     * readers watching that counter also see weather changes.
     */
    public synchronized void deleteAllWeatherToday() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_WEATHER_TODAY);
        db.delete(TABLE_WEATHER_TODAY, null, null);
        db.close();

        journeyDataVersion++;
    }

    /**
     * Deletes rows fetched more than 48 hours ago. At a current time of 10,000,000 seconds the
     * cutoff is 10,000,000 minus 172,800, which is 9,827,200, and any row with a smaller
     * callTimestamp is removed. The test is strict, so a row exactly at the cutoff stays.
     * getWeatherTodayByDateAndLocation with a 48-hour window wants callTimestamp strictly above
     * its cutoff, so it would not return that row either.
     */
    public synchronized void deleteOutdatedWeatherToday() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_WEATHER_TODAY, "callTimestamp < ?",
                new String[]{ String.valueOf(getWeatherMinSecondTimeStamp(48)) });
        db.close();

        journeyDataVersion++;
    }

    /**
     * Clears all feedback under one answer; the answer row itself stays.
     */
    public synchronized void deleteFeedbackByAnswer(int answerId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_FEEDBACK + " WHERE ... ");
        db.delete(TABLE_FEEDBACK, "answerId = ?", new String[]{String.valueOf(answerId)});
        db.close();

        tripDataVersion++;
    }

    /**
     * Removes every feedback row carrying this id; there may be more than one, since ids are not
     * unique.
     */
    public synchronized void deleteFeedbackById(int feedbackId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_FEEDBACK + " WHERE ... ");
        db.delete(TABLE_FEEDBACK, "id = ?", new String[]{String.valueOf(feedbackId)});
        db.close();

        tripDataVersion++;
    }

    /**
     * Empties the whole feedback table, for all answers.
     */
    public synchronized void deleteFeedback() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_FEEDBACK);
        db.delete(TABLE_FEEDBACK, null, null);
        db.close();

        tripDataVersion++;
    }

    /**
     * Returns how many answer rows delete reported removed, which is 0 when the message had none.
     * Feedback under the removed answers is left in place.
     */
    public synchronized int deleteAnswerByMessage(int messageId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_ANSWER + " WHERE ... ");
        int affectedEntries = db.delete(TABLE_ANSWER, "messageId = ?", new String[]{String.valueOf(messageId)});
        db.close();

        tripDataVersion++;
        return affectedEntries;
    }

    public synchronized void deleteAnswerById(int answerId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_ANSWER + " WHERE ... ");
        db.delete(TABLE_ANSWER, "id = ?", new String[]{String.valueOf(answerId)});
        db.close();

        tripDataVersion++;
    }

    public synchronized void deleteAnswer() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_ANSWER);
        db.delete(TABLE_ANSWER, null, null);
        db.close();

        tripDataVersion++;
    }

    /**
     * Removes a trip's messages but not their answers or feedback.
     */
    public synchronized void deleteMessageByTrip(int tripId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_MESSAGE + " WHERE ... ");
        db.delete(TABLE_MESSAGE, "tripId = ?", new String[]{String.valueOf(tripId)});
        db.close();

        tripDataVersion++;
    }

    public synchronized void deleteMessageById(int id) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_MESSAGE + " WHERE ... ");
        db.delete(TABLE_MESSAGE, "id = ?", new String[]{String.valueOf(id)});
        db.close();

        tripDataVersion++;
    }

    /**
     * authorId is bound as a string; the INTEGER affinity of the column makes SQLite compare it as
     * a number, so binding 5 matches rows stored with 5. The affected-row count is logged, not
     * returned.
     */
    public synchronized void deleteMessageByUser(int authorId) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_MESSAGE
                , "authorId = ?"
                , new String[] {String.valueOf(authorId)}
        );
        Log.v(LOG_TAG, "DELETE " + TABLE_MESSAGE + " WHERE authorId = " + authorId + "; affected (" + rows + ")");
        db.close();

        tripDataVersion++;
    }

    /**
     * Keeps only messages by authorId and deletes everyone else's. A row whose authorId is NULL
     * survives, because NULL compared with != is never true in SQL.
     */
    public synchronized void deleteMessageDifferUser(int authorId) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_MESSAGE
                , "authorId != ?"
                , new String[] {String.valueOf(authorId)}
        );
        Log.v(LOG_TAG, "DELETE " + TABLE_MESSAGE + " WHERE authorId != " + authorId + "; affected (" + rows + ")");
        db.close();

        tripDataVersion++;
    }


    /**
     * Deletes the trip row only. Its messages and their answers stay until deleteMessageByTrip and
     * the answer deletes are called.
     */
    public synchronized void deleteTripById(int id) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_TRIP + " WHERE ... ");
        db.delete(TABLE_TRIP, "id = ?", new String[]{String.valueOf(id)});
        db.close();

        tripDataVersion++;
    }

    /**
     * Removes every trip written by this author, using the same number comparison as
     * deleteMessageByUser.
     */
    public synchronized void deleteTripByUser(int authorId) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_TRIP
                , "authorId = ?"
                , new String[] {String.valueOf(authorId)}
        );
        Log.v(LOG_TAG, "DELETE " + TABLE_TRIP + " WHERE authorId = " + authorId + "; affected (" + rows + ")");
        db.close();

        tripDataVersion++;
    }

    /**
     * Trip counterpart of deleteMessageDifferUser, with the same NULL rule. Messages of the
     * removed trips remain in the message table.
     */
    public synchronized void deleteTripDifferUser(int authorId) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_TRIP
                , "authorId != ?"
                , new String[] {String.valueOf(authorId)}
        );
        Log.v(LOG_TAG, "DELETE " + TABLE_TRIP + " WHERE authorId != " + authorId + "; affected (" + rows + ")");
        db.close();

        tripDataVersion++;
    }

    /**
     * Deletes the journey row only. To remove its children, call deleteCardByJourney,
     * deleteCrossroadByJourney, deleteNightByJourney and deleteCurrencyByJourney with the same id;
     * each raises journeyDataVersion again.
     */
    public synchronized void deleteJourneyById(int id) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_JOURNEY + " WHERE ... ");
        db.delete(TABLE_JOURNEY, "id = ?", new String[]{String.valueOf(id)});
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteCardByJourney(int journeyId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CARD + " WHERE ... ");
        db.delete(TABLE_CARD, "journeyId = ?", new String[]{String.valueOf(journeyId)});
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteCrossroadByJourney(int journeyId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CROSSROAD + " WHERE ... ");
        db.delete(TABLE_CROSSROAD, "journeyId = ?", new String[]{String.valueOf(journeyId)});
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteNightByJourney(int journeyId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_NIGHT + " WHERE ... ");
        db.delete(TABLE_NIGHT, "journeyId = ?", new String[]{String.valueOf(journeyId)});
        db.close();

        journeyDataVersion++;
    }

    public synchronized void deleteCurrencyByJourney(int journeyId) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE " + TABLE_CURRENCY + " WHERE ... ");
        db.delete(TABLE_CURRENCY, "journeyId = ?", new String[]{String.valueOf(journeyId)});
        db.close();

        journeyDataVersion++;
    }


    /*
     * ----------------------------------------------------------------
     * Update item in a table
     * ----------------------------------------------------------------
     */

    public synchronized void updateUsers(Collection<User> collection) {
        // Upserts each user: first an UPDATE by id, and an INSERT only when that touched no row.
        // Both helpers receive this open db, so all statements share one transaction and the
        // database is closed once at the end. For users 3 and 9 where only 3 is stored, 3 is
        // updated in place and 9 is inserted, leaving one row each.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (User item : collection) {
                if (!updateUser(db, item)) {
                    addUser(db, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        tripDataVersion++;
    }

    /**
     * Writes every column, id included, from the User, and returns true when at least one row
     * matched. If duplicate rows share the id, all of them are overwritten. It neither closes db
     * nor touches the counter; updateUsers does both.
     */
    private synchronized boolean updateUser(SQLiteDatabase db, User item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("login", item.login);
        values.put("avatarLink", item.getAvatarLink());
        values.put("avatarDefault", item.getAvatarDefault());
        values.put("fullName", item.fullName);
        values.put("place", item.place);
        values.put("license", item.license);
        values.put("birthdate", item.birthdate);
        values.put("nCountry", item.nCountry);
        values.put("nPlace", item.nPlace);
        values.put("gender", item.gender);
        values.put("bio", item.bio);

        Log.v(LOG_TAG, "UPDATE " + TABLE_USER + " where ... ");
        int row = db.update(TABLE_USER, values, "id = ?"
                , new String[] {String.valueOf(item.id)});
        return row > 0;
    }

    /**
     * Sets one column to a string value on the user with this id and reports whether any row
     * matched; a missing user is not inserted. columnName becomes a ContentValues key, so it must
     * name an existing column of the user table or the update fails.
     */
    public synchronized boolean updateUser(int id, String columnName, String value) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "UPDATE " + TABLE_USER + " where ... ");
        int row = db.update(TABLE_USER, values, "id = ?"
                , new String[] {String.valueOf(id)});
        db.close();

        tripDataVersion++;
        return row > 0;
    }

    /**
     * Applies the given column values to every trip row with this id and returns true when at
     * least one row changed. The counter is raised even when nothing matched.
     */
    public synchronized boolean updateTrip(int id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "UPDATE " + TABLE_TRIP + " where ... ");
        int row = db.update(TABLE_TRIP, values, "id = ?"
                , new String[] {String.valueOf(id)});
        db.close();

        tripDataVersion++;
        return row > 0;
    }

    /**
     * Wraps a single column and value in ContentValues and delegates. The nested synchronized call
     * is allowed because Java monitors are reentrant, and the counter is raised once, by the inner
     * call.
     */
    public synchronized boolean updateTrip(int id, String columnName, String value) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);

        return updateTrip(id, values);
    }


    /**
     * @param absolute = true , defined field with value
     */
    public synchronized void incTripCount(int tripId, String columnName, int clickCount, boolean absolute) {

        // Builds the UPDATE as text. With absolute false, columnName likes, clickCount -1 and
        // tripId 7, the statement is UPDATE trip SET likes =  likes + -1 WHERE id = 7, which
        // lowers the stored value by one. With absolute true it becomes UPDATE trip SET likes = -1
        // WHERE id = 7. columnName is joined in unquoted, so it has to be a real column of the
        // trip table.
        String sql = "UPDATE " + TABLE_TRIP + " SET " + columnName + " = ";

        if (absolute) {
            sql += clickCount;
        } else {
            sql += " " + columnName + " + " + clickCount;
        }

        sql += " WHERE id" + " = " + tripId;

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        // execSQL reports no row count, so a tripId with no row changes nothing and
        // tripDataVersion is still raised.
        db.execSQL(sql);
        db.close();

        tripDataVersion++;
    }


    /**
     * @param absolute = true , defined field with value
     */
    public synchronized void updateMessageCommentCount(int id, int commentCount, boolean absolute) {
        // Same set-or-add scheme as incTripCount, fixed to the answer column. For id 12 and
        // commentCount 1, absolute false gives UPDATE message SET answer =  answer + 1 WHERE id =
        // 12, and absolute true gives UPDATE message SET answer = 1 WHERE id = 12. A negative
        // commentCount with absolute false lowers the value.
        String sql = "UPDATE " + TABLE_MESSAGE + " SET answer" + " ";
        if (absolute) {
            sql += "= " + commentCount;
        } else {
            sql += "=  answer + " + commentCount;
        }

        sql += " WHERE id" + " = " + id;
        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();

        tripDataVersion++;
    }


    /*
     * ----------------------------------------------------------------
     * Add item in a table
     * ----------------------------------------------------------------
     */

    private synchronized void addUser(SQLiteDatabase db, User item) {
        // Inserts one user row with the caller's open db and leaves closing and counting to the
        // caller, so it can run inside updateUsers' transaction.
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("login", item.login);
        values.put("avatarLink", item.getAvatarLink());
        values.put("avatarDefault", item.getAvatarDefault());
        values.put("fullName", item.fullName);
        values.put("place", item.place);
        values.put("license", item.license);
        values.put("birthdate", item.birthdate);
        values.put("nCountry", item.nCountry);
        values.put("nPlace", item.nPlace);
        values.put("gender", item.gender);
        values.put("bio", item.bio);

        Log.v(LOG_TAG, "INSERT INTO " + TABLE_USER);
        db.insert(TABLE_USER, null, values);
    }

    /**
     * A plain insert outside any transaction. Unlike updateUsers it does not look for an existing
     * row with the same id, so calling it for a stored user creates a second row.
     */
    public synchronized void addUser(User item) {
        SQLiteDatabase db = getWritableDatabase();
        addUser(db, item);
        db.close();

        tripDataVersion++;
    }

    /**
     * Inserts messages in one transaction. type, status, title and text are NOT NULL, so a message
     * missing any of them is refused by insert and left out while the rest commit.
     */
    public synchronized void addMessageList(List<Message> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Message item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("tripId", item.tripId);
                values.put("type", item.type);
                values.put("position", item.position);
                values.put("answer", item.answer);
                values.put("status", item.status);
                values.put("authorId", item.authorId);
                values.put("editable", item.editable);
                values.put("title", item.title);
                values.put("text", item.text);
                values.put("bubble", item.getBubble());
                values.put("location", item.getLocation());

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_MESSAGE);
                db.insert(TABLE_MESSAGE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        tripDataVersion++;
    }

    /**
     * Booleans are stored as 1 or 0 to match the INTEGER columns that createTripFromCursor reads
     * back with != 0. item.priv fills the column named private, and countryList comes from its
     * getter because the reader restores it through a setter.
     */
    public synchronized void addTripList(List<Trip> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Trip item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("realUrl", item.realUrl);
                values.put("title", item.title);
                values.put("coverUrl", item.coverUrl);
                values.put("coverColor", item.coverColor);
                values.put("vignetteUrl", item.vignetteUrl);
                values.put("vignetteColor", item.vignetteColor);
                values.put("dateString", item.dateString);
                values.put("private", item.priv);
                values.put("bubble", item.bubble);
                values.put("status", item.status);
                values.put("summary", item.summary);
                values.put("startedAt", item.startedAt);
                values.put("endedAt", item.endedAt);
                values.put("monthStartedAt", item.monthStartedAt);
                values.put("duration", item.duration);
                values.put("push", item.push);
                values.put("answer", item.answer);
                values.put("authorId", item.authorId);
                values.put("ownerId", item.ownerId);
                values.put("countryList", item.getCountryList());
                values.put("deletedAt", item.deletedAt);
                values.put("nSubscription", item.nSubscription);
                values.put("format", item.format);
                values.put("liked", item.liked ? 1 : 0);
                values.put("likes", item.likes);
                values.put("canLike", item.canLike ? 1 : 0);
                values.put("subscribed", item.subscribed ? 1 : 0);
                values.put("canSubscribe", item.canSubscribe ? 1 : 0);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_TRIP);
                db.insert(TABLE_TRIP, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        tripDataVersion++;
    }

    /**
     * Inserts journeys only. Nested cards and currencies are kept here as the text from getCards
     * and getCurrencies, while their rows in the card and currency tables come from addCardList
     * and addCurrencyList.
     */
    public synchronized void addJourneyList(List<Journey> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Journey item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("url", item.url);
                values.put("realUrl", item.realUrl);
                values.put("name", item.name);
                values.put("beginAt", item.beginAt);
                values.put("endAt", item.endAt);
                values.put("dateString", item.dateString);
                values.put("days", item.days);
                values.put("people", item.people);
                values.put("peopleDetails", item.getPeopleDetails());
                values.put("cards", item.getCards());
                values.put("coverUrl", item.coverUrl);
                values.put("currencies", item.getCurrencies());
                values.put("mainColor", item.mainColor);
                values.put("predominantColor", item.predominantColor);
                values.put("edgingColor", item.edgingColor);
                values.put("budgetDetails", item.getBudgetDetails());

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_JOURNEY + " ... ");
                db.insert(TABLE_JOURNEY, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /**
     * Writes every column that getCardFieldList names, including the four crossroad values and
     * autoTitle that the readers apply through setters. type is NOT NULL, so a card without one is
     * refused and left out.
     */
    public synchronized void addCardList(List<Card> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Card item : list) {
                ContentValues values = new ContentValues();
                values.put("journeyId", item.journeyId);
                values.put("id", item.id);
                values.put("title", item.title);
                values.put("priorityTitle", item.priorityTitle);
                values.put("autoTitle", item.getAutoTitle());
                values.put("description", item.description);
                values.put("url", item.url);
                values.put("type", item.type);
                values.put("status", item.status);
                values.put("cost", item.cost);
                values.put("costCurrencyId", item.costCurrencyId);
                values.put("costReference", item.costReference);

                values.put("startInAt", item.startInAt);
                values.put("startInPeriod", item.startInPeriod);
                values.put("startInDay", item.startInDay);
                values.put("startInLocationName", item.startInLocationName);
                values.put("startInCrossroad", item.getStartInCrossroad());
                values.put("startInPlaceId", item.startInPlaceId);
                values.put("startInLatitude", item.startInLatitude);
                values.put("startInLongitude", item.startInLongitude);

                values.put("startOutAt", item.startOutAt);
                values.put("startOutPeriod", item.startOutPeriod);
                values.put("startOutDay", item.startOutDay);
                values.put("startOutLocationName", item.startOutLocationName);
                values.put("startOutCrossroad", item.getStartOutCrossroad());
                values.put("startOutPlaceId", item.startOutPlaceId);
                values.put("startOutLatitude", item.startOutLatitude);
                values.put("startOutLongitude", item.startOutLongitude);

                values.put("finishInAt", item.finishInAt);
                values.put("finishInPeriod", item.finishInPeriod);
                values.put("finishInDay", item.finishInDay);
                values.put("finishInLocationName", item.finishInLocationName);
                values.put("finishInCrossroad", item.getFinishInCrossroad());
                values.put("finishInPlaceId", item.finishInPlaceId);
                values.put("finishInLatitude", item.finishInLatitude);
                values.put("finishInLongitude", item.finishInLongitude);

                values.put("finishOutAt", item.finishOutAt);
                values.put("finishOutPeriod", item.finishOutPeriod);
                values.put("finishOutDay", item.finishOutDay);
                values.put("finishOutLocationName", item.finishOutLocationName);
                values.put("finishOutCrossroad", item.getFinishOutCrossroad());
                values.put("finishOutPlaceId", item.finishOutPlaceId);
                values.put("finishOutLatitude", item.finishOutLatitude);
                values.put("finishOutLongitude", item.finishOutLongitude);

                values.put("transportRound", item.transportRound);
                values.put("transportMode", item.transportMode);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_CARD + " ... ");
                db.insert(TABLE_CARD, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /**
     * Inserts crossroads for any number of journeys at once, each row tagged with its own
     * journeyId.
     */
    public synchronized void addCrossroadList(List<Crossroad> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Crossroad item : list) {
                ContentValues values = new ContentValues();
                values.put("journeyId", item.journeyId);
                values.put("id", item.id);
                values.put("name", item.name);
                values.put("cleanName", item.cleanName);
                values.put("type", item.type);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_CROSSROAD + " ... ");
                db.insert(TABLE_CROSSROAD, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /**
     * No night column is NOT NULL, so every item is stored. Adding the same journeyId and day
     * again creates a second row, and getNightMapByJourneyId then keeps only one of them.
     */
    public synchronized void addNightList(List<Night> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Night item : list) {
                ContentValues values = new ContentValues();
                values.put("journeyId", item.journeyId);
                values.put("day", item.day);
                values.put("cardId", item.cardId);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_NIGHT + " ... ");
                db.insert(TABLE_NIGHT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /**
     * name and qName are NOT NULL, so a currency missing either is left out. rate is stored
     * exactly as given.
     */
    public synchronized void addCurrencyList(List<Currency> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Currency item : list) {
                ContentValues values = new ContentValues();
                values.put("journeyId", item.journeyId);
                values.put("id", item.id);
                values.put("symbol", item.symbol);
                values.put("name", item.name);
                values.put("qName", item.qName);
                values.put("rate", item.rate);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_CURRENCY + " ... ");
                db.insert(TABLE_CURRENCY, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /*
     * ----------------------------------------------------------------
     * Utils
     * ----------------------------------------------------------------
     */

    public synchronized int countMessageByTrip(int id) {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) returns 0
        // for a trip with no messages. tripId is joined into the SQL as an int.
        SQLiteDatabase db = getWritableDatabase();

        String sql = "SELECT COUNT(*) FROM " + TABLE_MESSAGE
                + " where tripId" + " = " + id;
        Log.v(LOG_TAG, sql);

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts the trips of the author whose id UserHelper.getId(context) returns, when their format
     * is anything but 'article'. format is NOT NULL, so every stored trip falls on one side of
     * that test.
     */
    public synchronized int countTripWithoutArticles(Context context) {
        SQLiteDatabase db = getWritableDatabase();

        String sql = "SELECT COUNT(*) FROM " + TABLE_TRIP
                + " WHERE authorId" + " = " + UserHelper.getId(context)
                + " AND format != 'article'";
        Log.v(LOG_TAG, sql);

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /*
     * ----------------------------------------------------------------
     * Table - TripLight
     * ----------------------------------------------------------------
     */

    public synchronized List<TripLight> getLightTripByReceivedOrder(String filterBy) {
        // Returns one filter's trips in the order they were added, by ascending internalId. The
        // filter string is bound as an argument rather than joined into the SQL. A filter never
        // used gives an empty list.
        List<TripLight> list = new ArrayList<>();

        String sql = "SELECT " + getTripLightFieldList()
                + " FROM " + TABLE_TRIP_LIGHT
                + " WHERE internalFilter = ?"
                + " ORDER BY internalId ASC";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null filterBy into the text null, which matches only rows added
        // under that same text.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(filterBy)});
        if (cursor.moveToFirst()) {
            do {
                TripLight item = new TripLight(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("realUrl")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("coverUrl")),
                        cursor.getString(cursor.getColumnIndex("coverColor")),
                        cursor.getString(cursor.getColumnIndex("vignetteUrl")),
                        cursor.getString(cursor.getColumnIndex("vignetteColor")),
                        cursor.getString(cursor.getColumnIndex("dateString")),
                        cursor.getString(cursor.getColumnIndex("duration")),
                        cursor.getInt(cursor.getColumnIndex("authorId")),
                        cursor.getString(cursor.getColumnIndex("authorLogin")),
                        cursor.getString(cursor.getColumnIndex("lastStepPublishedAgo"))
                );
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Empties every filter's rows at once and restarts internalId numbering, so the next insert
     * gets internalId 1. Neither data-version counter changes.
     */
    public synchronized void resetTripLightTable() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE * FROM " + TABLE_TRIP_LIGHT);
        db.delete(TABLE_TRIP_LIGHT, null, null);
        // reset  index
        Log.v(LOG_TAG, "DELETE FROM sqlite_sequence WHERE name='" + TABLE_TRIP_LIGHT + "'");
        // SQLite keeps each AUTOINCREMENT table's last used value in sqlite_sequence, one row per
        // table name. Deleting this row resets only tripLight's counter.
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + TABLE_TRIP_LIGHT + "'");
        db.close();
    }

    /**
     * Tags each row with idName so that several lists can share the table, and inserts in list
     * order, so internalId reproduces that order. It does not clear earlier rows for the same
     * idName; adding a list again appends after them. Neither data-version counter changes.
     */
    public synchronized void addTripLightList(List<TripLight> list, String idName) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (TripLight item : list) {
                ContentValues values = new ContentValues();
                values.put("internalFilter", idName);
                values.put("id", item.id);
                values.put("realUrl", item.realUrl);
                values.put("title", item.title);
                values.put("coverUrl", item.coverUrl);
                values.put("coverColor", item.coverColor);
                values.put("vignetteUrl", item.vignetteUrl);
                values.put("vignetteColor", item.vignetteColor);
                values.put("dateString", item.dateString);
                values.put("duration", item.duration);
                values.put("authorId", item.authorId);
                values.put("authorLogin", item.authorLogin);
                values.put("lastStepPublishedAgo", item.lastStepPublishedAgo);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_TRIP_LIGHT);
                db.insert(TABLE_TRIP_LIGHT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /*
     * ----------------------------------------------------------------
     * Table - Event
     * ----------------------------------------------------------------
     */

    public synchronized List<Event> getEventsByReceivedOrder() {
        // Returns the most recently inserted event first, sorting by internalId descending. For
        // events a, b, c added in that order in one call, the result is c, b, a.
        List<Event> list = new ArrayList<>();

        String sql = "SELECT " + getEventFieldList()
                + " FROM " + TABLE_EVENT
                + " ORDER BY internalId DESC";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Event item = new Event(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("qName")),
                        cursor.getString(cursor.getColumnIndex("date")),
                        cursor.getString(cursor.getColumnIndex("message")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("image"))
                );
                item.setParams(cursor.getString(cursor.getColumnIndex("params")));
                item.setUsers(cursor.getString(cursor.getColumnIndex("users")));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Runs the same full query as getEventsByReceivedOrder but builds only the first row, the one
     * with the highest internalId. Returns null when the table is empty. The query has no LIMIT,
     * so the cursor still covers every row.
     */
    public synchronized Event getLastReceivedEvent() {
        Event item = null;

        String sql = "SELECT " + getEventFieldList()
                + " FROM " + TABLE_EVENT
                + " ORDER BY internalId DESC";

        Log.v(LOG_TAG, sql);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            item = new Event(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("qName")),
                    cursor.getString(cursor.getColumnIndex("date")),
                    cursor.getString(cursor.getColumnIndex("message")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("image"))
            );
            item.setParams(cursor.getString(cursor.getColumnIndex("params")));
            item.setUsers(cursor.getString(cursor.getColumnIndex("users")));
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * Inserts in list order, which sets the internalId order that the event readers sort on. The
     * id column is not unique, so the same event can be stored twice. Neither data-version counter
     * changes.
     */
    public synchronized void addEventList(List<Event> list) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (Event item : list) {
                ContentValues values = new ContentValues();
                values.put("id", item.id);
                values.put("qName", item.qName);
                values.put("date", item.date);
                values.put("message", item.message);
                values.put("url", item.url);
                values.put("image", item.image);
                values.put("params", item.getParams());
                values.put("users", item.getUsers());

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_EVENT);
                db.insert(TABLE_EVENT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Clears every event and then its sqlite_sequence row, so internalId restarts at 1, the same
     * as resetTripLightTable does for tripLight.
     */
    public synchronized void resetEventTable() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(LOG_TAG, "DELETE * FROM " + TABLE_EVENT);
        db.delete(TABLE_EVENT, null, null);
        // reset  index
        Log.v(LOG_TAG, "DELETE FROM sqlite_sequence WHERE name='" + TABLE_EVENT + "'");
        db.execSQL("DELETE FROM sqlite_sequence WHERE name='" + TABLE_EVENT + "'");
        db.close();
    }

    /*
     * ----------------------------------------------------------------
     * Debug
     * ----------------------------------------------------------------
     */

    /**
     * Force execution of onCreate() or onUpgrade()
     */
    public synchronized void forceVersionCheck() {
        // Opening the writable database is what makes SQLiteOpenHelper run onCreate or onUpgrade
        // when needed. Closing right after leaves no handle behind.
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
    }

    /**
     * Logs the message column list, then each stored message's toString, at info level between
     * dashed separator lines. It is not synchronized itself, but getAllMessages takes the lock for
     * the read.
     */
    public void debugTableMessageContent() {
        List<Message> list = getAllMessages();
        Log.i(LOG_TAG, "-----------");
        Log.i(LOG_TAG, getMessageFieldList());
        Log.i(LOG_TAG, "-----------");
        for (Message item : list) {
            Log.i(LOG_TAG, item.toString());
        }
        Log.i(LOG_TAG, "-----------");
    }


    /**
     * Counts every journey row. Like the other COUNT(*) queries, it always gets one row back, so
     * the result is 0 for an empty table.
     */
    public synchronized int countJourney() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT COUNT(*) FROM " + TABLE_JOURNEY;
        Log.v(LOG_TAG, sql);

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Counts every weather row, fresh or stale, across all locations and days.
     */
    public synchronized int countWeatherToday() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT COUNT(*) FROM " + TABLE_WEATHER_TODAY;
        Log.v(LOG_TAG, sql);

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /*
     * ----------------------------------------------------------------
     * Table WeatherToday
     * ----------------------------------------------------------------
     */

    public synchronized void addWeatherTodayList(List<WeatherToday> list) {
        // Appends forecasts without replacing older ones for the same location and day; the reader
        // picks the newest by callTimestamp. locationId, dateDay and description are NOT NULL, so
        // an item missing one is left out. Raises journeyDataVersion.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (WeatherToday item : list) {
                ContentValues values = new ContentValues();
                values.put("locationId", item.locationId);
                values.put("callTimestamp", item.callTimestamp);
                values.put("dateDay", item.dateDay);
                values.put("code", item.code);
                values.put("description", item.description);
                values.put("tempMin", item.tempMin);
                values.put("tempMax", item.tempMax);

                Log.v(LOG_TAG, "INSERT INTO " + TABLE_WEATHER_TODAY + " ... ");
                db.insert(TABLE_WEATHER_TODAY, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();

        journeyDataVersion++;
    }

    /**
     * Returns the current time in whole seconds minus validityInHour hours. At 10,000,000,500
     * milliseconds with 2 hours: integer division gives 10,000,000 seconds, minus 7,200, which is
     * 9,992,800. The int cast applies to the seconds value before the subtraction.
     */
    private int getWeatherMinSecondTimeStamp(int validityInHour) {
        return (int) (System.currentTimeMillis() / 1000) - (validityInHour * 60 * 60);
    }

    /**
     * Finds the newest row for this location and day that was fetched within the last
     * validityInHour hours. The filter keeps callTimestamp strictly above the cutoff, and ordering
     * by callTimestamp descending with a limit of 1 returns only the latest. Null means there is
     * no fresh entry, for example when the only matching row is older than the window.
     */
    public synchronized WeatherToday getWeatherTodayByDateAndLocation(String locationId, String todayDate, int validityInHour) {
        WeatherToday item = null;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_WEATHER_TODAY, null
                , "callTimestamp>? AND locationId=? AND dateDay=?"
                , new String[]{String.valueOf(getWeatherMinSecondTimeStamp(validityInHour)), locationId, todayDate}
                , null, null, "callTimestamp DESC", "1");
        if (cursor.moveToFirst()) {
            item = new WeatherToday(
                    cursor.getString(cursor.getColumnIndex("locationId")),
                    cursor.getInt(cursor.getColumnIndex("callTimestamp")),
                    cursor.getString(cursor.getColumnIndex("dateDay")),
                    cursor.getInt(cursor.getColumnIndex("code")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getInt(cursor.getColumnIndex("tempMin")),
                    cursor.getInt(cursor.getColumnIndex("tempMax"))
            );
        }
        cursor.close();
        db.close();
        return item;
    }

    /*
     * ----------------------------------------------------------------
     * Field list
     * ----------------------------------------------------------------
     */

    // Feedback field list
    private static String getFeedbackFieldList() {
        // Column names here must match the feedback DDL in onCreate. The reader looks each one up
        // with getColumnIndex, so a column left out of this list gets index -1.
        return "id" +
                ", answerId" +
                ", position" +
                ", text" +
                ", createdAt" +
                ", name" +
                ", authorId";
    }

    // Answer field list
    private static String getAnswerFieldList() {
        // Same columns as the feedback list except messageId, which takes the place of answerId;
        // getAnswerByMessage reads exactly these.
        return "id" +
                ", messageId" +
                ", position" +
                ", text" +
                ", createdAt" +
                ", name" +
                ", authorId";
    }

    // Event field list
    private static String getEventFieldList() {
        // internalId is selected but no Event field receives it; the readers take the other eight
        // columns by name.
        return "internalId" +
                ", id" +
                ", qName" +
                ", date" +
                ", message" +
                ", url" +
                ", image" +
                ", params" +
                ", users";
    }

    // Message field list
    private static String getMessageFieldList() {
        // Besides feeding the message queries, this string is logged as the header line in
        // debugTableMessageContent.
        return "id" +
                ", tripId" +
                ", type" +
                ", position" +
                ", answer" +
                ", status" +
                ", authorId" +
                ", editable" +
                ", title" +
                ", text" +
                ", bubble" +
                ", location";
    }

    // User field list
    private static String getUserFieldList() {
        // Includes both avatar columns, which getUserById applies through setters after building
        // the User.
        return "id" +
                ", login" +
                ", avatarLink" +
                ", avatarDefault" +
                ", fullName" +
                ", place" +
                ", license" +
                ", birthdate" +
                ", nCountry" +
                ", nPlace" +
                ", gender" +
                ", bio";
    }

    // TripLight field list
    private static String getTripLightFieldList() {
        // Leaves out internalId and internalFilter, which only the query uses for filtering and
        // ordering, so TripLight objects carry neither.
        return "id" +
                ", realUrl" +
                ", title" +
                ", coverUrl" +
                ", coverColor" +
                ", vignetteUrl" +
                ", vignetteColor" +
                ", dateString" +
                ", duration" +
                ", authorId" +
                ", authorLogin" +
                ", lastStepPublishedAgo";
    }

    // Journey field list
    private static String getJourneyFieldList() {
        // Includes the four text columns that the Journey readers restore through setters rather
        // than the constructor.
        return "id" +
                ", url" +
                ", realUrl" +
                ", name" +
                ", beginAt" +
                ", endAt" +
                ", dateString" +
                ", days" +
                ", people" +
                ", peopleDetails" +
                ", cards" +
                ", coverUrl" +
                ", currencies" +
                ", mainColor" +
                ", predominantColor" +
                ", edgingColor" +
                ", budgetDetails";
    }

    // Night field list
    private static String getNightFieldList() {
        // Three columns, all read into the Night constructor.
        return "journeyId" +
                ", day" +
                ", cardId";
    }

    // Crossroad field list
    private static String getCrossroadFieldList() {
        // All five crossroad columns, matching the Crossroad constructor's arguments one for one.
        return "journeyId" +
                ", id" +
                ", name" +
                ", cleanName" +
                ", type";
    }

    // Card field list
    private static String getCardFieldList() {
        // Follows the card DDL column by column. Any change here must be mirrored in onCreate,
        // addCardList and both card readers.
        return "journeyId" +
                ", id" +
                ", title" +
                ", priorityTitle" +
                ", autoTitle" +
                ", description" +
                ", url" +
                ", type" +
                ", status" +
                ", cost" +
                ", costCurrencyId" +
                ", costReference" +

                ", startInAt" +
                ", startInPeriod" +
                ", startInDay" +
                ", startInLocationName" +
                ", startInCrossroad" +
                ", startInPlaceId" +
                ", startInLatitude" +
                ", startInLongitude" +

                ", startOutAt" +
                ", startOutPeriod" +
                ", startOutDay" +
                ", startOutLocationName" +
                ", startOutCrossroad" +
                ", startOutPlaceId" +
                ", startOutLatitude" +
                ", startOutLongitude" +

                ", finishInAt" +
                ", finishInPeriod" +
                ", finishInDay" +
                ", finishInLocationName" +
                ", finishInCrossroad" +
                ", finishInPlaceId" +
                ", finishInLatitude" +
                ", finishInLongitude" +

                ", finishOutAt" +
                ", finishOutPeriod" +
                ", finishOutDay" +
                ", finishOutLocationName" +
                ", finishOutCrossroad" +
                ", finishOutPlaceId" +
                ", finishOutLatitude" +
                ", finishOutLongitude" +

                ", transportRound" +
                ", transportMode";
    }

    // Currency field list
    private static String getCurrencyFieldList() {
        // Includes journeyId, which getCurrencyMap reads into each Currency along with the
        // filtered id.
        return "journeyId" +
                ", id" +
                ", symbol" +
                ", name" +
                ", qName" +
                ", rate";
    }

    // WeatherToday field list
    private static String getWeatherTodayFieldList() {
        return "locationId" +
                ", callTimestamp" +
                ", dateDay" +
                ", code" +
                ", description" +
                ", tempMin" +
                ", tempMax";
    }
}
