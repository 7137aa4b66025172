package unnamed;

/**
 * Whether the logger also records HTTP traffic; off unless enabled(true).
 */
public class HttpLogConfig {
    final boolean enabled;

    HttpLogConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public static class HttpLogConfigBuilder {
        private boolean enabled;

        public HttpLogConfigBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public HttpLogConfig build() {
            return new HttpLogConfig(enabled);
        }
    }
}
