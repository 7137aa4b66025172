/*
 * Wraps a Logger that prints to android.util.Log and keeps string attributes, plus an
 * HttpLogConfig set by the builder or, by default, from a fresh HttpLogConfigBuilder. The static
 * instance starts null; getInstance returns it as is, and log dereferences it, so log throws
 * NullPointerException until an instance is assigned.
 */
package unnamed;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's logger: messages go to android.util.Log. Attributes set on it are written with every
 * logged exception. LoggerInitializer makes an instance the one getInstance() returns.
 */
public class AppServices {
    /**
     * Package-visible so code in this package can assign it.
     */
    static AppServices instance;

    public final Logger logger = new Logger();
    final HttpLogConfig httpLogConfig;

    public AppServices() {
        this(new HttpLogConfig.HttpLogConfigBuilder().build());
    }

    AppServices(HttpLogConfig httpLogConfig) {
        this.httpLogConfig = httpLogConfig;
    }

    public static AppServices getInstance() {
        return instance;
    }

    public static void log(String message) {
        instance.logger.log(Log.DEBUG, "AppServices", message);
    }

    public static class Logger {
        private final Map<String, String> attributes = new LinkedHashMap<>();

        public void log(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }

        public void setAttribute(String key, String value) {
            // LinkedHashMap keeps insertion order; setting an existing key replaces its value but
            // keeps its position.
            attributes.put(key, value);
        }

        public void logException(Throwable throwable) {
            // The attributes are printed as the map's string form, such as "{user=42, site=7}",
            // with the stack trace.
            Log.e("AppServices", String.valueOf(attributes), throwable);
        }
    }

    public static class AppLoggerBuilder {
        private HttpLogConfig httpLogConfig = new HttpLogConfig.HttpLogConfigBuilder().build();

        public AppLoggerBuilder httpLogConfig(HttpLogConfig httpLogConfig) {
            this.httpLogConfig = httpLogConfig;
            return this;
        }

        public AppServices build() {
            return new AppServices(httpLogConfig);
        }
    }
}
