/*
 * When an ancestor view scrolls, the slider updates its labels so they follow the moved thumbs.
 */
package com.google.android.material.slider;

import android.view.ViewTreeObserver;

public final class SliderScrollListener implements ViewTreeObserver.OnScrollChangedListener {
  public final BaseSlider slider;

  public SliderScrollListener(BaseSlider slider) {
    this.slider = slider;
  }

  @Override
  public final void onScrollChanged() {
    this.slider.updateLabels();
  }
}
