/*
 * SQLite helper for notepad.db, whose one table holds recently opened file paths, each path a
 * primary key with the time in milliseconds it was last opened.
 */
package helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notepad.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_RECENT = "recent";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECENT + " (path TEXT PRIMARY KEY, opened INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so recent entries are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT);
        onCreate(db);
    }

    // Records a file as recently opened: one row a path, with the time it was last opened
    public void updateRecent(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("opened", System.currentTimeMillis());
        // CONFLICT_REPLACE makes a reopened path overwrite its row, so each path appears once with
        // its latest time.
        getWritableDatabase().insertWithOnConflict(TABLE_RECENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }
}
