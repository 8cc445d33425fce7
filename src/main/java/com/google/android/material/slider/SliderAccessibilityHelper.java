/*
 * Exposes each thumb of a BaseSlider as an accessibility virtual view whose id is its index in
 * getValues(). It hit-tests touch points against each thumb's bounds, moves thumbs for scroll and
 * set-progress actions, and fills each node with range info, the allowed actions and a spoken
 * description.
 */
package com.google.android.material.slider;

import accessibility.NodeActionWrapper;
import accessibility.NodeInfoWrapper;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.RangeMath;

import virtualview.VirtualViewHelper;

public final class SliderAccessibilityHelper extends VirtualViewHelper {
  public final Rect tempRect = new Rect();
  public final BaseSlider slider;

  public SliderAccessibilityHelper(BaseSlider slider) {
    super(slider);
    this.slider = slider;
  }

  /**
   * Thumbs are scanned in index order and the first one whose bounds contain the point wins; -1
   * means no thumb was hit. Coordinates are cut to int.
   */
  public final int getVirtualViewAt(float x, float y) {
    int i = 0;
    while (true) {
      if (i >= this.slider.getValues().size()) {
        return -1;
      }
      Rect rect = this.tempRect;
      this.slider.updateBoundsForVirtualViewId(i, rect);
      if (rect.contains((int) x, (int) y)) {
        return i;
      }
      i++;
    }
  }

  @Override
  public final void getVisibleVirtualViews(ArrayList virtualViewIds) {
    for (int i = 0; i < this.slider.getValues().size(); i++) {
      virtualViewIds.add(i);
    }
  }

  @Override
  public final boolean performActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
    BaseSlider slider = this.slider;
    if (!slider.isEnabled()) {
      return false;
    }

    // 4096 is ACTION_SCROLL_FORWARD and 8192 is ACTION_SCROLL_BACKWARD; any other action must be
    // set-progress with a progress argument.
    if (action != 4096 && action != 8192) {
      if (action != android.R.id.accessibilityActionSetProgress) {
        return false;
      }

      if (arguments == null || !arguments.containsKey("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE")) {
        return false;
      }

      float progress = arguments.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE");
      if (!slider.snapThumbToValue(virtualViewId, progress)) {
        return false;
      }
    } else {
      // A step size of 0 is treated as a step of 1.
      float f10 = slider.stepSize;
      if (f10 == 0.0f) {
        f10 = 1.0f;
      }

      // Keep the number of accessibility steps across the range at about 20
      float valueRange = (slider.valueTo - slider.valueFrom) / f10;
      float max = 20;
      // For a range of 0 to 100 with step 1, valueRange is 100, above 20, so the step becomes 1 ×
      // round(5) = 5; a range of 10 keeps the step at 1.
      float step = !(valueRange <= max) ? f10 * (float) Math.round(valueRange / max) : f10;
      if (action == 8192) {
        step = -step;
      }

      // In right-to-left layouts the sign flips again.
      if (slider.isRtl()) {
        step = -step;
      }

      float f11 = (Float) slider.getValues().get(virtualViewId) + step;
      // The new value is clamped to the slider range; if snapThumbToValue returns false, the
      // action reports failure.
      if (!slider.snapThumbToValue(virtualViewId, RangeMath.clamp(f11, slider.getValueFrom(), slider.getValueTo()))) {
        return false;
      }
    }

    slider.updateHaloHotspot();
    slider.postInvalidate();
    invalidateVirtualView(virtualViewId);
    return true;
  }

  @Override
  public final void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoWrapper nodeInfo) {
    nodeInfo.addAccessibilityAction(NodeActionWrapper.ACTION_SET_PROGRESS);
    BaseSlider slider = this.slider;
    List values = slider.getValues();
    float value = (Float) values.get(virtualViewId);
    float min = slider.getValueFrom();
    float max = slider.getValueTo();
    if (slider.isEnabled()) {
      // Backward is offered only above the minimum and forward only below the maximum, and neither
      // while disabled.
      if (value > min) {
        nodeInfo.addAction(8192);
      }

      if (value < max) {
        nodeInfo.addAction(4096);
      }
    }

    // Range type 1 is RANGE_TYPE_FLOAT.
    AccessibilityNodeInfo.RangeInfo rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(1, min, max, value);
    nodeInfo.info.setRangeInfo(rangeInfo);
    nodeInfo.setClassName(SeekBar.class.getName());
    StringBuilder builder = new StringBuilder();
    if (slider.getContentDescription() != null) {
      builder.append(slider.getContentDescription());
      builder.append(",");
    }

    String valueText = slider.formatValue(value);
    String defaultMessage;
    // With several thumbs, the last is labelled as range end and the first as range start, and
    // middle thumbs get an empty label; a single thumb gets the value label.
    if (values.size() > 1) {
      if (virtualViewId == slider.getValues().size() - 1) {
        defaultMessage = slider.getContext().getString(R.string.material_slider_range_end);
      } else if (virtualViewId == 0) {
        defaultMessage = slider.getContext().getString(R.string.material_slider_range_start);
      } else {
        defaultMessage = "";
      }
    } else {
      defaultMessage = slider.getContext().getString(R.string.material_slider_value);
    }

    // Locale.US fixes the separator format; the result is the content description (if any), a
    // comma, then "label, value".
    builder.append(String.format(Locale.US, "%s, %s", defaultMessage, valueText));
    nodeInfo.setContentDescription(builder.toString());
    Rect rect = this.tempRect;
    slider.updateBoundsForVirtualViewId(virtualViewId, rect);
    nodeInfo.setBoundsInParent(rect);
  }
}
