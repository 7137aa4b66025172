/*
 * Carries a permission request's code, the requested permissions and the grant results. It also
 * holds a bundle that starts empty and can be replaced through setBundle.
 */
package unnamed;

import android.os.Bundle;

public class PermissionResult {
    private int requestCode;
    private int[] grantResults;
    private String[] permissions;
    private Bundle bundle = new Bundle();

    public PermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int[] getGrantResults() {
        return grantResults;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
