/*
 * Long-click handler that puts its message on the system clipboard as plain text labelled
 * "message", using the adapter's owner as the Context.
 */
package app.call.proximity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import calllog.CallLogCursorAdapter;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;

public final class CopyMessageOnLongClick implements View.OnLongClickListener {
    public final CallLogCursorAdapter adapter;
    public final String message;

    public CopyMessageOnLongClick(CallLogCursorAdapter adapter, String message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The cast sits outside the try, so an owner that is not a NotificationActivity throws
        // here.
        Context context = (NotificationActivity) this.adapter.owner;
        try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", this.message));
        } catch (Exception ignored) {
            // Copying is best effort; failures are ignored.
        }
        // False reports the long click as not consumed, so other long-press handling can still
        // run.
        return false;
    }
}
