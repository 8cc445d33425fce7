/*
 * Click handler that opens RootActivity from a NotificationActivity and then closes that activity.
 */
package app.call.proximity;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class OpenRootOnClick implements View.OnClickListener {
    public final NotificationActivity activity;

    public OpenRootOnClick(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity, RootActivity.class);
        // setFlags replaces every flag on the intent, so the next line must add to it rather than
        // set it.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.activity.startActivity(intent);
        // Finishing after starting keeps the notification screen out of the back stack.
        this.activity.finish();
    }
}
