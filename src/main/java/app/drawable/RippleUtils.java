/*
 * Builds a RippleDrawable with no content layer whose mask is an oval filled opaque white (-1 is
 * 0xFFFFFFFF, shape 1 is GradientDrawable.OVAL), inset on all sides. The ripple colour comes from
 * the theme attribute colorControlHighlight, read either as a colour-state-list resource or as a
 * raw colour, and falls back to transparent when the attribute does not resolve.
 */
package app.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;

import com.sabur.k69119.R;

import androidx.core.content.ContextCompat;

import com.google.android.material.resources.MaterialAttributes;

public abstract class RippleUtils {
    /**
     * The same inset is applied to all four edges, so a value of 8 shrinks the mask by 8 pixels on
     * each side.
     */
    public static Drawable createRippleDrawable(Context context, int minimumDimension) {
        return buildRippleDrawable(context, minimumDimension);
    }

    private static Drawable buildRippleDrawable(Context context, int minimumDimension) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(-1);
        mask.setShape(1);
        InsetDrawable insetMask = new InsetDrawable(mask, minimumDimension, minimumDimension, minimumDimension, minimumDimension);
        ColorStateList colorStateList = ColorStateList.valueOf(0);
        TypedValue value = MaterialAttributes.resolve(context, R.attr.colorControlHighlight);
        ColorStateList highlight;
        if (value != null) {
            int resourceId = value.resourceId;
            if (resourceId != 0) {
                highlight = ContextCompat.getColorStateList(context, resourceId);
            } else {
                highlight = ColorStateList.valueOf(value.data);
            }
        } else {
            highlight = null;
        }
        // Transparent (valueOf(0)) is used only when the attribute did not resolve.
        colorStateList = highlight != null ? highlight : colorStateList;
        // With null content, only the ripple draws, clipped to the inset oval mask.
        return new RippleDrawable(colorStateList, null, insetMask);
    }
}
