/*
 * Once the listened-to animation ends, every label drawable of the slider is removed from the
 * overlay of the slider's content view, so labels no longer draw over the layout.
 */
package com.google.android.material.slider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewOverlay;

import com.google.android.material.internal.ViewUtils;

import java.util.ArrayList;

import app.dialer.net.MultiHandler;

import tooltip.LabelDrawable;

public final class SliderAnimationEndListener extends AnimatorListenerAdapter {
  public final BaseSlider slider;

  public SliderAnimationEndListener(BaseSlider slider) {
    this.slider = slider;
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    super.onAnimationEnd(animation);
    BaseSlider slider = this.slider;
    MultiHandler overlay = ViewUtils.getContentViewOverlay(slider);
    for (LabelDrawable label : (ArrayList<LabelDrawable>) slider.labels) {
      ((ViewOverlay) overlay.target).remove(label);
    }
  }
}
