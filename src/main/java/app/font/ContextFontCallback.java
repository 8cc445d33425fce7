package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import core.FrameEncoder;

// Updates the paint with the retrieved typeface, then forwards both outcomes to the delegate.
public final class ContextFontCallback extends FrameEncoder {
    public final KeepAliveTimer owner;
    public final Context context;
    public final TextPaint paint;
    public final FrameEncoder delegate;

    public ContextFontCallback(KeepAliveTimer owner, Context context, TextPaint paint,
                               FrameEncoder delegate) {
        this.owner = owner;
        this.context = context;
        this.paint = paint;
        this.delegate = delegate;
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        // The paint is updated before the delegate runs, so the delegate sees a paint that already
        // uses the new typeface.
        owner.updatePaint(context, paint, typeface);
        delegate.onFontRetrieved(typeface, fontResolvedSynchronously);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        // On failure the paint is left as it was, and only the delegate is told.
        delegate.onFontRetrievalFailed(reason);
    }
}
