/*
 * Wraps a drawable and reports a fixed intrinsic width and height instead of the wrapped
 * drawable's own size.
 */
package graphics;

import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;

public final class SizedDrawable extends DrawableWrapperCompat
{
    public final int height;
    public final int width;
    
    public SizedDrawable(final Drawable drawable, final int width, final int height) {
        super(drawable);
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final int getIntrinsicHeight() {
        // Layouts that size by intrinsic dimensions see these fixed values, while drawing is still
        // delegated to the wrapped drawable.
        return this.height;
    }
    
    @Override
    public final int getIntrinsicWidth() {
        return this.width;
    }
}
