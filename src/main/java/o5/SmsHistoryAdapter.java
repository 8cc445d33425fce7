package o5;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import calllog.CheckedChangeListener;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.sms.SmsHistoryActivity;
import com.sabur.k69119.R;

import java.text.DateFormat;
import java.util.Date;

/** The SMS history: one row per number with its latest text; rows are selected for deletion, a tap opens the conversation. */
public final class SmsHistoryAdapter extends CursorAdapter {
    public final SmsHistoryActivity activity;

    public SmsHistoryAdapter(SmsHistoryActivity activity) {
        super(activity, null, false);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.sms_history_row, parent, false);
        SmsItemViewHolder h = new SmsItemViewHolder();
        h.selectBox = v.findViewById(R.id.item_select);
        h.numberText = v.findViewById(R.id.pcl_number);
        h.contentText = v.findViewById(R.id.content_text);
        h.timeText = v.findViewById(R.id.pcl_time);
        v.setTag(h);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        SmsItemViewHolder h = (SmsItemViewHolder) v.getTag();
        h.itemId = c.getString(c.getColumnIndex("number"));
        h.numberText.setText(h.itemId);
        h.contentText.setText(c.getString(c.getColumnIndex("content")));
        h.timeText.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(c.getLong(c.getColumnIndex("date")))));
        h.selectBox.setOnCheckedChangeListener(null);
        h.selectBox.setChecked(activity.selectedIds.contains(h.itemId));
        h.selectBox.setOnCheckedChangeListener(new CheckedChangeListener(2, this));
        String number = h.itemId;
        v.findViewById(R.id.log_item).setOnClickListener(x -> activity.startActivity(new Intent(activity, ShowSMSDetailsActivity.class).putExtra("number", number)));
    }
}
