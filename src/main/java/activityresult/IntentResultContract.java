package activityresult;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import kotlin.reflect.w_2;

public final class IntentResultContract extends w_2 {

    @Override
    public final Intent e(final ComponentActivity context, final Intent intent) {
        j1.a.o("context", context);
        return intent;
    }

    @Override
    public final Object l(final Intent intent, final int i) {
        return new ActivityResult(intent, i);
    }
}
