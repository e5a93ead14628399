/*
 * Stores classified areas in a SQLite table, one row per area with type, name, center coordinates,
 * radius, creation time, last-use time and hit count. The constructor opens a writable handle in
 * mDb, close() releases it and open() reopens it. searchAreasAround, store and cleanDB all use mDb
 * and so need it open. searchAreasAround narrows rows with a degree bounding box and then picks
 * the nearest row within the combined accuracy. store inserts or updates by id and, at most once
 * every 12 hours, deletes rows not used for three weeks.
 */
package com.intel.pi.provider.location.classifier.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.intel.pi.provider.location.classifier.Area;

import java.util.Date;

public class ClassifierStorage extends SQLiteOpenHelper
{
  public static final String LOG_TAG = ClassifierStorage.class.getName();

  /**
   * 21 * 24 * 3,600,000 = 1,814,400,000 ms; during a purge, rows whose lastused is earlier than
   * now minus this are deleted.
   */
  private static final long PURGE_AGE = 21L * 24 * (60 * 60 * 1000);  // 3 weeks since the last use
  /**
   * 12 * 3,600,000 = 43,200,000 ms; store only runs a purge when this much time has passed since
   * mLastPurge.
   */
  private static final long PURGE_EVERY = 12 * (60 * 60 * 1000);   // attempt purge records if older than these hours
  /**
   * Half-width of the search box in degrees, applied to both latitude and longitude, so the box is
   * square in degrees rather than in meters.
   */
  private static final double DISTANCE_RAD = 0.01f;                  // about 1 km at the equator
  /**
   * Starting at -1 makes the first store on each instance purge, since -1 + PURGE_EVERY is below
   * any current time; the value lives only in memory.
   */
  private long mLastPurge = -1;

  /**
   * Set to null by close(); after close(), call open() before any query or store.
   */
  private SQLiteDatabase mDb = null;

  public ClassifierStorage( Context context )
  {
    super( context, ClassifierStorageContract.DATABASE_NAME, null, ClassifierStorageContract.DATABASE_VERSION );
    // The first call creates or upgrades the file through onCreate/onUpgrade.
    mDb = getWritableDatabase();
  }

  /**
   * Opens the classifier storage
   */
  public void open( ) {
    // Only reopens when closed, so repeated calls keep a single handle.
    if ( mDb == null )
    {
      mDb = getWritableDatabase( );
    }
  }

  /**
   * Closes the classifier storage
   */
  @Override
  public void close() {
    if ( mDb != null )
    {
      mDb.close( );
      // Cleared so that open() knows it must fetch a new handle.
      mDb = null;
    }
  }

