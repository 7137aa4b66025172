/*
 * Declares the subcomponent that injects PortalActivityWebview, with the abstract builder that
 * DaggerAppComponent extends and seeds.
 */
package unnamed;

import dagger.android.AndroidInjector;

import com.zenlatia.portal.PortalActivityWebview;

public abstract class PortalActivityBindingModule {

    public interface PortalActivitySubcomponent extends AndroidInjector<PortalActivityWebview> {

        abstract class PortalActivitySubcomponentBuilder extends AndroidInjector.Builder<PortalActivityWebview> {}
    }
}
