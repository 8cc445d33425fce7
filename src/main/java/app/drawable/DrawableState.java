/*
 * Shared constant state for WrappedDrawable: a MaterialShapeDrawable plus a pressed flag that
 * decides whether it draws. The copy constructor takes a new MaterialShapeDrawable from the
 * source's constant state, and newDrawable wraps such a copy.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;

public final class DrawableState extends Drawable.ConstantState {
    public MaterialShapeDrawable drawable;
    public boolean pressed;

    public DrawableState() {
    }

    public DrawableState(DrawableState drawable) {
        this.drawable = (MaterialShapeDrawable) drawable.drawable.getConstantState().newDrawable();
        this.pressed = drawable.pressed;
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override
    public final Drawable newDrawable() {
        return new WrappedDrawable(new DrawableState(this));
    }
}
