/*
 * Stores BaseState objects as rows of a SQLite table and rebuilds them from those rows. storeState
 * serializes a state to JSON together with its concrete class name and timestamp. It inserts the
 * row only when the state asks to be pushed, but always records the state in the shared
 * RecentStatesMap under its state type. The read methods reload rows by instantiating the stored
 * class name through reflection, then setting the row id, filling fields from the JSON and
 * restoring the timestamp. open must be called before any storage or query method, because
 * database stays null until then.
 */
package com.intel.pi.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.intel.context.state.BaseState;

import java.util.ArrayList;
import java.util.List;

public class StateDAO {

    private static final String TAG = StateDAO.class.getSimpleName();

    private SQLiteDatabase database;
    private StateSQLHelper dbHelper;
    private RecentStatesMap mRecentStatesMap;
    /**
     * Used only to read back a freshly inserted row, and only the id at position 0 is taken from
     * it.
     */
    private final String[] allColumns = { StateSQLHelper.COLUMN_ID,
            StateSQLHelper.COLUMN_JSON, StateSQLHelper.COLUMN_CREATED_DATE};

    /**
     * Positions in the full row as StateSQLHelper creates it (_id, json, class, date). They hold
     * only for queries that pass null columns, which return every column in that order.
     */
    private static int ID_COLUMN_NUMBER = 0;
    private static int JSON_COLUMN_NUMBER = 1;
    private static int CLASS_NAME_COLUMN_NUMBER = 2;
    private static int CREATED_DATE_COLUMN_NUMBER = 3;

    /**
     * The map is shared with other code; this class only writes into it, holding a lock on the
     * map.
     */
    public StateDAO(Context context, RecentStatesMap recentStatesMap) {
        dbHelper = new StateSQLHelper(context);
        this.mRecentStatesMap = recentStatesMap;
    }

    public void open() throws SQLException {
        Log.d(TAG, "Opening database");
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        Log.d(TAG, "Closing database");
        dbHelper.close();
    }

    public void storeState(BaseState data){
        // States that do not require pushing skip the database and get no id here, but they still
        // reach the recent map below.
        if (data.isPushToSituationRequired()) {
            Log.d(TAG, "Storing new State Object in database");
            String json = data.toJson();

            ContentValues content = new ContentValues();
            content.put(StateSQLHelper.COLUMN_JSON, json);
            content.put(StateSQLHelper.COLUMN_CLASS_NAME, data.getClass().getName());
            content.put(StateSQLHelper.COLUMN_CREATED_DATE, data.getTimestamp());
            long insertId = database.insert(StateSQLHelper.TABLE_NAME, null,
                    content);

            // Reads the row back by the returned insert id so that the stored _id becomes the
            // state's id.
            Cursor cursor = database.query(StateSQLHelper.TABLE_NAME,
                    allColumns, StateSQLHelper.COLUMN_ID+"=" + insertId, null,
                    null, null, null);

            cursor.moveToFirst();
            data.setmId(cursor.getLong(ID_COLUMN_NUMBER));
            cursor.close();
            Log.d(TAG, "New state " + data.getmId() + " " + data.getStateType().toString());
        } else {
            Log.d(TAG, "State " + data.getStateType().toString() + " not stored");
        }

        // Locks the same monitor that the map's synchronized methods use, since saveRecentState is
        // not synchronized itself. Entries are keyed by state type, so one state of each type is
        // kept.
        synchronized (mRecentStatesMap){
            mRecentStatesMap.saveRecentState(data.getStateType().toString(), data);
        }
    }

