/*
 * Adapts the framework InputContentInfo to InputContentSource by forwarding every call to one
 * wrapped instance. That instance is either built from a content URI, description and link URI, or
 * taken from an existing object.
 */
package app.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoWrapper implements InputContentSource {
    public final InputContentInfo info;

    public InputContentInfoWrapper(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }

    public InputContentInfoWrapper(Object infoObject) {
        // An object that is not an InputContentInfo fails here with ClassCastException.
        this.info = (InputContentInfo) infoObject;
    }

    @Override
    public final void requestPermission() {
        this.info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    @Override
    public final Object getInfoObject() {
        // Returns the framework object itself, which onCommitContent stores as a Parcelable in
        // the extras.
        return this.info;
    }

    @Override
    public final Uri getContentUri() {
        return this.info.getContentUri();
    }
}
