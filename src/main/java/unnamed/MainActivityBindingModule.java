/*
 * Declares the subcomponent that injects MainActivity and the abstract builder that
 * DaggerAppComponent extends and seeds.
 */
package unnamed;

import dagger.android.AndroidInjector;

import com.zenlatia.ui.MainActivity;

public abstract class MainActivityBindingModule {

    public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {

        abstract class MainActivitySubcomponentBuilder extends AndroidInjector.Builder<MainActivity> {}
    }
}
