/*
 * Feeds one of three list screens from a cursor; which screen depends on the constructor that ran:
 * mode 0 for the call log fragment, 1 for the notification activity and 2 for SMS details. newView
 * inflates the row layout for that mode and stores a holder of its views as the view's tag.
 * bindView reads that tag back and fills it from the cursor's current row. Call log and SMS rows
 * also write the list's scroll position into the owner and restart the owner's loader to page in
 * more rows. Call log rows read and change the fragment's selectedIds through their checkbox
 * listener.
 */
package calllog;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;

import com.elvalio.itelmobiledialer.calllog.CallLogFragment;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.sabur.k69119.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import o5.SmsDetailViewHolder;

import x4.ContactCache;

import app.call.proximity.CopyMessageOnLongClick;
import app.call.proximity.TextViewHolder;

public final class CallLogCursorAdapter extends CursorAdapter
{
    /**
     * Picks the screen: 0 call log, 1 notifications, 2 SMS details; the switches send any value
     * other than 0 and 1 to the SMS details branch, and the constructors set only these three.
     */
    public final int mode;
    /**
     * The screen that built this adapter, typed Object; each branch casts it to the class its mode
     * implies, so mode and owner must be set together as the constructors do.
     */
    public final Object owner;
    
    public CallLogCursorAdapter(final CallLogFragment owner) {
        // Starts with no cursor and no auto-requery; the fragment's activity is the context, so
        // the fragment must be attached when this runs.
        super(owner.getActivity(), null, false);
        this.mode = 0;
        this.owner = owner;
    }
    
    public CallLogCursorAdapter(final NotificationActivity owner) {
        super(owner, null, false);
        this.mode = 1;
        this.owner = owner;
    }
    
    public CallLogCursorAdapter(final ShowSMSDetailsActivity owner) {
        // Only the SMS details screen passes true, asking CursorAdapter to requery automatically
        // on content changes.
        super(owner, null, true);
        this.mode = 2;
        this.owner = owner;
    }
    
