/*
 * Passes the context and a data class to the superclass: InputStream when i is 1,
 * ParcelFileDescriptor for any other value.
 */
package app.dialer.net;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.i0_2;

import java.io.InputStream;

public final class ResourceLoaderFactory extends i0_2 {
    public ResourceLoaderFactory(Context context, int i) {
        super(context, i != 1 ? ParcelFileDescriptor.class : InputStream.class);
    }
}
