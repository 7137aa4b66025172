/*
 * Pairs a name with an Android Bundle; only the bundle has a getter.
 */
package unnamed;

import android.os.Bundle;

public class KeyedBundle {
    private String name;
    private Bundle bundle;

    public KeyedBundle(String name, Bundle bundle) {
        this.name = name;
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
