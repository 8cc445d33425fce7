package app.drawable;

import android.graphics.drawable.Drawable;

import shape.ShapeDrawable;

public final class DrawableState extends Drawable.ConstantState {
    public ShapeDrawable drawable;
    public boolean pressed;

    public DrawableState() {
    }

    public DrawableState(DrawableState drawable) {
        // The copy takes a new ShapeDrawable from the source shape's own state instead of sharing
        // it.
        this.drawable = (ShapeDrawable) drawable.drawable.drawableState.newDrawable();
        this.pressed = drawable.pressed;
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override
    public final Drawable newDrawable() {
        // Each call wraps a fresh copy of this state.
        return new WrappedDrawable(new DrawableState(this));
    }
}
