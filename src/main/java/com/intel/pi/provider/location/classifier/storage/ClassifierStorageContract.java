/*
 * Holds the database file name, schema version, column names of the areas table, and the create
 * and drop statements that ClassifierStorage runs. Raising DATABASE_VERSION causes
 * ClassifierStorage.onUpgrade to drop and recreate the table, discarding stored areas.
 */
package com.intel.pi.provider.location.classifier.storage;

import android.provider.BaseColumns;

public class ClassifierStorageContract implements BaseColumns {

  public static final int DATABASE_VERSION = 2;
  public static final String DATABASE_NAME = "LTLCdatabase.db";

  public ClassifierStorageContract( ) { }

  public static abstract class AreaData implements BaseColumns {
    public static final String TABLE_NAME = "areas";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_LAT = "lat";
    public static final String COLUMN_NAME_LNG = "lng";
    /**
     * The accuracy value lives in a column named "radius"; searchAreasAround reads it back as a
     * Location accuracy in meters.
     */
    public static final String COLUMN_NAME_ACCURACY = "radius";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_LASTUSED = "lastused";
    public static final String COLUMN_NAME_HITS = "hits";

    public static final String COLUMN_TYPE_TEXT = " TEXT";
    /**
     * NUMBER is not a built-in SQLite type name; by SQLite's affinity rules it gets NUMERIC
     * affinity, which holds the ms timestamps and hit counts.
     */
    public static final String COLUMN_TYPE_NUMBER = " NUMBER";
    public static final String COLUMN_TYPE_DECIMAL = " REAL";
    public static final String SEPARATOR = ",";

    /**
     * INTEGER PRIMARY KEY makes _ID the rowid alias, so the id returned by insert equals _ID.
     */
    public static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY" + SEPARATOR +
            COLUMN_NAME_TYPE + COLUMN_TYPE_TEXT + SEPARATOR +
            COLUMN_NAME_NAME + COLUMN_TYPE_TEXT + SEPARATOR +
            COLUMN_NAME_LAT + COLUMN_TYPE_DECIMAL + SEPARATOR +
            COLUMN_NAME_LNG + COLUMN_TYPE_DECIMAL + SEPARATOR +
            COLUMN_NAME_ACCURACY + COLUMN_TYPE_DECIMAL + SEPARATOR +
            COLUMN_NAME_CREATED + COLUMN_TYPE_NUMBER + SEPARATOR +
            COLUMN_NAME_LASTUSED + COLUMN_TYPE_NUMBER + SEPARATOR +
            COLUMN_NAME_HITS + COLUMN_TYPE_NUMBER + " )";

    public static final String SQL_DELETE_TABLE =
        "DROP TABLE IF EXISTS " + TABLE_NAME;
  }
}
