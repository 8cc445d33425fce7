/*
 * Describes input-method content: its content and link URIs, its description, the permission
 * request and the underlying platform object.
 */
package app.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContentSource {
    void requestPermission();

    Uri getLinkUri();

    ClipDescription getDescription();

    Object getInfoObject();

    Uri getContentUri();
}
