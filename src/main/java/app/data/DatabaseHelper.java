/*
 * Creates the app's SQLite tables from one list of definitions and drops and recreates all of them
 * on any upgrade. Each TABLES entry is a table name followed by its column list, so one string
 * serves both CREATE TABLE and, cut at its first space, DROP TABLE. An upgrade therefore discards
 * every stored row.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database (mobiledialer.db): the tables CallDataStore reads and writes. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each entry must begin with the table name followed by a space, because onUpgrade takes the
     * text before the first space as the name. A table added here is created on the next create or
     * upgrade.
     */
    public static final String[] TABLES = {
            "log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER, mininsec INTEGER)",
            "sms_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, content TEXT)",
            "subscriber (_id INTEGER, number TEXT PRIMARY KEY, name TEXT, lookup_key TEXT, presencestate INTEGER DEFAULT 4, presencenote TEXT, subscriberimagehash TEXT)",
            "messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER, callerid TEXT, deliverystatus INTEGER, received INTEGER)",
            "group_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER, groupid TEXT, callerid TEXT, deliverystatus INTEGER, received INTEGER)",
            "group_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT UNIQUE, groupname TEXT, creator INTEGER, member INTEGER, number TEXT)",
            "topuplog (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid TEXT, number TEXT, amount TEXT, status INTEGER, date INTEGER)",
            "mobilemoneylog (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER, number TEXT, amount TEXT, status INTEGER, date INTEGER)",
            "notificationlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT, date INTEGER)"};
    public int version;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // IF NOT EXISTS makes a repeated run harmless for tables already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // For "log (_id ...", indexOf(' ') is 3, so the dropped name is "log".
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }
}