  /**
   * Looks for areas away no more than DISTANCE_RAD far
   * @param location packet of GPS data
   * @return an area that matches the packet location, null if none
   */
  public Area searchAreasAround( Location location )
  {
    Area detected = null;
    // Scratch copy whose coordinates are overwritten for each row, so the caller's location is
    // never modified.
    Location checkLocation = new Location(location);
    Location storageLocation = null;
    int closerIndex = -1;
    Cursor cursor = null;
    String query = "select " + ClassifierStorageContract.AreaData._ID + ", " + ClassifierStorageContract.AreaData.COLUMN_NAME_TYPE + ", " +
                   ClassifierStorageContract.AreaData.COLUMN_NAME_NAME + ", " + ClassifierStorageContract.AreaData.COLUMN_NAME_LAT + ", "  +
                   ClassifierStorageContract.AreaData.COLUMN_NAME_LNG + ", " + ClassifierStorageContract.AreaData.COLUMN_NAME_ACCURACY + ", " +
                   ClassifierStorageContract.AreaData.COLUMN_NAME_CREATED  + ", " + ClassifierStorageContract.AreaData.COLUMN_NAME_LASTUSED + ", "+
                   ClassifierStorageContract.AreaData.COLUMN_NAME_HITS + " from " + ClassifierStorageContract.AreaData.TABLE_NAME + " where " +
                   ClassifierStorageContract.AreaData.COLUMN_NAME_LAT + " between ? and ? " +
                   "  and " + ClassifierStorageContract.AreaData.COLUMN_NAME_LNG + " between ? and ? ";

    double dPos, dMinDistance = Double.POSITIVE_INFINITY;
    // Box bounds around the fix, e.g. lat 45.0 gives 44.99..45.01; the SQL only prefilters, and
    // the exact distance test follows in the loop.
    String[] args =
        {"" + ( location.getLatitude() - DISTANCE_RAD ), "" + ( location.getLatitude() + DISTANCE_RAD ),
         "" + ( location.getLongitude() - DISTANCE_RAD ), "" + ( location.getLongitude() + DISTANCE_RAD )};

    Log.v(LOG_TAG, "searchAreasAround: checking for stored areas");
    cursor = mDb.rawQuery( query, args );
    Log.v(LOG_TAG, "searchAreasAround: " + location.toString( ) + " " + cursor.getCount() + " areas retrieved");
    // Keeps the closest row that lies within the sum of both accuracies. Example: the fix has
    // accuracy 30 and a row has radius 50, so that row needs distance < 80 m; rows at 60 m and 40
    // m both qualify and the 40 m row wins.
    for (int i = 0; i < cursor.getCount(); i++ )
    {
      cursor.moveToPosition( i );
      // Extracting candidate area (closest fulfilling search criteria)
      checkLocation.setLatitude( cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LAT ) ) );
      checkLocation.setLongitude( cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LNG ) ) );
      checkLocation.setAccuracy((float) cursor.getDouble(cursor.getColumnIndexOrThrow(ClassifierStorageContract.AreaData.COLUMN_NAME_ACCURACY)));
      dPos = checkLocation.distanceTo(location);
      Log.v(LOG_TAG, "searchAreasAround: (" + i + ") area " + cursor.getLong(0) + " " + checkLocation.toString( ) +
          " distance: " + dPos + " [" + checkLocation.getAccuracy() + "," + location.getAccuracy()+"]");
      // Strict comparisons, so on equal distances the earlier row is kept.
      if (dPos < (location.getAccuracy()+checkLocation.getAccuracy()) && dMinDistance > dPos) {
        closerIndex = cursor.getPosition();
        dMinDistance = dPos;
      }
    }
    // -1 means no row passed the accuracy test, and null is returned.
    if ( closerIndex != -1 )
    {
      // Set up cursor to selected area
      cursor.moveToPosition( closerIndex );
      // The rebuilt center takes its time from lastused, not from the query fix.
      storageLocation = new Location( "stored" );
      storageLocation.setLatitude( cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LAT ) ) );
      storageLocation.setLongitude( cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LNG ) ) );
      storageLocation.setAccuracy( (float)cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_ACCURACY ) ) );
      storageLocation.setTime( cursor.getLong( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LASTUSED ) ) );

      // Create area for closer index
      detected = new Area( storageLocation );
      // Column 0 is _ID because of the select order.
      detected.setId( cursor.getLong(0) );
      detected.setType( cursor.getString( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_TYPE ) ) );
      detected.setName( cursor.getString( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_NAME ) ) );
      detected.setAccuracy( cursor.getDouble( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_ACCURACY ) ) );
      detected.setCreattedTimestamp( cursor.getLong( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_CREATED ) ) );
      detected.setLastActionTimestamp( cursor.getLong( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_LASTUSED ) ) );
      detected.setHits( cursor.getLong( cursor.getColumnIndexOrThrow( ClassifierStorageContract.AreaData.COLUMN_NAME_HITS ) ) );

      Log.i(LOG_TAG, "searchAreasAround: " + closerIndex + " - " + detected.getId() + " " + storageLocation.toString());
    }
    else
    {
      Log.i(LOG_TAG, "searchAreasAround: not area was found" );
    }
    // Closed on both the found and not-found paths before returning.
    cursor.close();
    return detected;
  }

  /**
   * Stores an area into the database
   * @param area object to insert or update
   * @return id of the stored area, or -1 if there was a problem during the insertion
   */
  public long store( Area area )
  {
    // Wall-clock ms, used only for the purge check.
    long now = new Date().getTime();
    ContentValues values = new ContentValues();
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_TYPE, area.getType() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_NAME, area.getName() );
    // The row stores getAccurateCenter, while getCenter appears only in the logs.
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_LAT, area.getAccurateCenter().getLatitude() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_LNG, area.getAccurateCenter().getLongitude() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_ACCURACY, area.getAccuracy() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_CREATED, area.getCreattedTimestamp() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_LASTUSED, area.getLastActionTimestamp() );
    values.put( ClassifierStorageContract.AreaData.COLUMN_NAME_HITS, area.getHits() );

    Log.i(LOG_TAG, "store: storing area " + area.getId());
    // -1 marks an area not yet stored. SQLiteDatabase.insert returns the new row id, or -1 on
    // failure. That result is written back, so a failed insert leaves -1 and the next store tries
    // an insert again.
    if ( area.getId() == -1 )
    {
      area.setId( mDb.insert( ClassifierStorageContract.AreaData.TABLE_NAME, null, values ) );
      Log.i(LOG_TAG, "store: inserted " + area.getId() + " " + area.getCenter().toString());
    }
    else
    {
      Log.i(LOG_TAG, "store: update " + area.getId() + " " + area.getCenter().toString());
      String selection = ClassifierStorageContract.AreaData._ID + " = ? ";
      String[] selectionArgs = { area.getId() + "" };
      // Matches by _ID; if that row was purged, zero rows change and the area is not re-inserted.
      long nRows = mDb.update( ClassifierStorageContract.AreaData.TABLE_NAME, values, selection, selectionArgs );
      Log.i(LOG_TAG, "store: rows updated " + nRows);
    }

    // Cleaning stored areas if it's time to
    if ( (mLastPurge + PURGE_EVERY ) < now )
    {
      String predicate = ClassifierStorageContract.AreaData.COLUMN_NAME_LASTUSED + " < ? ";
      String[] predicateArgs = { now - PURGE_AGE + "" };
      mDb.delete( ClassifierStorageContract.AreaData.TABLE_NAME, predicate, predicateArgs );
      mLastPurge = now;
    }
    return area.getId( );
  }
  /**
   * Deletes every row but keeps the table.
   */
  public void cleanDB() {
    mDb.delete( ClassifierStorageContract.AreaData.TABLE_NAME, null, null);
  }

  @Override
  public void onCreate( SQLiteDatabase sqLiteDatabase )
  {
    // Called by SQLiteOpenHelper when the database file is first created.
    sqLiteDatabase.execSQL( ClassifierStorageContract.AreaData.SQL_CREATE_TABLE );
  }

  @Override
  public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion )
  {
    // Any version change drops the table and recreates it empty, so all stored areas are lost.
    sqLiteDatabase.execSQL( ClassifierStorageContract.AreaData.SQL_DELETE_TABLE );
    onCreate( sqLiteDatabase );
  }
}
