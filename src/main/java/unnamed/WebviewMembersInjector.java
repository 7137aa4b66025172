/*
 * Dagger members injector that sets PortalActivityWebview.connectivityManager from a provider,
 * taking a fresh value from the provider on each injection.
 */
package unnamed;

import android.net.ConnectivityManager;

import com.zenlatia.portal.PortalActivityWebview;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebviewMembersInjector implements MembersInjector {
    private Provider<ConnectivityManager> connectivityManagerProvider;

    public WebviewMembersInjector() {
    }

    public WebviewMembersInjector(Provider<ConnectivityManager> connectivityManagerProvider) {
        this.connectivityManagerProvider = connectivityManagerProvider;
    }

    @Override
    public void injectMembers(Object val) {

        PortalActivityWebview instance = ((PortalActivityWebview)val);
        this.injectConnectivity(instance);

    }

    /**
     * Injects the connectivity manager from the provider into the activity.
     */
    public void injectConnectivity(PortalActivityWebview instance) {
        // Requires the provider constructor; an injector built with the no-argument constructor
        // has a null provider here.
        setConnectivityManager(instance, this.connectivityManagerProvider.get());
    }

    /**
     * Sets the activity's connectivity manager.
     */
    public static void setConnectivityManager(
            PortalActivityWebview instance, ConnectivityManager provider) {
        instance.connectivityManager = provider;
    }

}
