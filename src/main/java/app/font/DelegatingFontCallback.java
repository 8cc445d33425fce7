package app.font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;
import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class DelegatingFontCallback extends ResourcesCompat.FontCallback {

    // Stores the styled typeface on the target and forwards both outcomes to the delegate.
    public final TextAppearance target;
    public final TextAppearanceFontCallback delegate;

    public DelegatingFontCallback(TextAppearance target, TextAppearanceFontCallback delegate) {
        this.target = target;
        this.delegate = delegate;
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        // The retrieved typeface is restyled with the target's style before it is stored, so the
        // delegate receives the styled font rather than the raw one.
        target.font = Typeface.create(typeface, target.textStyle);
        target.fontResolved = true;
        delegate.onFontRetrieved(target.font, /* fontResolvedSynchronously= */ false);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        // fontResolved is set on failure too, marking retrieval as finished. font keeps whatever
        // value it had.
        target.fontResolved = true;
        delegate.onFontRetrievalFailed(reason);
    }
}
