/*
 * Sends a selected accessibility event for the thumb at index; index starts at -1 and must be set
 * before posting.
 */
package com.google.android.material.slider;

public final class SliderFocusRunnable implements Runnable {
  public int index;
  public final BaseSlider slider;

  public SliderFocusRunnable(BaseSlider slider) {
    this.slider = slider;
    this.index = -1;
  }

  @Override
  public final void run() {
    // 4 is AccessibilityEvent.TYPE_VIEW_SELECTED
    this.slider.accessibilityHelper.sendEventForVirtualView(index, 4);
  }
}
