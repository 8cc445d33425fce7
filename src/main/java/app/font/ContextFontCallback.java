/*
 * Wraps another TextAppearanceFontCallback so that a loaded font first reaches a particular
 * TextPaint, through the owner's updateTextPaintMeasureState with the stored context, before the
 * wrapped callback is told.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

// Updates the paint with the retrieved typeface, then forwards both outcomes to the delegate.
public final class ContextFontCallback extends TextAppearanceFontCallback {
    public final TextAppearance owner;
    public final Context context;
    public final TextPaint paint;
    public final TextAppearanceFontCallback delegate;

    public ContextFontCallback(TextAppearance owner, Context context, TextPaint paint,
                               TextAppearanceFontCallback delegate) {
        this.owner = owner;
        this.context = context;
        this.paint = paint;
        this.delegate = delegate;
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        // The paint is updated before the delegate runs, so the delegate already sees the new
        // typeface on the paint; on failure the paint is left as it was.
        owner.updateTextPaintMeasureState(context, paint, typeface);
        delegate.onFontRetrieved(typeface, fontResolvedSynchronously);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        delegate.onFontRetrievalFailed(reason);
    }
}
