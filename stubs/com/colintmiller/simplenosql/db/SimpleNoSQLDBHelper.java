// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file behind NoSQL: one table of JSON data keyed by bucket and entity id.
 */
public class SimpleNoSQLDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "simplenosql.db";
    public static final String TABLE = "simplenosql";

    public SimpleNoSQLDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // Keeps every write in the one file, which AdminUtils copies as it is.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (bucketid TEXT NOT NULL, entityid TEXT NOT NULL, data TEXT,"
                + " PRIMARY KEY (bucketid, entityid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
