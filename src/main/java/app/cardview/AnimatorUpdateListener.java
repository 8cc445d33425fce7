/*
 * Applies each frame of a ValueAnimator to one of six kinds of target, chosen by the type number
 * given at construction. The target is stored as Object and cast in the matching branch, so a type
 * and target that don't match throw ClassCastException on the first frame. Every branch except
 * type 2 expects a Float animated value. Type 0 drives CardViewHelper's checked-icon fade, and
 * setChecked reads the progress it stores to scale the length of the next fade.
 */
package app.cardview;

import android.animation.ValueAnimator;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.ClippableRoundedCornerLayout;
import com.google.android.material.internal.f_2;
import com.google.android.material.textfield.i_2;
import com.google.android.material.textfield.n_2;

import animation.AnimationHelper;
import color.ColorConverter;
import drawable.ProgressDrawable;

public final class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    // Selects which kind of target the animated value is applied to.
    public final int type;
    /**
     * Cast in each branch; it must be the class that branch expects for the given type.
     */
    public final Object target;

    public AnimatorUpdateListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                {
                    CardViewHelper helper = (CardViewHelper) target;
                    float floatValue = (Float) animator.getAnimatedValue();
                    // Values from 0 to 1 map to alpha 0 to 255 with truncation, so 0.5 gives 127.
                    helper.checkedIcon.setAlpha((int) (255.0F * floatValue));
                    // Stored so setChecked can start the next animation from here and scale its
                    // duration by the distance left.
                    helper.checkedProgress = floatValue;
                    return;
                }
            case 1:
                {
                    ClippableRoundedCornerLayout layout = (ClippableRoundedCornerLayout) target;
                    float floatValue = (Float) animator.getAnimatedValue();
                    layout.a(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom(), floatValue);
                    return;
                }
            case 2:
                {
                    DrawerLayout layout = (DrawerLayout) target;
                    int defaultAlpha = com.google.android.material.navigation.a.a;
                    // Uses the animated fraction rather than the value, so the animator's value
                    // range does not matter in this branch.
                    float animatedFraction = animator.getAnimatedFraction();
                    layout.i = ColorConverter.withAlpha(-1728053248,
                            AnimationHelper.lerp(com.google.android.material.navigation.a.a, animatedFraction, 0));
                    // The new field value is drawn only after invalidate.
                    layout.invalidate();
                    return;
                }
            case 3:
                ((f_2) target).a((Float) animator.getAnimatedValue());
                return;
            case 4:
                {
                    ProgressDrawable drawable = (ProgressDrawable) target;
                    float floatValue = (Float) animator.getAnimatedValue();
                    // Skips the redraw when a frame repeats the current value.
                    if (drawable.progress != floatValue) {
                        drawable.progress = floatValue;
                        drawable.invalidateSelf();
                    }
                    return;
                }
            default:
                {
                    n_2 delegate = (i_2) target;
                    float floatValue = (Float) animator.getAnimatedValue();
                    delegate.d.setAlpha(floatValue);
                    return;
                }
        }
    }
}
