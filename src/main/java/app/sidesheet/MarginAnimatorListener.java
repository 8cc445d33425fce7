/*
 * Animator update callback that moves the content view's margin on the side where the sheet sits.
 * Each frame recomputes the margin from the animated fraction and asks for a new layout.
 */
package app.sidesheet;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import animation.Interpolation;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class MarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

  public final SideSheetBehavior sideSheet;
  public final ViewGroup.MarginLayoutParams layoutParams;
  public final int targetMargin;
  public final View contentView;

  public MarginAnimatorListener(
      SideSheetBehavior sideSheet,
      ViewGroup.MarginLayoutParams layoutParams,
      int targetMargin, View contentView
  ) {
    this.sideSheet = sideSheet;
    this.layoutParams = layoutParams;
    this.targetMargin = targetMargin;
    this.contentView = contentView;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animator) {
    EdgeHelper edgeHelper = sideSheet.c;
    float fraction = animator.getAnimatedFraction();
    int startingMargin = 0;
    // The starting margin is fixed at 0, and the fraction is passed to lerp between targetMargin
    // and that 0.
    int currentMargin = Interpolation.lerp(targetMargin, fraction, startingMargin);

    // Edge 0 drives leftMargin and any other edge drives rightMargin, following EdgeHelper's edge
    // convention.
    switch (edgeHelper.edge) {
        case 0:
            layoutParams.leftMargin = currentMargin;
            break;
        default:
            layoutParams.rightMargin = currentMargin;
            break;
    }

    // The params were changed in place, so without requestLayout the new margin would not be
    // applied.
    contentView.requestLayout();
  }
}
