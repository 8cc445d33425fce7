/*
 * Bridges a font load into KeepAliveTimer state and then into a FrameEncoder callback; fontLoaded
 * turns true on both success and failure, so it marks a finished attempt rather than a successful
 * one.
 */
package app.font;

import android.graphics.Typeface;

import compat.Intrinsics;
import core.FrameEncoder;

public final class DelegatingFontCallback extends Intrinsics {

    // Stores the styled typeface on the target and forwards both outcomes to the delegate.
    public final KeepAliveTimer target;
    public final FrameEncoder delegate;

    public DelegatingFontCallback(KeepAliveTimer target, FrameEncoder delegate) {
        this.target = target;
        this.delegate = delegate;
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        KeepAliveTimer keepAliveTimer = target;
        // The delegate receives this restyled font, not the raw typeface, and it is always
        // reported as not resolved synchronously.
        keepAliveTimer.font =  Typeface.create(typeface, keepAliveTimer.style);
        keepAliveTimer.fontLoaded = true;
        delegate.onFontRetrieved(keepAliveTimer.font, /* fontResolvedSynchronously= */ false);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        KeepAliveTimer keepAliveTimer = target;
        keepAliveTimer.fontLoaded = true;
        delegate.onFontRetrievalFailed(reason);
    }
}
