package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tables CallDataStore reads and writes. */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public int version;
    private static final String MSG = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER, callerid TEXT, deliverystatus INTEGER, received INTEGER";

    public DatabaseHelper(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        super(c, name, f, version);
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER, mininsec INTEGER)");
        db.execSQL("CREATE TABLE sms_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, content TEXT)");
        db.execSQL("CREATE TABLE subscriber (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, lookup_key TEXT, presencestate INTEGER, presencenote TEXT, subscriberimagehash TEXT)");
        db.execSQL("CREATE TABLE messages " + MSG + ")");
        db.execSQL("CREATE TABLE group_messages " + MSG + ", groupid TEXT)");
        db.execSQL("CREATE TABLE group_table (groupid TEXT UNIQUE, number TEXT, groupname TEXT, creator TEXT, member TEXT)");
        db.execSQL("CREATE TABLE topuplog (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid TEXT, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE mobilemoneylog (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid TEXT, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE notificationlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        for (String t : new String[] {"log", "sms_log", "subscriber", "messages", "group_messages", "group_table", "topuplog", "mobilemoneylog", "notificationlog"})
            db.execSQL("DROP TABLE IF EXISTS " + t);
        onCreate(db);
    }
}
