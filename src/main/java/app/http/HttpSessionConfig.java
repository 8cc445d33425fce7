/*
 * A shared ConnectionWatchdog instance whose only state is its HttpFactory, which is always
 * DefaultHttpFactory.INSTANCE.
 */
package app.http;

import com.elvalio.http.ConnectionWatchdog;
import com.elvalio.http.HttpFactory;

public final class HttpSessionConfig implements ConnectionWatchdog {

    public static final HttpSessionConfig INSTANCE = new HttpSessionConfig();

    public final HttpFactory factory;

    public HttpSessionConfig() {
        factory = DefaultHttpFactory.INSTANCE;
    }
}
