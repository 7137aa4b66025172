/*
 * Wires the application's dependency graph. builder() returns AppComponentBuilderImpl, which needs
 * an Application before build() and supplies a default AppModule. inject(MainApp) gives the app a
 * dispatching activity injector, the session KeyValue and a ConnectivityReceiver. The dispatcher
 * maps MainActivity and PortalActivityWebview to providers of subcomponent builders. Each activity
 * is seeded into a fresh builder, and the resulting subcomponent injects LuApi or
 * ConnectivityManager. Every dependency is rebuilt from AppModule on each request, and nothing is
 * cached.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.ui.MainActivity;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import unnamed.MainActivityBindingModule.MainActivitySubcomponent;
import unnamed.MainActivityBindingModule.MainActivitySubcomponent.MainActivitySubcomponentBuilder;
import unnamed.PortalActivityBindingModule.PortalActivitySubcomponent;
import unnamed.PortalActivityBindingModule.PortalActivitySubcomponent.PortalActivitySubcomponentBuilder;

public final class DaggerAppComponent implements AppComponent {
  private AppModule appModule;

  private Application application;

  private Provider<MainActivitySubcomponentBuilder>
      mainActivitySubcomponentBuilderProvider;

  private Provider<PortalActivitySubcomponentBuilder>
      portalActivitySubcomponentBuilderProvider;

  /**
   * Reached only through AppComponentBuilderImpl.build(), which has already checked the
   * application and supplied an AppModule.
   */
  private DaggerAppComponent(AppComponentBuilderImpl builder) {
    initialize(builder);
  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilderImpl();
  }

  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>>
      activityInjectors() {
    // Keys each activity class to a provider of its subcomponent builder. The raw Provider casts
    // let the typed builder providers fit the wildcard factory type, and the size hint 2 matches
    // the two entries.
    return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(2).put(MainActivity.class, (Provider) mainActivitySubcomponentBuilderProvider).put(PortalActivityWebview.class, (Provider) portalActivitySubcomponentBuilderProvider).build();
  }

  private DispatchingAndroidInjector<Activity> activityInjector() {
    // Only the class-keyed map has entries; the second map, keyed by String, is empty.
    return DispatchingAndroidInjector_Factory.<Activity>newInstance(activityInjectors(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  private KeyValue provideSessionInfo() {
    // Preconditions.checkNotNull throws NullPointerException with this message if the module
    // returns null; the same guard wraps every module call below.
    return Preconditions.checkNotNull(appModule.provideSessionInfo(application), "Cannot return null from a non-@Nullable @Provides method");
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppComponentBuilderImpl builder) {
    // Each get() returns a new builder, so every activity injection seeds and builds its own
    // subcomponent. The builder classes are inner classes, which is how they reach this
    // component's appModule and application.
    this.mainActivitySubcomponentBuilderProvider = new Provider<MainActivitySubcomponentBuilder>() {
      @Override
      public MainActivitySubcomponentBuilder get() {
        return new MainActivitySubcomponentBuilderImpl();
      }
    };;
    this.portalActivitySubcomponentBuilderProvider = new Provider<PortalActivitySubcomponentBuilder>() {
      @Override
      public PortalActivitySubcomponentBuilder get() {
        return new PortalActivitySubcomponentBuilderImpl();
      }
    };;
    // initialize runs only from the constructor, after build() has ensured both values are
    // non-null.
    this.application = builder.application;
    this.appModule = builder.appModule;
  }

  @Override
  public void inject(MainApp mainApp) {
    injectMainApp(mainApp);
  }

  private MainApp injectMainApp(MainApp instance) {
    // activityInjector() rebuilds the map and dispatcher on each call, so MainApp gets a fresh
    // instance per inject.
    MainApp_MembersInjector.injectDispatchingAndroidInjector_(instance, activityInjector());
    MainApp_MembersInjector.injectSessionInfo(instance, provideSessionInfo());
    MainApp_MembersInjector.injectSettingsStore(instance, Preconditions.checkNotNull(appModule.provideSettingsStore(), "Cannot return null from a non-@Nullable @Provides method"));
    return instance;
  }

  final class PortalActivitySubcomponentImpl implements PortalActivitySubcomponent {
    private PortalActivitySubcomponentImpl(PortalActivitySubcomponentBuilderImpl builder) {
    }

    /**
     * The service is looked up through the application context on every injection, not cached.
     */
    private ConnectivityManager connectivityManager() {
      return Preconditions.checkNotNull(appModule.provideConnectivityManager(application), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public void inject(PortalActivityWebview webview) {
      injectPortalActivityWebview(webview);
    }

    private PortalActivityWebview injectPortalActivityWebview(PortalActivityWebview instance) {
      WebviewMembersInjector.setConnectivityManager(instance, connectivityManager());
      return instance;
    }
  }

  final class PortalActivitySubcomponentBuilderImpl extends PortalActivitySubcomponentBuilder {
    private PortalActivityWebview portalActivity;

    private PortalActivitySubcomponentBuilderImpl() {
    }

    @Override
    public PortalActivitySubcomponent build() {
      // seedInstance must be called before build(). The seeded webview is only checked here;
      // inject() works on the instance passed to it.
      if (portalActivity == null) {
        throw new IllegalStateException(PortalActivityWebview.class.getCanonicalName() + " must be set");
      }
      return new PortalActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(PortalActivityWebview webview) {
      this.portalActivity = Preconditions.checkNotNull(webview);
    }
  }

  final class MainActivitySubcomponentImpl implements MainActivitySubcomponent {
    private MainActivitySubcomponentImpl(MainActivitySubcomponentBuilderImpl builder) {
    }

    private OkHttpClient okHttpClient() {
      // Each call creates a new OkHttpClient.Builder and client with the module's log level, so
      // each MainActivity injection gets its own client.
      return Preconditions.checkNotNull(appModule.provideOkHttpClient(Preconditions.checkNotNull(appModule.provideOkHttpClientBuilder(), "Cannot return null from a non-@Nullable @Provides method"), Preconditions.checkNotNull(appModule.provideLoggingLevel(), "Cannot return null from a non-@Nullable @Provides method")), "Cannot return null from a non-@Nullable @Provides method");
    }

    private Retrofit.Builder retrofitBuilder() {
      return Preconditions.checkNotNull(appModule.provideRetrofitBuilder(okHttpClient()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private Api.LuApi api() {
      // Resolves bottom-up: okHttpClient(), then retrofitBuilder(), then the module adds the base
      // URL and the adapter.
      return Preconditions.checkNotNull(appModule.provideApi(retrofitBuilder()), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public void inject(MainActivity activity) {
      injectMainActivity(activity);
    }

    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivityMembersInjector.setLuApi(instance, api());
      return instance;
    }
  }

  final class MainActivitySubcomponentBuilderImpl extends MainActivitySubcomponentBuilder {
    private MainActivity mainActivity;

    private MainActivitySubcomponentBuilderImpl() {
    }

    @Override
    public MainActivitySubcomponent build() {
      // Same rule as the portal builder: build() throws IllegalStateException naming MainActivity
      // unless seedInstance ran first.
      if (mainActivity == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(MainActivity activity) {
      this.mainActivity = Preconditions.checkNotNull(activity);
    }
  }

  static final class AppComponentBuilderImpl implements AppComponentBuilder {
    private AppModule appModule;

    private Application application;

    private AppComponentBuilderImpl() {
    }

    public AppComponentBuilderImpl setApplication(Application application) {
      // A null application throws NullPointerException here, before build() can see it.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponentBuilder application(Application application) {
      return setApplication(application);
    }

    @Override
    public AppComponent build() {
      // This builder has no setter for appModule, so build() always supplies a default AppModule.
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      if (application == null) {
        // The message names android.app.Application, the canonical name of the class.
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
  }
}
