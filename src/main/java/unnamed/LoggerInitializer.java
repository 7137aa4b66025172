package unnamed;

import android.content.Context;

/**
 * Makes the first of the given services the logger AppServices.getInstance() returns.
 */
public final class LoggerInitializer {
    private LoggerInitializer() {
    }

    public static void init(Context context, AppServices... services) {
        AppServices.instance = services[0];
    }
}
