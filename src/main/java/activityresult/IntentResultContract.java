/*
 * Contract that launches a caller-supplied Intent unchanged and wraps the returned result code and
 * data Intent into an ActivityResult.
 */
package activityresult;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;

public final class IntentResultContract extends ActivityResultContract<Intent, ActivityResult> {

    @Override
    public final Intent createIntent(final Context context, final Intent intent) {
        // Only the context is null-checked and throws if null; the intent passes through as given.
        Intrinsics.checkNotNullParameter(context, "context");
        return intent;
    }

    @Override
    public final ActivityResult parseResult(final int resultCode, final Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
