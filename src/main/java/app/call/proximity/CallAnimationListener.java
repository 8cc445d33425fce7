/*
 * Hides the call screen's animated view when an animation ends, unless the activity's
 * animatedViewShown flag says the view should stay visible.
 */
package app.call.proximity;

import android.animation.Animator;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class CallAnimationListener implements Animator.AnimatorListener {
    public  final CallFrameGUIActivity activity;

    public CallAnimationListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The flag is read when the animation ends, not when it starts, so a change made while it
        // runs decides the outcome. GONE also gives up the view's layout space.
        if (!activity.animatedViewShown) {
            activity.animatedView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }
}
