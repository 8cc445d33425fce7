/*
 * Handles drag events for a side sheet held by SideSheetBehavior and uses the behavior's
 * EdgeHelper in field c for all edge-specific math. It bounds the horizontal position and keeps
 * the child's current top. While the sheet moves, it shifts the content view's margin to follow
 * it. Only the view held in the behavior's u reference is accepted. On release it picks state 3 or
 * 5 and hands that state to the behavior's z method.
 */
package app.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.d_2;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.Iterator;
import java.util.Set;

import kotlinx.coroutines.y_2;

public final class SideSheetDragCallback extends d_2 {
    
    public final SideSheetBehavior sideSheet;
    
    public SideSheetDragCallback(SideSheetBehavior sideSheet) {
        this.sideSheet = sideSheet;
    }
    
    @Override
    public void y(int state) {
        if (state == 1 && sideSheet.l) {
            sideSheet.x(1);
        }
    }
    
    @Override
    public void z(View view, int newState, int top) {
        // v may be null or its referent may be cleared; either case skips the margin update and
        // goes straight to the callback set.
        View contentView = sideSheet.v != null ? (View) sideSheet.v.get() : null;
        if (contentView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            if (params != null) {
                EdgeHelper edgeHelper = sideSheet.c;
                switch (edgeHelper.edge) {
                    case 0:
                        // For edge 0 the left margin follows the sheet's right edge, but only
                        // while the sheet's left is at most behavior.r.
                        if (view.getLeft() <= edgeHelper.behavior.r) {
                            params.leftMargin = view.getRight();
                        }
                        break;
                    default:
                        // For the other edge the right margin is the distance from r to the
                        // sheet's left; r 1080 and left 780 give 300.
                        if (view.getLeft() <= edgeHelper.behavior.r) {
                            params.rightMargin = edgeHelper.behavior.r - view.getLeft();
                        }
                        break;
                }
                // The params are set again so the content view is laid out with the changed
                // margin.
                contentView.setLayoutParams(params);
            }
        }
        
        Set callbacks = sideSheet.A;
        if (!callbacks.isEmpty()) {
            sideSheet.c.fractionOf(newState);
            Iterator iterator = callbacks.iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.c_2.v(iterator.next());
                throw null;
            }
        }
    }
    
    @Override
    public int b(View view, int left) {
        EdgeHelper helper = sideSheet.c;
        // For edge 0 the range runs from -q to t; for the other edge it runs from getMaxOffset to
        // r, and both bounds are passed with left to y_2.g.
        int min;
        switch (helper.edge) {
            case 0:
                min = -helper.behavior.q;
                break;
            default:
                min = helper.getMaxOffset();
                break;
        }
        EdgeHelper edgeHelper = sideSheet.c;
        int max;
        switch (edgeHelper.edge) {
            case 0:
                max = edgeHelper.behavior.t;
                break;
            default:
                max = edgeHelper.behavior.r;
                break;
        }
        return y_2.g(left, min, max);
    }

    @Override
    public int c(View child, int top) {
        // Returns the child's current top and ignores the proposed one.
        return child.getTop();
    }

    @Override
    public int q(View child) {
        return sideSheet.q + sideSheet.t;
    }

    @Override
    public boolean K(View child, int pointerId) {
        // No child is accepted while the behavior's m is 1; otherwise only the view referenced by
        // u is accepted, and a null u rejects every child.
        if (sideSheet.m == 1) {
            return false;
        }
        return sideSheet.u != null && sideSheet.u.get() == child;
    }

    @Override
    public void A(View releasedChild, float xVelocity, float yVelocity) {
        int targetState;

        // The order of the tests matters. An outward velocity settles on 3 at once. Near the edge,
        // a fast fling or a past-midpoint position gives 5. Otherwise a nonzero, mostly horizontal
        // velocity gives 5.
        if (sideSheet.c.isSwipeOutward(xVelocity)) {
            targetState = 3;
        } else if (sideSheet.c.isNearEdge(releasedChild, xVelocity)) {
            targetState = (sideSheet.c.isFlingFast(xVelocity, yVelocity) || sideSheet.c.isPastMidpoint(releasedChild)) 
                        ? 5 
                        : 3;
        } else {
            boolean isFlingVertical = xVelocity != 0.f && (Math.abs(xVelocity) > Math.abs(yVelocity));
            if (isFlingVertical) {
                targetState = 5;
            } else {
                int currentLeft = releasedChild.getLeft();
                int maxOffset = sideSheet.c.getMaxOffset();
                int minOffset = sideSheet.c.getMinOffset();
                // With no usable velocity, the nearer offset wins: left -50 with max 0 and min
                // -300 gives 50 < 250, so the state is 3.
                targetState = Math.abs(currentLeft - maxOffset) < Math.abs(currentLeft - minOffset)
                            ? 3
                            : 5;
            }
        }
        sideSheet.z(releasedChild, targetState, true);
    }
}