    /**
     * Deletes by the state's id. Returns true only when exactly one row was removed, so a state
     * with no stored row yields false.
     */
    public boolean deleteState(BaseState state){
        Log.d(TAG, "Removing " + state.getmId() + " State object from database");

        long id = state.getmId();
        int rows = database.delete(StateSQLHelper.TABLE_NAME,
                StateSQLHelper.COLUMN_ID + "=" + id, null);
        if(1 == rows) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored states of each class except the most recent one
     */
    public List<BaseState> getPendingStates(){
        // A limit of 0 means no limit.
        return getPendingStates(0);
    }

    public List<BaseState> getPendingStates(int limit){
        Log.d(TAG, "Returning all the states stored in database and not pushed to the cloud");
        List<BaseState> states = new ArrayList<>();

        // Sorting by class and then by id descending puts each class's newest row first in its
        // group, since AUTOINCREMENT ids grow with each insert.
        Cursor cursor = database.query(StateSQLHelper.TABLE_NAME,
                null, null, null,
                null, null, StateSQLHelper.COLUMN_CLASS_NAME + " ASC, " + StateSQLHelper.COLUMN_ID + " DESC");

        Log.d(TAG, "Cursor has " + cursor.getCount() + " rows");

        String className;
        // Starting value chosen so that the first row read begins a new class group.
        String lastClassName = "none";
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            className = cursor.getString(CLASS_NAME_COLUMN_NUMBER);
            // The first row of each class group is that class's current state and is skipped; the
            // rest are returned. Example: rows A:5, A:3, B:4 give A:5 skipped, A:3 returned and
            // B:4 skipped.
            if(!className.equals(lastClassName)) {
                lastClassName = className;
                Log.d(TAG, "Skipping " + className + " " + cursor.getLong(ID_COLUMN_NUMBER) + " current state");
            }
            else {
                Log.d(TAG, "State " + cursor.getLong(ID_COLUMN_NUMBER) + " pending for class " + className + " added");
                try {
                    // The stored name must be a BaseState subclass with an accessible no-argument
                    // constructor; otherwise a catch below logs the row and skips it.
                    Class cls = Class.forName(className);
                    BaseState state = (BaseState) cls.newInstance();

                    state.setmId(cursor.getLong(ID_COLUMN_NUMBER));
                    state.populateFromJson(cursor.getString(JSON_COLUMN_NUMBER));
                    state.setTimestamp(cursor.getLong(CREATED_DATE_COLUMN_NUMBER));

                    states.add(state);

                    // Checked only after a successful add, so rows that are skipped do not count
                    // toward the limit.
                    if(limit != 0 && states.size() >= limit) {
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "ClassNotFoundException: "+ e.getMessage());
                    Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                    Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException: "+ e.getMessage());
                    Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                    Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
                } catch (InstantiationException e) {
                    Log.e(TAG, "InstantiationException: "+ e.getMessage());
                    Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                    Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return states;
    }

    public List<BaseState> getStates(int limit){
        Log.d(TAG, "Returning all the states stored in database");
        List<BaseState> states = new ArrayList<>();

        // A limit of 0 passes null, meaning no LIMIT clause; any other value becomes the LIMIT
        // text. No ORDER BY is given, so the rows chosen under a limit follow SQLite's scan order.
        Cursor cursor = database.query(StateSQLHelper.TABLE_NAME,
                null, null, null,
                null, null, null, ((limit == 0) ? null : "" + limit));

        Log.d(TAG, "Cursor has " + cursor.getCount() + " rows");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Log.d(TAG, "State " + cursor.getLong(ID_COLUMN_NUMBER) + " for class " + cursor.getString(CLASS_NAME_COLUMN_NUMBER) + " added");
            try {
                // Same reflective rebuild and skip-on-failure as getPendingStates, except that no
                // row is skipped as current.
                Class cls = Class.forName(cursor.getString(CLASS_NAME_COLUMN_NUMBER));
                BaseState state = (BaseState) cls.newInstance();

                state.setmId(cursor.getLong(ID_COLUMN_NUMBER));
                state.populateFromJson(cursor.getString(JSON_COLUMN_NUMBER));
                state.setTimestamp(cursor.getLong(CREATED_DATE_COLUMN_NUMBER));

                states.add(state);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException: "+ e.getMessage());
                Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException: "+ e.getMessage());
                Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException: "+ e.getMessage());
                Log.e(TAG, "Skipping state: " + cursor.getString(JSON_COLUMN_NUMBER));
                Log.e(TAG, "Class name: " + cursor.getString(CLASS_NAME_COLUMN_NUMBER));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return states;
    }

    public void exportDB() {
        // The path returned by the helper is discarded here.
        dbHelper.onBackup("pistates.db");
    }
}
