/*
 * Delivers the result of a font lookup to the owner's helper. On success it passes the retrieved
 * typeface, and on failure it passes the typeface given at construction. Once cancelled is true,
 * both outcomes do nothing.
 */
package app.font;

import android.graphics.Typeface;

import com.google.android.material.resources.CancelableFontCallback;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class TypefaceApplier extends TextAppearanceFontCallback {

    // Applies the retrieved typeface, or the fallback typeface on failure, unless cancelled.
    public final Typeface typeface;
    public final CancelableFontCallback.ApplyFont owner;
    public boolean cancelled;

    /**
     * The owner arrives as c_2 but is stored under the ApplyFont type, and applyTypeface casts it
     * back to c_2.
     */
    public TypefaceApplier(com.google.android.material.internal.c_2 owner, Typeface typeface) {
        this.typeface = typeface;
        this.owner = owner;
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        applyTypeface(typeface);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        applyTypeface(typeface);
    }

    public void applyTypeface(Typeface newTypeface) {
        if (cancelled) {
            return;
        }
        com.google.android.material.internal.c_2 target = (com.google.android.material.internal.c_2) owner;
        com.google.android.material.internal.d_2 helper = target.b;
        // A target.a of 0 sends the typeface to helper.l, and any other value sends it to
        // helper.n. If either returns true, helper.i(false) follows.
        switch (target.a){
            case 0:
                if(helper.l(newTypeface)) {
                    helper.i(false);
                }
                break;
            default:
                if(helper.n(newTypeface)) {
                    helper.i(false);
                }
                break;
        }
    }
}
