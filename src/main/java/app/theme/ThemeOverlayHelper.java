/*
 * Wraps a Context in the theme overlay named by the materialThemeOverlay attribute. It then
 * reapplies any theme set on the view itself so that theme takes precedence over the overlay. The
 * original context is returned when no overlay is set or when the context already carries that
 * same overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.sabur.k69119.R;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayHelper {
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};


    public static Context applyThemeOverlay(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray typedArray = baseContext.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeOverlay = typedArray.getResourceId(0, 0); //get the overlay attribute from the attrs
        typedArray.recycle();
        // Skipping a context whose wrapper already has this overlay avoids wrapping the same
        // overlay twice.
        boolean isAlreadyApplied = baseContext instanceof ContextThemeWrapper && ((ContextThemeWrapper) baseContext).getThemeResId() == themeOverlay;
        if (themeOverlay != 0 && !isAlreadyApplied){
            Context themedContext = new ContextThemeWrapper(baseContext, themeOverlay);

            //obtain the style from XML and apply it on the new context
            typedArray = baseContext.obtainStyledAttributes(attrs, themeAttrs);
            // Index 0 is android:theme and index 1 is the app theme attribute, in themeAttrs
            // order, and android:theme wins when both are set.
            int theme = typedArray.getResourceId(0, 0);
            int appTheme = typedArray.getResourceId(1, 0);
            typedArray.recycle();
            if (theme == 0){
                theme = appTheme;
            }
            if (theme != 0){
                // Passing force as true lets the view's theme override values the overlay already
                // set.
                themedContext.getTheme().applyStyle(theme, true);
            }
            return themedContext;
        } else {
            return baseContext;
        }
    }
}