    /**
     * Returning false in modes 0 and 1 makes the list ask row by row whether each row is enabled;
     * mode 2 keeps the base answer.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        switch (this.mode) {
            default: {
                return super.areAllItemsEnabled();
            }
            case 0:
            case 1: {
                return false;
            }
        }
    }
    
    /**
     * Fills a new or recycled row for the cursor's current position; the tag set in newView must
     * be the holder type for the same mode, or the cast fails.
     */
    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        switch (this.mode) {
            default: {
                final SmsDetailViewHolder holder = (SmsDetailViewHolder)view.getTag();
                final ShowSMSDetailsActivity activity = (ShowSMSDetailsActivity)this.owner;
                // Records the first visible position and the first child's pixel top (0 when the
                // list has no children yet) on the activity before the row changes.
                activity.savedFirstVisible = activity.listView.getFirstVisiblePosition();
                final View firstChild = activity.listView.getChildAt(0);
                int top;
                if (firstChild == null) {
                    top = 0;
                }
                else {
                    top = firstChild.getTop();
                }
                activity.savedTop = top;
                final String content = cursor.getString(cursor.getColumnIndex("content"));
                final Long date = cursor.getLong(cursor.getColumnIndex("date"));
                final short type = cursor.getShort(cursor.getColumnIndex("type"));
                holder.contentText.setText(TextFormatter.format(context, content));
                holder.timeText.setText(new Date((long)date).toLocaleString());
                // Type 1 shows the failed icon, 2 the pending icon, and any other value the sent
                // icon.
                holder.typeIcon.setImageDrawable(activity.getResources().getDrawable((type == 1) ? R.drawable.sms_failed : ((type == 2) ? R.drawable.ims_sending_pending : R.drawable.sms_successful)));
                // Load more messages once the first row is shown
                if (cursor.getPosition() == 0 && !activity.allLoaded) {
                    // The allLoaded check keeps row 0 from restarting loader 0 on every rebind
                    // once the activity marks everything loaded.
                    LoaderManager.getInstance(activity).restartLoader(0, null, activity);
                }
                return;
            }
            case 0: {
                // A null cursor binds nothing in modes 0 and 1.
                if (cursor != null) {
                    final CallLogViewHolder holder = (CallLogViewHolder)view.getTag();
                    // Computed again on every bind, since a recycled holder still carries the
                    // value for the row it showed before.
                    holder.showHeader = this.isNewDateGroup(cursor);
                    final CallLogFragment fragment = (CallLogFragment)this.owner;
                    fragment.savedFirstVisible = fragment.listView.getFirstVisiblePosition();
                    final View firstChild = ((CallLogFragment)this.owner).listView.getChildAt(0);
                    final CallLogFragment topFragment = (CallLogFragment)this.owner;
                    int top;
                    if (firstChild == null) {
                        top = 0;
                    }
                    else {
                        top = firstChild.getTop();
                    }
                    topFragment.savedTop = top;
                    // Hidden boxes are unchecked here; the selectedIds check further down sets the
                    // final tick either way.
                    if (((CallLogFragment)this.owner).checkboxesVisible) {
                        holder.selectBox.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.selectBox.setVisibility(View.GONE);
                        holder.selectBox.setChecked(false);
                    }
                    final int position = cursor.getPosition();
                    final CallLogFragment positionFragment = (CallLogFragment)this.owner;
                    // Load the next page when the last loaded row is bound
                    if (position == positionFragment.itemCount - 1 && !positionFragment.allLoaded && cursor.getCount() >= 50) {
                        final CallLogFragment loadingFragment = (CallLogFragment)this.owner;
                        LoaderManager.getInstance(loadingFragment).restartLoader(0, null, (CallLogFragment)this.owner);
                    }
                    if (holder.showHeader) {
                        holder.headerSpec.setVisibility(View.VISIBLE);
                        // The row's day is formatted as dd, MMM yyyy and compared as text with
                        // today and with the moment exactly 24 hours (86400000 ms) before now,
                        // choosing the Today or Yesterday label; any other day shows the formatted
                        // text itself.
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                        final String day = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                        String header;
                        if (day.equals(dateFormat.format(new Date()))) {
                            header = ((CallLogFragment)this.owner).getString(R.string.today);
                        }
                        else if (day.equals(dateFormat.format(new Date(System.currentTimeMillis() - 86400000L)))) {
                            header = ((CallLogFragment)this.owner).getString(R.string.yesterday);
                        }
                        else {
                            header = day;
                        }
                        holder.headerText.setText(header);
                    }
                    else {
                        holder.headerSpec.setVisibility(View.GONE);
                    }
                    final String number = cursor.getString(cursor.getColumnIndex("number"));
                    final String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    final int minInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
                    final int type = cursor.getInt(cursor.getColumnIndex("type"));
                    final long date = cursor.getLong(cursor.getColumnIndex("date"));
                    holder.callId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The tick follows the fragment's selection for this row's _id, so a recycled
                    // view does not keep the tick of the row it showed before.
                    if (((CallLogFragment)this.owner).selectedIds.contains(holder.callId)) {
                        holder.selectBox.setChecked(true);
                    }
                    else {
                        holder.selectBox.setChecked(false);
                    }
                    holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                    // Types 1, 0, 2 and 3 map to incoming, outgoing, missed and call-through
                    // icons; any other value leaves the background as it was.
                    if (type == 1) {
                        holder.typeIcon.setBackgroundResource(R.drawable.incoming);
                    }
                    else if (type == 0) {
                        holder.typeIcon.setBackgroundResource(R.drawable.outgoing);
                    }
                    else if (type == 2) {
                        holder.typeIcon.setBackgroundResource(R.drawable.missed);
                    }
                    else if (type == 3) {
                        holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
                    }
                    // Missed calls (type 2) get a red name, all other types black.
                    holder.nameText.setTextColor(((CallLogFragment)this.owner).getResources().getColor((type == 2) ? R.color.red : R.color.black));
                    String name = (String)ContactCache.nameByNumber.get(number);
                    // Without a cached contact name the number moves to the name line and the
                    // number line reads the unknown string; the number then also serves as the
                    // name passed to the image loader.
                    if (name == null || name.equals("")) {
                        holder.nameText.setText(number);
                        holder.numberText.setText(((CallLogFragment)this.owner).getString(R.string.unknown));
                        name = number;
                    }
                    else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(number);
                    }
                    final String photo = (String)ContactCache.photoByNumber.get(number);
                    // An empty or null cached photo path is passed on as null.
                    if (TextUtils.isEmpty(photo)) {
                        ConnectionNotifier.loadContactImage(((CallLogFragment)this.owner).getActivity(), null, holder.contactImage, name);
                    }
                    else {
                        ConnectionNotifier.loadContactImage(((CallLogFragment)this.owner).getActivity(), photo, holder.contactImage, name);
                    }
                    final TextView durationText = holder.durationText;
                    // The stored duration is scaled by 60 / mininsec, using 60 when mininsec is 0
                    // or less, and the result is read as milliseconds: duration 45000 with
                    // mininsec 60 gives 45000 ms, while mininsec 30 doubles it to 90000; a
                    // duration that is null or not a whole number makes parseLong throw.
                    final long durationValue = Long.parseLong(duration);
                    final long millis = (long)(60.0 / ((minInSec > 0) ? minInSec : 60) * durationValue);
                    final StringBuilder sb = new StringBuilder("Duration: ");
                    // Hours appear from one hour (3600000) on and get no zero padding; minutes
                    // follow them. Minutes and seconds below 10 get a leading 0.
                    if (millis >= 3600000L) {
                        sb.append(millis / 3600000L + "h:");
                    }
                    long remaining = millis;
                    if (millis >= 3600000L) {
                        remaining = millis % 3600000L;
                    }
                    // Minutes are written whenever hours are, even when zero: 3723000 ms gives
                    // "1h:02m:03s", 3603000 ms gives "1h:00m:03s", 90000 ms gives "01m:30s" and
                    // 5000 ms just "05s".
                    if (remaining >= 60000L || millis >= 3600000L) {
                        final long minutes = remaining / 60000L;
                        if (minutes < 10L) {
                            sb.append('0');
                        }
                        sb.append(minutes + "m:");
                        remaining %= 60000L;
                    }
                    final long seconds = remaining / 1000L;
                    if (seconds < 10L) {
                        sb.append('0');
                    }
                    durationText.setText(sb.append(seconds + "s").toString());
                    // Listeners are replaced on every bind so a recycled row acts on the number
                    // and holder it now shows; kind 0 points the checkbox listener at this
                    // adapter's call log fragment.
                    holder.logItem.setOnClickListener(new CallLogItemClickListener(this, number, holder));
                    holder.logItem.setOnLongClickListener(new NoOpLongClickListener());
                    holder.selectBox.setOnCheckedChangeListener(new CheckedChangeListener(0, this));
                    return;
                }
                return;
            }
            case 1: {
                if (cursor != null) {
                    final TextViewHolder holder = (TextViewHolder)view.getTag();
                    final String number = cursor.getString(cursor.getColumnIndex("number"));
                    final String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    final long date = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.getLong(cursor.getColumnIndex("_id"));
                    holder.firstText.setText(number);
                    holder.secondText.setText(message);
                    // LinkMovementMethod makes links in the message text clickable; the long-click
                    // listener receives this row's message text.
                    holder.secondText.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.secondText.setOnLongClickListener(new CopyMessageOnLongClick(this, message));
                    // Date and time both use the MEDIUM style of the default locale.
                    final DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    holder.thirdText.setText(dateTimeInstance.format(new Date(date)));
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Tells whether the current row starts a new day: true for the first row and whenever its dd,
     * MMM yyyy day differs from the previous row's. Rows at 10:00 and 18:00 on one day give false
     * for the second row, while a row on the next day gives true. It steps the cursor back one row
     * to read that date and then restores it.
     */
    public final boolean isNewDateGroup(final Cursor cursor) {
        final int position = cursor.getPosition();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        // DateFormat.format accepts a Number as epoch milliseconds, so the boxed long is formatted
        // like a Date.
        final String day = dateFormat.format((Object)cursor.getLong(cursor.getColumnIndex("date")));
        String previousDay;
        if (cursor.moveToPosition(position - 1)) {
            previousDay = dateFormat.format((Object)cursor.getLong(cursor.getColumnIndex("date")));
        }
        else {
            // At row 0, moveToPosition(-1) returns false, and the empty previous day counts as a
            // new group.
            previousDay = "";
        }
        // Restoring the position is required, because bindView reads more columns from the cursor
        // after this call.
        cursor.moveToPosition(position);
        return previousDay.equalsIgnoreCase("") || !day.equalsIgnoreCase(previousDay);
    }
    
    /**
     * Inflates the mode's row layout with no parent and stores a holder of its views as the tag,
     * which bindView and CheckedChangeListener read later.
     */
    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        switch (this.mode) {
            default: {
                final ShowSMSDetailsActivity showSMSDetailsActivity = (ShowSMSDetailsActivity)this.owner;
                final View view = showSMSDetailsActivity.getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, (ViewGroup)null);
                final SmsDetailViewHolder smsDetailViewHolder = new SmsDetailViewHolder();
                smsDetailViewHolder.contentLayout = (LinearLayout)view.findViewById(R.id.sms_content);
                smsDetailViewHolder.contentText = (TextView)view.findViewById(R.id.content_text);
                smsDetailViewHolder.timeText = (TextView)view.findViewById(R.id.pcl_time);
                smsDetailViewHolder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
                smsDetailViewHolder.contentLayout.setOnLongClickListener(new NoOpLongClickListener());
                view.setTag(smsDetailViewHolder);
                return view;
            }
            case 0: {
                final CallLogFragment callLogFragment = (CallLogFragment)this.owner;
                // The fragment caches its inflater on first use.
                LayoutInflater inflater = callLogFragment.getLayoutInflater();
                final View view = inflater.inflate(R.layout.calllog_items, (ViewGroup)null);
                final CallLogViewHolder callLogViewHolder = new CallLogViewHolder();
                callLogViewHolder.selectBox = (CheckBox)view.findViewById(R.id.item_select);
                callLogViewHolder.logItem = (LinearLayout)view.findViewById(R.id.log_item);
                // bindView, which CursorAdapter runs after newView for the same row, overwrites
                // this value.
                callLogViewHolder.showHeader = this.isNewDateGroup(cursor);
                callLogViewHolder.headerText = (TextView)view.findViewById(R.id.header);
                callLogViewHolder.nameText = (TextView)view.findViewById(R.id.pcl_name);
                callLogViewHolder.typeIcon = (ImageView)view.findViewById(R.id.pcl_type);
                callLogViewHolder.numberText = (TextView)view.findViewById(R.id.pcl_number);
                callLogViewHolder.timeText = (TextView)view.findViewById(R.id.pcl_time);
                callLogViewHolder.contactImage = (ImageView)view.findViewById(R.id.contact_image);
                callLogViewHolder.headerSpec = (LinearLayout)view.findViewById(R.id.header_spec);
                callLogViewHolder.durationText = (TextView)view.findViewById(R.id.pcl_duration);
                final LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.ad_container);
                view.setTag(callLogViewHolder);
                return view;
            }
            case 1: {
                final NotificationActivity notificationActivity = (NotificationActivity)this.owner;
                final View view = notificationActivity.getLayoutInflater().inflate(R.layout.ims_notifications_row, (ViewGroup)null);
                final TextViewHolder textViewHolder = new TextViewHolder();
                // The holder's first, second and third text slots take the sender, message body
                // and time views.
                textViewHolder.secondText = (TextView)view.findViewById(R.id.message_body);
                textViewHolder.firstText = (TextView)view.findViewById(R.id.from);
                textViewHolder.thirdText = (TextView)view.findViewById(R.id.message_time);
                view.setTag(textViewHolder);
                return view;
            }
        }
    }
}
