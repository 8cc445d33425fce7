/*
 * Keeps the app's local SQLite records (call log, SMS log, subscribers, one-to-one and group
 * messages, groups, top-up and mobile-money logs) behind one shared instance, created by
 * getInstance and reused after that. Reads return Cursors or arrays built from queries. Writes go
 * through ContentValues and then call notifyChange on the matching URI so observers of that URI
 * can reload. Most methods reach the database through dbHelper. The group-update, SMS-read and
 * delete methods instead open the same "mobiledialer.db" file by name and close that handle in a
 * finally block. Errors are caught and printed, and the method then returns null, false or
 * nothing.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sabur.k69119.R;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;

import logging.Logger2;

import java.util.Arrays;
import java.util.List;

/**
 * Each URI is built from the account_type string resource plus a table-style suffix, once, when
 * the class is first loaded; the insert, update and delete methods notify on these values.
 */
final public class CallDataStore {
    public final static Uri callLogUri = Uri.parse("sqlite://"+ ConnectionNotifier.getStringResource(R.string.account_type)+"/log");
    public final static Uri smsLogUri = Uri.parse("sqlite://"+ ConnectionNotifier.getStringResource(R.string.account_type)+"/sms_log");
    public final static Uri subscriberUri = Uri.parse("sqlite://" + ConnectionNotifier.getStringResource(R.string.account_type) + "/subscriber");
    public final static Uri messagesUri = Uri.parse("sqlite://" + ConnectionNotifier.getStringResource(R.string.account_type) + "/messages");
    public final static Uri topupLogUri = Uri.parse("sqlite://" + ConnectionNotifier.getStringResource(R.string.account_type) + "/topuplog");
    public final static Uri mobileMoneyLogUri = Uri.parse("sqlite://" + ConnectionNotifier.getStringResource(R.string.account_type) + "/mobilemoneylog");
    public final static Uri notificationLogUri = Uri.parse("sqlite://" + ConnectionNotifier.getStringResource(R.string.account_type) + "/notificationlog");

    /**
     * Stays null until the first getInstance call and is then returned to every later caller.
     */
    public static CallDataStore instance =null;


    /**
     * Set only in getInstance, before any query can run.
     */
    public DatabaseHelper dbHelper;

    /**
     * Holds the application context, not the caller's, so the stored instance does not hold on to
     * an Activity.
     */
    public Context context;
    /**
     * On the first call it builds the helper with database "mobiledialer.db" and version 5, then
     * runs resetPresenceStates. That all happens before the instance is published, so the first
     * caller gets an object whose subscribers are already refreshed and reset.
     */
    public static CallDataStore getInstance(Context context){
        if(instance==null) {
            CallDataStore cd = new CallDataStore();
            cd.context = context.getApplicationContext();
            cd.dbHelper = new DatabaseHelper(context, "mobiledialer.db", null, 5);
            cd.dbHelper.version = 5;
            cd.resetPresenceStates();
            instance = cd;
        }
        return instance;
    }

