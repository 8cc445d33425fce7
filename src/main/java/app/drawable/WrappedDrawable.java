/*
 * Drawable that delegates to a MaterialShapeDrawable held in a DrawableState and draws it only
 * while Material's shouldDrawRippleCompat accepts the current state set. onStateChange forwards
 * each state set to the inner drawable and updates the pressed flag that draw checks. Bounds,
 * alpha, colour filter, tint and shape appearance all pass straight through to the inner drawable.
 * getConstantState hands out the state, and mutate swaps in a private copy so later changes stay
 * local to this drawable.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public final class WrappedDrawable extends Drawable implements Shapeable, TintAwareDrawable {
    public DrawableState state;

    public WrappedDrawable(DrawableState state) {
        this.state = state;
    }

    /**
     * Starts unpressed, so nothing is drawn until a state change turns the flag on.
     */
    public WrappedDrawable(ShapeAppearanceModel appearance) {
        this(new DrawableState());
        state.drawable = new MaterialShapeDrawable(appearance);
        state.pressed = false;
    }

    @Override
    public final void setShapeAppearanceModel(ShapeAppearanceModel appearance) {
        state.drawable.setShapeAppearanceModel(appearance);
    }

    @Override
    public final ShapeAppearanceModel getShapeAppearanceModel() {
        return state.drawable.getShapeAppearanceModel();
    }

    @Override
    public final void draw(Canvas canvas) {
        DrawableState state = this.state;
        // When not pressed, draw leaves the canvas untouched.
        if (state.pressed) {
            state.drawable.draw(canvas);
        }
    }

    @Override
    public final ConstantState getConstantState() {
        return state;
    }

    @Override
    public final int getOpacity() {
        return state.drawable.getOpacity();
    }

    @Override
    public final boolean isStateful() {
        // Always stateful, so the framework keeps calling onStateChange and the pressed flag stays
        // current.
        return true;
    }

    @Override
    public final Drawable mutate() {
        // Each call makes another copy, so calling mutate twice copies twice.
        DrawableState newDrawableState = new DrawableState(state);
        state = newDrawableState;
        return this;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The inner drawable gets the same bounds, or it would draw at its own size and position.
        state.drawable.setBounds(bounds);
    }

    @Override
    public final boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        boolean leave = changed;
        // The result is true if the superclass, the inner drawable or the pressed flag changed.
        // Example: the flag flips from false to true while the inner drawable is unchanged, which
        // returns true and asks for a redraw.
        if (state.drawable.setState(stateSet)) {
            leave = true;
        }

        boolean shouldDraw = com.google.android.material.ripple.RippleUtils.shouldDrawRippleCompat(stateSet);
        if (this.state.pressed != shouldDraw) {
            this.state.pressed = shouldDraw;
        } else if (!leave) {
            return false;
        }

        return true;
    }

    @Override
    public final void setAlpha(int alpha) {
        state.drawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        state.drawable.setColorFilter(colorFilter);
    }

    @Override
    public final void setTint(int tint) {
        state.drawable.setTint(tint);
    }

    @Override
    public final void setTintList(ColorStateList tintList) {
        state.drawable.setTintList(tintList);
    }

    @Override
    public final void setTintMode(PorterDuff.Mode tintMode) {
        state.drawable.setTintMode(tintMode);
    }
}
