/*
 * Wraps an InputConnection so committed rich content goes to a CallbackDispatcher first, and
 * reaches the wrapped connection only when the dispatcher does not handle it.
 */
package app.inputmethod;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class CommitInputConnection extends InputConnectionWrapper {
    public final CallbackDispatcher callback;

    public CommitInputConnection(InputConnection ic, CallbackDispatcher callback) {
        // false makes the wrapper immutable, so setTarget cannot later swap the wrapped
        // connection.
        super(ic, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Below API 25, or with null info, the dispatcher receives null.
        InputContentInfoCompat compat = (inputContentInfo == null || Build.VERSION.SDK_INT < 25) ? null : new InputContentInfoCompat(new InputContentInfoWrapper(inputContentInfo));
        return this.callback.onCommitContent(compat, flags, opts) || super.commitContent(inputContentInfo, flags, opts);
    }
}
