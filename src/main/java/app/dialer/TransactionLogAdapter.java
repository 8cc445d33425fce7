/*
 * Turns a cursor of transfer records into a list where each calendar day begins with a header row,
 * then binds each row's receiver, status, time, photo and amount. The constructor and changeCursor
 * both walk the cursor once and build three structures indexed by list position: header labels,
 * the number of headers up to that position, and whether the position is a header. getView maps a
 * list position back to a cursor row by subtracting that number. The layout kind chosen at
 * construction picks the owner type and layouts: 0 for MoneyTransferLogFragment and any other
 * value for TopUpLogReportActivity.
 */
package app.dialer;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.topup.ui.SectionCursorAdapter;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.sabur.k69119.R;
import x4.ContactCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class TransactionLogAdapter extends SectionCursorAdapter {
    /**
     * Must be a MoneyTransferLogFragment when layoutKind is 0 and a TopUpLogReportActivity
     * otherwise, because getView casts it that way.
     */
    public final Object owner;
    public final int layoutKind;

    public TransactionLogAdapter(Object owner, Cursor cursor, int layoutKind) {
        this.layoutKind = layoutKind;
        this.owner = owner;
        // cursor, sectionMap, sectionStarts and headerFlags are fields inherited from
        // SectionCursorAdapter and are replaced here with new empty containers.
        this.cursor = cursor;
        this.sectionMap = new HashMap();
        this.sectionStarts = new ArrayList<>();
        this.headerFlags = new ArrayList<>();

        // Each new day gets a header row; sectionStarts holds the number of headers before each row
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        // Holds the last day seen; a formatted date never matches this starting value, so the
        // first row always gets a header.
        String dateString1 = "";
        String dateString2;
        // sectionIndex advances once per header and once per row, so it is the list position and
        // the key into sectionMap; flattenedPosition advances only at headers, so it counts
        // headers seen so far.
        int sectionIndex = 0;
        int flattenedPosition = 0;
        // A null or empty cursor leaves all three structures empty.
        if(cursor != null && cursor.moveToFirst()) {
            do {
                // The date column is read as epoch milliseconds and formatted in the default
                // locale and time zone. Rows of one day must be adjacent in cursor order, because
                // a day that reappears after another day gets a second header.
                dateString2 = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                if (!dateString1.equals(dateString2)) {
                    // Only day, month and year are compared, so a row stamped at any time today
                    // matches; yesterday is taken as the current time minus 24 hours, formatted
                    // the same way.
                    if(dateString2.equals(dateFormat.format(new Date()))) {
                        this.sectionMap.put(sectionIndex, "Today");
                    } else if(dateString2.equals(dateFormat.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)))) {
                        this.sectionMap.put(sectionIndex, "Yesterday");
                    } else {
                        this.sectionMap.put(sectionIndex, dateString2);
                    }
                    // Example: rows A and B from today and C from yesterday give positions 0
                    // header Today, 1 A, 2 B, 3 header Yesterday, 4 C, with sectionStarts 0, 1, 1,
                    // 1, 2 and sectionMap keys 0 and 3.
                    this.sectionStarts.add(flattenedPosition);
                    this.headerFlags.add(true);
                    sectionIndex++;
                    dateString1 = dateString2;
                    flattenedPosition++;
                }
                // Added after any header for this row, so the count includes its own day's header;
                // position minus this value is the cursor row.
                this.sectionStarts.add(flattenedPosition);
                this.headerFlags.add(false);
                sectionIndex++;
            } while (this.cursor.moveToNext());
        }
    }

    public final void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        // Rebuilds all section data exactly as the constructor does, so the position mapping in
        // getView matches the new cursor.
        this.sectionMap = new HashMap<>();
        this.sectionStarts = new ArrayList<>();
        this.headerFlags = new ArrayList<>();

        // Each new day gets a header row; sectionStarts holds the number of headers before each row
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        String dateString1 = "";
        String dateString2;
        int sectionIndex = 0;
        int flattenedPosition = 0;
        if(cursor != null && cursor.moveToFirst()) {
            do {
                dateString2 = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                if (!dateString1.equals(dateString2)) {
                    if(dateString2.equals(dateFormat.format(new Date()))) {
                        this.sectionMap.put(sectionIndex, "Today");
                    } else if(dateString2.equals(dateFormat.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)))) {
                        this.sectionMap.put(sectionIndex, "Yesterday");
                    } else {
                        this.sectionMap.put(sectionIndex, dateString2);
                    }
                    this.sectionStarts.add(flattenedPosition);
                    this.headerFlags.add(true);
                    sectionIndex++;
                    dateString1 = dateString2;
                    flattenedPosition++;
                }
                this.sectionStarts.add(flattenedPosition);
                this.headerFlags.add(false);
                sectionIndex++;
            } while (this.cursor.moveToNext());
        }
        // Tells the list the data changed, so it re-reads the count and rebinds visible rows.
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Both branches bind the same columns; they differ only in how the owner is cast and which
        // layouts are inflated.
        switch (this.layoutKind) {
            case 0: {
                TransactionLogViewHolder holder;
                // Type 0 is bound as a transfer row; any other type is bound as a day header.
                int type = getItemViewType(position);
                View view = convertView;

                // With no rows there is nothing to bind, so the recycled view is returned as
                // given.
                if (this.cursor.getCount() <= 0)
                    return view;

                if (type == 0) {
                    /**
                     * List Item
                     */
                    if (convertView == null) {
                        // Inflated without a parent; the holder caches the child views so later
                        // binds of a recycled view skip the lookups.
                        view = ((MoneyTransferLogFragment) owner).getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                        holder = new TransactionLogViewHolder();
                        holder.viewType = type;

                        holder.nameText = view.findViewById(R.id.pcl_name);
                        holder.statusText = view.findViewById(R.id.pcl_type);
                        holder.numberText = view.findViewById(R.id.pcl_number);
                        holder.timeText = view.findViewById(R.id.pcl_time);
                        holder.contactImage = view.findViewById(R.id.contact_image);
                        holder.amountText = view.findViewById(R.id.pcl_duration);

                        view.setTag(holder);
                    } else {
                        holder = (TransactionLogViewHolder) convertView.getTag();
                        // A recycled view carries the holder of the type it last showed; when that
                        // type differs, the lookups are redone on this same view.
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.nameText = convertView.findViewById(R.id.pcl_name);
                            holder.statusText = convertView.findViewById(R.id.pcl_type);
                            holder.numberText = convertView.findViewById(R.id.pcl_number);
                            holder.timeText = convertView.findViewById(R.id.pcl_time);
                            holder.contactImage = convertView.findViewById(R.id.contact_image);
                            holder.amountText = convertView.findViewById(R.id.pcl_duration);
                        }
                    }

                    // Using the constructor example, position 4 has sectionStarts 2, so the cursor
                    // moves to row 2, which is C. The cursor is shared, so every bind moves it.
                    cursor.moveToPosition(position - ((Integer) sectionStarts.get(position)).intValue());

                    String receiverNumber = cursor.getString(cursor.getColumnIndex("number"));
                    String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    long transactionid = cursor.getLong(cursor.getColumnIndex("transactionid"));
                    // Names come from the in-memory contact cache keyed by the exact stored
                    // number.
                    String name = (String) ContactCache.nameByNumber.get(receiverNumber);

                    // With no name, the number becomes the title, the unknown text goes below it,
                    // and the number is used as the name passed to the image loader.
                    if (name == null || name.equals("")) {
                        holder.nameText.setText(receiverNumber);
                        holder.numberText.setText(((MoneyTransferLogFragment) owner).getString(R.string.unknown));
                        name = receiverNumber;
                    } else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(receiverNumber);
                    }

                    // Only the short time is shown, since the header row above already carries the
                    // day.
                    holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                    // Status 1 shows success in green and 0 shows failed in red; any other value
                    // shows pending in orange.
                    if (status == 1) {
                        holder.statusText.setText(((MoneyTransferLogFragment) owner).getString(R.string.success));
                        holder.statusText.setTextColor(((MoneyTransferLogFragment) owner).getResources().getColor(R.color.appGreen));
                    } else if (status == 0) {
                        holder.statusText.setText(((MoneyTransferLogFragment) owner).getString(R.string.failed));
                        holder.statusText.setTextColor(((MoneyTransferLogFragment) owner).getResources().getColor(R.color.red));
                    } else {
                        holder.statusText.setText(((MoneyTransferLogFragment) owner).getString(R.string.pending));
                        holder.statusText.setTextColor(((MoneyTransferLogFragment) owner).getResources().getColor(R.color.orange));
                    }

                    String reciverUri = ContactCache.photoByNumber.get(receiverNumber);

                    // A null or empty photo URI is passed on as null.
                    if (TextUtils.isEmpty(reciverUri)) {
                        ConnectionNotifier.loadContactImage(
                                ((MoneyTransferLogFragment) owner).getActivity(),
                                null,
                                holder.contactImage,
                                name
                        );
                    } else {
                        ConnectionNotifier.loadContactImage(
                                ((MoneyTransferLogFragment) owner).getActivity(),
                                reciverUri,
                                holder.contactImage,
                                name
                        );
                    }
                    // The amount string is shown as stored, after the localized label and a colon.
                    holder.amountText.setText(((MoneyTransferLogFragment) owner).getString(R.string.amount) + ": " + amount);

                } else {
                    /**
                     * Header row
                     */
                    View view2;

                    if (convertView == null) {
                        // The header layout keeps only one text view, stored in the holder's time
                        // field.
                        view2 = ((MoneyTransferLogFragment) owner).getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                        holder = new TransactionLogViewHolder();
                        holder.viewType = type;
                        holder.timeText = view2.findViewById(R.id.pcl_header);
                        view2.setTag(holder);
                    } else {
                        holder = (TransactionLogViewHolder) convertView.getTag();
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.timeText = convertView.findViewById(R.id.pcl_header);
                        }
                        view2 = convertView;
                    }

                    // Header text is the sectionMap entry for this list position, for example
                    // Today at position 0 in the constructor example.
                    holder.timeText.setText((String) this.sectionMap.get(Integer.valueOf(position)));
                    view = view2;
                }
                return view;
            }
            // For any layoutKind other than 0 the owner is a TopUpLogReportActivity, which is
            // itself the Context, so no getActivity call is needed.
            default: {
                TransactionLogViewHolder holder;
                int type = getItemViewType(position);
                View view = convertView;

                if (this.cursor.getCount() <= 0)
                    return view;

                if (type == 0) {
                    /**
                     * List Item
                     */
                    if (convertView == null) {
                        // The top-up log layout is inflated here, but the same view ids are used
                        // as in the fragment branch, so the holder fields line up.
                        view = ((TopUpLogReportActivity) owner).getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                        holder = new TransactionLogViewHolder();
                        holder.viewType = type;

                        holder.nameText = view.findViewById(R.id.pcl_name);
                        holder.statusText = view.findViewById(R.id.pcl_type);
                        holder.numberText = view.findViewById(R.id.pcl_number);
                        holder.timeText = view.findViewById(R.id.pcl_time);
                        holder.contactImage = view.findViewById(R.id.contact_image);
                        holder.amountText = view.findViewById(R.id.pcl_duration);

                        view.setTag(holder);
                    } else {
                        holder = (TransactionLogViewHolder) convertView.getTag();
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.nameText = convertView.findViewById(R.id.pcl_name);
                            holder.statusText = convertView.findViewById(R.id.pcl_type);
                            holder.numberText = convertView.findViewById(R.id.pcl_number);
                            holder.timeText = convertView.findViewById(R.id.pcl_time);
                            holder.contactImage = convertView.findViewById(R.id.contact_image);
                            holder.amountText = convertView.findViewById(R.id.pcl_duration);
                        }
                    }

                    // Same header-skipping arithmetic as the fragment branch: list position minus
                    // the headers up to it gives the cursor row.
                    cursor.moveToPosition(position - ((Integer) sectionStarts.get(position)).intValue());
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));

                    String receiverNumber = cursor.getString(cursor.getColumnIndex("number"));
                    String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    String name = (String) ContactCache.nameByNumber.get(receiverNumber);

                    // With no cached name, the number fills the title and also serves as the name
                    // for the image loader.
                    if (name == null || name.equals("")) {
                        holder.nameText.setText(receiverNumber);
                        holder.numberText.setText(((TopUpLogReportActivity) owner).getString(R.string.unknown));
                        name = receiverNumber;
                    } else {
                        holder.nameText.setText(name);
                        holder.numberText.setText(receiverNumber);
                    }

                    holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                    // Same status mapping as above: 1 success, 0 failed, anything else pending.
                    if (status == 1) {
                        holder.statusText.setText(((TopUpLogReportActivity) owner).getString(R.string.success));
                        holder.statusText.setTextColor(((TopUpLogReportActivity) owner).getResources().getColor(R.color.appGreen));
                    } else if (status == 0) {
                        holder.statusText.setText(((TopUpLogReportActivity) owner).getString(R.string.failed));
                        holder.statusText.setTextColor(((TopUpLogReportActivity) owner).getResources().getColor(R.color.red));
                    } else {
                        holder.statusText.setText(((TopUpLogReportActivity) owner).getString(R.string.pending));
                        holder.statusText.setTextColor(((TopUpLogReportActivity) owner).getResources().getColor(R.color.orange));
                    }

                    String reciverUri = ContactCache.photoByNumber.get(receiverNumber);

                    // A null or empty photo URI is passed as null, as in the fragment branch.
                    if (TextUtils.isEmpty(reciverUri)) {
                        ConnectionNotifier.loadContactImage(
                                (TopUpLogReportActivity) owner,
                                null,
                                holder.contactImage,
                                name
                        );
                    } else {
                        ConnectionNotifier.loadContactImage(
                                (TopUpLogReportActivity) owner,
                                reciverUri,
                                holder.contactImage,
                                name
                        );
                    }
                    holder.amountText.setText(((TopUpLogReportActivity) owner).getString(R.string.amount) + ": " + amount);
                } else {
                    /**
                     * Header row
                     */
                    View view2;

                    if (convertView == null) {
                        // The top-up header layout must contain the same header id as the money
                        // transfer one.
                        view2 = ((TopUpLogReportActivity) owner).getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                        holder = new TransactionLogViewHolder();
                        holder.viewType = type;
                        holder.timeText = view2.findViewById(R.id.pcl_header);
                        view2.setTag(holder);
                    } else {
                        holder = (TransactionLogViewHolder) convertView.getTag();
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.timeText = convertView.findViewById(R.id.pcl_header);
                        }
                        view2 = convertView;
                    }

                    // The label is taken from sectionMap by list position, the same key the
                    // constructor used.
                    holder.timeText.setText((String) this.sectionMap.get(Integer.valueOf(position)));
                    view = view2;
                }
                return view;
            }
        }
    }
}
