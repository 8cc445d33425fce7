/*
 * Touch listener for root activity views whose branches, whatever the kind, only read the event's
 * action without acting on it.
 */
package app.call.proximity;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootTouchListener implements View.OnTouchListener {
    public final int kind;
    public final RootActivity activity;

    public RootTouchListener(RootActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0: {
                motionEvent.getAction();
                break;
            }
            case 1: {
                motionEvent.getAction();
                break;
            }
            default: {
                motionEvent.getAction();
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
