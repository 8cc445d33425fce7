/*
 * Computes side-sheet geometry for one screen edge from the offsets stored on a SideSheetBehavior:
 * edge 0 uses the left-edge formulas and every other value uses the right-edge ones. It converts a
 * left position into a fraction of the offset range and gives the minimum and maximum offsets. It
 * also answers the velocity and position tests that SideSheetDragCallback combines when a drag is
 * released to pick the sheet's next state.
 */
package app.sidesheet;

import android.view.View;

import colors.ColorStateListUtils;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class EdgeHelper extends ColorStateListUtils {

  public final int edge;

  public final SideSheetBehavior behavior;

  public EdgeHelper(SideSheetBehavior behavior, int edge) {
    this.edge = edge;
    this.behavior = behavior;
  }

  public float fractionOf(int left) {
    switch (edge) {
        case 0:
            {
                // Linear fraction between the two offsets; with min -300, max 0 and left -150 this
                // gives 150 / 300 = 0.5.
                return (left - getMinOffset()) / (float) (getMaxOffset() - getMinOffset());
            }
        default:
            {
                return (getMinOffset() - left) / (float) (getMinOffset() - getMaxOffset());
            }
    }
  }

  public boolean isSwipeOutward(float xVelocity) {
      // Only the sign of the velocity matters: positive counts as outward for edge 0, negative for
      // the other edge.
      int threshold = 0;

    switch (edge) {
        case 0:
            {
                return xVelocity > threshold;
            }
        default:
            {
                return xVelocity < threshold;
            }
    }
  }

  public boolean isNearEdge(View child, float xVelocity) {
    float hidePower = behavior.p;
    float threshold = 0.5f;
    switch (edge) {
        case 0:
            {
                // Projects the position by behavior.p times the velocity and compares the
                // magnitude with 0.5.
                return Math.abs(child.getLeft() + hidePower * xVelocity) > threshold;
            }
        default:
            {
                return Math.abs(child.getRight() + hidePower * xVelocity) > threshold;
            }
    }
  }

  public boolean isPastMidpoint(View child) {
    switch (edge) {
        case 0:
            {
                // Edge 0 compares the right edge with half the offset span; the other edge
                // compares the left with the midpoint of the offsets, e.g. min 1080 and max 780
                // give 930 in integer division.
                return child.getRight() < (getMaxOffset() - getMinOffset()) / 2;
            }
        default:
            {
                return child.getLeft() > (getMaxOffset() + getMinOffset()) / 2;
            }
    }
  }

  public boolean isFlingFast(float xVelocity, float yVelocity) {
      // The two branches are the same: a fling counts as fast when it is mostly horizontal and its
      // speed is above 500.
      int fastThreshold = 500;

      switch (edge) {
          case 0:
              {
                  return Math.abs(xVelocity) > Math.abs(yVelocity) &&
                          Math.abs(xVelocity) > fastThreshold;
              }
          default:
              {
                  return Math.abs(xVelocity) > Math.abs(yVelocity) &&
                          Math.abs(xVelocity) > fastThreshold;
              }
      }
  }

  public int getMinOffset() {
    switch (edge) {
        case 0:
            {
                // For edge 0 the minimum is the negation of q plus t, e.g. q 300 and t 20 give
                // -320.
                return -behavior.q - behavior.t;
            }
        default:
            {
                return behavior.r;
            }
    }
  }

  public int getMaxOffset() {
    switch (edge) {
        case 0:
            {
                return Math.max(0, behavior.s + behavior.t);
            }
        default:
            {
                // For the other edge, q and t are subtracted from the minimum offset r and the
                // result is floored at 0; r 1080, q 300 and t 0 give 780.
                int rightOffset = Math.max(0, getMinOffset() - behavior.q - behavior.t);
                return rightOffset;
            }
    }
  }
}