    /**
     * Rows are sorted by presencestate first, so a row with state 1 comes before one with state 4;
     * ties sort by name, ignoring case. The caller owns the returned cursor and must close it. The
     * result is null if the query throws.
     */
    final public Cursor getSubscribers(){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                // getCount makes the cursor run its query here rather than on the caller's first
                // read.
                cursor.getCount();
            }
        }
        return cursor;
    }

    /**
     * Returns the transactionid of every mobile-money row whose status is 2, 3 or 5, in cursor
     * order. The array is sized from the row count, so three matches give a length-3 array. If the
     * query throws, the result is null. If it throws after allocation, the array can be partly
     * filled.
     */
    final public String[] getMobileMoneyPendingIds(){
        String[] ids=null;
        Cursor cursor =null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT transactionid from mobilemoneylog WHERE status=2 or status=3 or status=5", null);
            ids=new String[cursor.getCount()];
            if(cursor.moveToFirst()){
                int pos=0;
                do{
                    ids[pos++] = cursor.getString(0);
                }while(cursor.moveToNext());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Newest entries come first (date desc). The caller must close the cursor, which is null if
     * the query fails.
     */
    final public Cursor getMobileMoneyLogs(){
        Cursor cursor = null;
        try {
            SQLiteDatabase db =  this.dbHelper.getWritableDatabase();
            cursor =db.query("mobilemoneylog", new String[]{"_id", "transactionid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    /**
     * Updates every mobilemoneylog row with this transactionid. Because the id is an int, it is
     * written straight into the where clause, so 42 gives "transactionid=42". Listeners on
     * mobileMoneyLogUri are notified only if the update did not throw.
     */
    public void updateMobileMoneyStatus(int transactionid, int status) {

        try {
            ContentValues cv = new ContentValues();
            cv.put("transactionid", transactionid);
            cv.put("status", status);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.update("mobilemoneylog", cv, "transactionid=" + transactionid, null);
            context.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Works like getMobileMoneyPendingIds but on topuplog and topupid, matching only statuses 2
     * and 3.
     */
    final public String[] getTopupPendingIds(){
        String[] ids=null;
        Cursor cursor =null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
            ids=new String[cursor.getCount()];
            if(cursor.moveToFirst()){
                int pos=0;
                do{
                    ids[pos++] = cursor.getString(0);
                }while(cursor.moveToNext());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Same shape as getMobileMoneyLogs, for top-ups. The cursor is ordered newest first and must
     * be closed by the caller.
     */
    final public Cursor getTopupLogs(){
        Cursor cursor = null;
        try {
            SQLiteDatabase db =  this.dbHelper.getWritableDatabase();
            cursor =db.query("topuplog", new String[]{"_id", "topupid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }


    /**
     * limit becomes the SQL LIMIT as text, so 20 gives "20". Call-through calls (type 3) are excluded.
     */
    final public Cursor getCallLogs(int limit){
        Cursor cursor=null;
            try {
                SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                cursor = db.query("log", null, "type != 3", null, null, null, "date desc", ""+limit);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        finally {
                if (cursor != null) {
                    // Forces the query to run now, while any exception still comes from this
                    // method.
                    cursor.getCount();
                }
            }
        return cursor;
    }

    /**
     * For each subscriber row, the contact id, name and lookup key are looked up by number, and
     * the row with that number is overwritten. The stored _id is replaced by the contact id. A
     * failure on one row is printed and the loop goes on to the next number.
     */
    final public void refreshSubscriberNames(){
        Cursor cursor=getSubscribers();
        if(cursor!=null&&cursor.moveToFirst()) {
            do{
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String cname = cursor.getString(cursor.getColumnIndex("name"));
                String name = ConnectionNotifier.getContactName(context, number);
                if (cname != null) {
                    cname.equalsIgnoreCase(name);
                }
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("_id", ConnectionNotifier.getContactId(context, number));
                    String contactName = ConnectionNotifier.getContactName(context, number);
                    // A missing contact name is stored as an empty string instead of null.
                    cv.put("name", contactName == null ? "" : contactName);
                    cv.put("lookup_key", ConnectionNotifier.getLookupKey(context, number));

                    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                    db.update("subscriber", cv, "number = ?", new String[]{String.valueOf(number)});
                    // Both URIs are notified once per subscriber row. Ten subscribers therefore
                    // send ten pairs of notifications.
                    context.getContentResolver().notifyChange(subscriberUri, null);
                    context.getContentResolver().notifyChange(messagesUri,null);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }

            }while(cursor.moveToNext());
        }
    }

    /**
     * Only rows with type 3 are selected, and only five columns are read. The limit is passed as
     * text, so 50 becomes "50".
     */
    final public Cursor getMissedCalls(int limit) {
        Cursor cursor=null;
        try {

            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.query("log", new String[] {"_id", "number", "type", "date", "duration"}, "type = 3", null, null, null, "date desc", ""+limit);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }


    /**
     * Selects every column of rows whose type is 2, newest first, and returns at most limit rows.
     */
    final public Cursor getOutgoingCalls(int limit){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.query("log", null, "type = 2", null, null, null, "date desc", ""+limit);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    /**
     * The where clause "1=1" matches every row, so this reads the whole log, newest first, up to
     * limit rows. Unlike the other readers, it runs getCount outside any finally block.
     */
    final public Cursor getAllCallLogs(int limit){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.query("log", null, "1=1", null, null, null, "date desc", ""+limit);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        if(cursor!=null)
            cursor.getCount();
        return cursor;
    }



    /**
     * Runs refreshSubscriberNames first, so names are current before every subscriber's
     * presencestate is set to 4. The update's row count is logged and then subscriberUri is
     * notified.
     */
    final public void resetPresenceStates(){
        Logger2.debug("hello there");

        try {

            refreshSubscriberNames();
            ContentValues cv = new ContentValues();
            cv.put("presencestate", 4);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            int x = db.update("subscriber",cv,"1=1",null);
            Logger2.debug("hello there %s",x);
            context.getContentResolver().notifyChange(subscriberUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a group message whose number is the literal "system", with messageType 2 and
     * notification 1, dated now. The given number goes into callerId. The record is then stored
     * through insertGroupMessage, so the same duplicate check applies.
     */
    final public void insertSystemMessage(String number,String groupid,String content){
        MessageRecord message = new MessageRecord();
        message.number="system";
        message.groupId=groupid;
        message.messageType=2;
        message.date=System.currentTimeMillis();
        message.messageContent=content;
        message.callerId=number;
        message.notification=1;
        insertGroupMessage(message);
    }

    /**
     * Returns the member column of the first row for groupId, not the number of rows. With two
     * matching rows, pos first holds 2 and is then replaced by that row's member value. With no
     * rows, the result is 0.
     */
    final public int getGroupMemberCount(String groupId){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT member FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        int pos = cursor != null? cursor.getCount():0;
        cursor.moveToFirst();
        if(pos!=0)
            pos = cursor.getInt(0);
        cursor.close();
        return pos;
    }

    /**
     * The return inside try still runs the finally block, so the cursor is closed before the
     * boolean reaches the caller. Any exception gives false.
     */
    final public boolean hasGroup(String groupId){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            cursor = db.query("group_table",new String[]{"groupid"}, "groupid = ?", new String[]{String.valueOf(groupId)}, null, null, null);

            return cursor.getCount()>0;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
               cursor.close();
            }
        }
        return false;
    }

    /**
     * Same pattern as hasGroup. It is true when at least one subscriber row has this exact number.
     */
    final public boolean hasSubscriber(String number){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            cursor = db.query("subscriber",new String[]{"_id"}, "number = ?", new String[]{String.valueOf(number)}, null, null, null);

            return cursor.getCount()>0;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * A message counts as present when the messages table has a row with the same callerid, number
     * and content. String.valueOf turns a null field into the text "null", so a null callerId
     * matches a stored "null".
     */
    final public boolean hasMessage(MessageRecord messageRecord){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            cursor = db.query("messages",new String[]{"_id"}, "callerid = ? and number = ? and messagecontent = ?",
                    new String[]{String.valueOf(messageRecord.callerId), String.valueOf(messageRecord.number), String.valueOf(messageRecord.messageContent)},
                    null, null, null);

            return cursor.getCount()>0;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                 cursor.close();
            }
        }
        return false;
    }

    /**
     * Only the first matching row is read, and its number column is split on ";". For example,
     * "111;222" gives {"111","222"}. The result is null when nothing matches or the query throws.
     */
    final public String[] getGroupNumbers(String groupId){
        Cursor cursor=null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT number FROM group_table where groupid = ?", new String[]{String.valueOf(groupId)});
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        String[] numbers=null;
        if(cursor!=null&&cursor.getCount()>0){
            cursor.moveToFirst();
            numbers = cursor.getString(0).split(";");
        }
        return numbers;
    }

    /**
     * Sets member to 0 for every row of this group, through a separately opened handle that the
     * finally block closes.
     */
    final public void resetGroupMember(String groupId) {
        Context ctx = this.context;
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("groupid", groupId);
            cv.put("member", 0);
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.update("group_table", cv, "groupid = ?", new String[]{groupId});
            ctx.getContentResolver().notifyChange( messagesUri, null);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Replaces the group's whole semicolon-joined number string with the given value. The change
     * is announced on messagesUri, not on a group URI.
     */
    final public void updateGroupNumber(String groupId, String number) {
        Context ctx = this.context;
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("groupid", groupId);
            cv.put("number", number);
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.update("group_table",cv,"groupid = ?",new String[]{groupId});
            ctx.getContentResolver().notifyChange( messagesUri, null);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Copies the record's fields into a new log row, including mininsec, and notifies callLogUri
     * after a successful insert.
     */
    final public void insertCallLog(CallRecord record){

        try {
            ContentValues cv = new ContentValues();
            cv.put("number", record.number);
            cv.put("type", record.type);
            cv.put("date", record.date);
            cv.put("duration",record.duration);
            cv.put("mininsec", record.minInSec);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.insert("log", null, cv);
            context.getContentResolver().notifyChange( callLogUri, null);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * An empty name is stored as "Group". Because replace is used, a row that conflicts on a
     * unique key is replaced, not duplicated, and member starts at 1.
     */
    final public void addGroup(int creator,String groupid,String name,String number ){
        if(name.length()==0)
            name = "Group";

        try {
            ContentValues cv = new ContentValues();
            cv.put("number",number);
            cv.put("groupid", groupid);
            cv.put("groupname", name);
            cv.put("creator", creator);
            cv.put("member", 1);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.replace("group_table", null, cv);
            context.getContentResolver().notifyChange( messagesUri, null);

            Logger2.debug("group added  %s",name);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns early when hasMessage finds a match, and that check looks in the messages table.
     * received is stamped with the current time, apart from the record's own date.
     */
    final public void insertGroupMessage(MessageRecord record){
        Context ctx = this.context;
       if(this.hasMessage(record))
           return;
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", record.number);
            cv.put("date", record.date);
            cv.put("notification",record.notification);
            cv.put("messagecontent",record.messageContent);
            cv.put("messagetype",record.messageType);
            cv.put("groupid",record.groupId);
            cv.put("callerid",record.callerId);
            cv.put("deliverystatus",record.deliveryStatus);
            cv.put("received",System.currentTimeMillis());
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            // replace returns the new row id, or -1 if the write failed, and that value is logged.
            long res = db.replace("group_messages", null, cv);
            Logger2.info(" %s",res);
            ctx.getContentResolver().notifyChange( messagesUri, null);
            ctx.getContentResolver().notifyChange(subscriberUri,null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same as insertGroupMessage but without groupid, and written to the messages table.
     */
    final public void insertMessage(MessageRecord record){
        Context ctx = this.context;
       if(this.hasMessage(record))
           return;
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", record.number);
            cv.put("date", record.date);
            cv.put("notification",record.notification);
            cv.put("messagecontent",record.messageContent);
            cv.put("messagetype",record.messageType);
            cv.put("callerid",record.callerId);
            cv.put("deliverystatus",record.deliveryStatus);
            cv.put("received",System.currentTimeMillis());
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            long res = db.replace("messages", null, cv);
            Logger2.info(" %s",res);
            ctx.getContentResolver().notifyChange( messagesUri, null);
            ctx.getContentResolver().notifyChange(subscriberUri,null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Appends one row to sms_log. Unlike the message inserts, no duplicate check is made.
     */
    final public void insertSms(SmsRecord record){

        try {
            ContentValues cv = new ContentValues();
            cv.put("number", record.number);
            cv.put("date", record.date);
            cv.put("type", record.type);
            cv.put("content",record.content);
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.insert("sms_log", null, cv);
            context.getContentResolver().notifyChange( smsLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Grouping by number returns one row per number, sorted by date desc and capped at limit rows.
     */
    final public Cursor loadRecentSms(int limit){
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("sms_log", new String[] {"_id", "number", "date", "type", "content"}, null, null, "number", null, "date desc",""+limit);
            // Runs the query before the database is closed
            if (cursor != null)
                cursor.getCount();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
        return cursor;
    }

    /**
     * Returns the conversation for one number in ascending date order, so the oldest message comes
     * first.
     */
    final public Cursor getSmsByNumber(String number){
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            cursor = db.query("sms_log", new String[] {"_id", "number", "date", "type", "content"}, "number=?", new String[] {number}, null, null, "date asc");
            // Runs the query before the database is closed
            if (cursor != null)
                cursor.getCount();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
        return cursor;
    }

    /**
     * The numbers string is split on commas, so "111,222" runs two deletes. Nothing is trimmed, so
     * " 222" matches only a stored " 222". A single notification follows the whole loop.
     */
    final public void deleteSmsByNumbers(String numbers){
        Context ctx = this.context;
        SQLiteDatabase db = null;
        List<String> numArr = Arrays.asList(numbers.split(","));
        try {
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            for(int i=0;i<numArr.size();i++)
                db.delete("sms_log", "number = ?", new String[]{numArr.get(i)});

            ctx.getContentResolver().notifyChange(smsLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    final public void deleteAllSms(){
        Context ctx = this.context;
        SQLiteDatabase db = null;
        try {
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.execSQL("delete from sms_log");
            ctx.getContentResolver().notifyChange(smsLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Subscribers are queried and counted both before and after the delete, and then subscriberUri
     * is notified.
     */
    final public void deleteSubscriber(String number){
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            Cursor cursor = getSubscribers();
            cursor.getCount();
            db.delete("subscriber", "number = ?", new String[]{String.valueOf(number)});
            cursor = getSubscribers();
            cursor.getCount();
            context.getContentResolver().notifyChange(subscriberUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes every log row whose type is not '3' and then notifies callLogUri once.
     */
    final public void deleteNonMissedCalls(){
        Context ctx = this.context;
        SQLiteDatabase db = null;

        try {
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            db.delete("log", "type != '3'", null);
            ctx.getContentResolver().notifyChange(callLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Each comma-separated id is joined directly into the where clause, so "5,7" runs "_id = 5"
     * and then "_id = 7". If one delete throws, the remaining ids are skipped, but the handle is
     * still closed.
     */
    final public void deleteCallLogs(String ids){
        Context ctx = this.context;
        SQLiteDatabase db = null;
        List<String> idArr = Arrays.asList(ids.split(","));
        try {
            db = ctx.openOrCreateDatabase("mobiledialer.db", SQLiteDatabase.OPEN_READWRITE, null);
            for(int i=0;i<idArr.size();i++)
                db.delete("log", "_id = "+idArr.get(i), null);


            ctx.getContentResolver().notifyChange(callLogUri, null);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }


}
