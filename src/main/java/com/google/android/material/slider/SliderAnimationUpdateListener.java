package com.google.android.material.slider;

import android.animation.ValueAnimator;

import androidx.core.view.ViewCompat;

import animation.AnimationMath;

import java.util.ArrayList;

import tooltip.LabelDrawable;

/**
 * On each animation frame, every slider label is scaled by the animated value, with a pivot of 1.2
 * and an opacity that AnimationMath.lerp derives from that value over the 0.19 to 1.0 bounds. A
 * redraw of the slider is then posted for the next frame.
 */
public final class SliderAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final BaseSlider slider;

  public SliderAnimationUpdateListener(BaseSlider slider) {
    this.slider = slider;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    for (LabelDrawable label : (ArrayList<LabelDrawable>) this.slider.labels) {
      label.tooltipPivotY = 1.2F;
      label.tooltipScaleX = value;
      label.tooltipScaleY = value;
      label.labelOpacity = AnimationMath.lerp(0.0F, 1.0F, 0.19F, 1.0F, value);
      label.invalidateSelf();
    }
    ViewCompat.postInvalidateOnAnimation(this.slider);
  }
}
