/*
 * Supplies HTTP response parsing setup bound to the library's default response factory, with one
 * shared instance for reuse.
 */
package app.http;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.io.HttpMessageParserFactory;

public final class HttpSessionConfig implements HttpMessageParserFactory<HttpResponse> {

    /**
     * Shared instance. Every construction binds factory to DefaultHttpResponseFactory.INSTANCE.
     */
    public static final HttpSessionConfig INSTANCE = new HttpSessionConfig();

    public final HttpResponseFactory factory;

    /**
     * The constructor is public, yet every instance gets the same default factory.
     */
    public HttpSessionConfig() {
        factory = DefaultHttpResponseFactory.INSTANCE;
    }
}
