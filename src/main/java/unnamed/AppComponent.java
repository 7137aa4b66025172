package unnamed;

import android.app.Application;

import com.zenlatia.MainApp;

import javax.inject.Singleton;

@Singleton
public interface AppComponent {

    /**
     * Creates the component once the current [Application] instance is set.
     */
    interface AppComponentBuilder {

        AppComponent build();

        AppComponentBuilder application(Application application);
    }

    /**
     * Only MainApp is injected directly; activities get their own subcomponents through
     * DaggerAppComponent.
     */
    void inject(MainApp mainApp);
}
