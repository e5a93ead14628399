/*
 * Defines the single Storage table that holds serialized states, and handles its creation, version
 * upgrade and a file copy of the database. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.intel.pi.state;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class StateSQLHelper extends SQLiteOpenHelper {

    private static final String TAG = StateSQLHelper.class.getSimpleName();

    private static final String  DATABASE_NAME      = "IntelDB";
    /**
     * Raising this number makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int     DATABASE_VERSION   = 4;


    private static final String  COMMA_SEPARATOR    = ",";
    private static final String  TEXT_TYPE          = " TEXT";
    private static final String  BLOB_TYPE          = " BLOB";
    private static final String  INTEGER_TYPE       = " INTEGER";


    // Common Table
    public static final String  TABLE_NAME          = "Storage";
    public static final String  COLUMN_ID           = "_id";
    public static final String  COLUMN_JSON         = "json";
    public static final String  COLUMN_CLASS_NAME   = "class";
    public static final String  COLUMN_CREATED_DATE = "date";


    /**
     * The column order here fixes the index constants in StateDAO: _id 0, json 1, class 2, date 3.
     * The JSON text is written into a column declared as BLOB.
     */
    private static final String CREATE_TABLE_QUERY  =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR +
                    COLUMN_JSON + BLOB_TYPE + COMMA_SEPARATOR +
                    COLUMN_CLASS_NAME + TEXT_TYPE + COMMA_SEPARATOR +
                    COLUMN_CREATED_DATE + INTEGER_TYPE +
                    ")  ";

    private static final String DROP_TABLE_QUERY    = "DROP TABLE " + TABLE_NAME;

    StateSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating database");
        db.execSQL(CREATE_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database. This will drop all the existing data");
        db.execSQL(DROP_TABLE_QUERY);
        onCreate(db);
    }

    /**
     * Copies the raw database file into the public DCIM directory under backupName and returns the
     * copy's path. It returns null if that directory is not writable or if any exception occurs,
     * and the exception is only logged.
     */
    public String onBackup(String backupName) {
        String backupDbPath = null;
        SQLiteDatabase db = getWritableDatabase();

        try {
            File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (sd.canWrite()) {
                String currentDBPath = db.getPath();
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupName);

                // Copies the whole file in a single channel transfer, starting at offset 0; the
                // streams and channels close on failure too.
                try (FileInputStream fis = new FileInputStream(currentDB);
                        FileChannel src = fis.getChannel();
                        FileOutputStream fos = new FileOutputStream(backupDB);
                        FileChannel dst = fos.getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }

                backupDbPath = backupDB.getPath();
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
        return backupDbPath;
    }
}
