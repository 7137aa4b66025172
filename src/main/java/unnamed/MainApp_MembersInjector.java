package unnamed;

import android.app.Activity;

import com.zenlatia.MainApp;

import dagger.android.DispatchingAndroidInjector;

/**
 * Sets MainApp's injected fields: the activity injector, the session info (brandProviderInjected)
 * and the connectivity receiver (built by AppModule.provideSettingsStore).
 */
public final class MainApp_MembersInjector {
  public static void injectDispatchingAndroidInjector_(
      MainApp instance, DispatchingAndroidInjector<Activity> activityInjector) {
    instance.activityInjector = activityInjector;
  }

  public static void injectSessionInfo(MainApp instance, KeyValue sessionInfo) {
    instance.brandProviderInjected = sessionInfo;
  }

  public static void injectSettingsStore(MainApp instance, ConnectivityReceiver settingsStore) {
    instance.connectivityReceiver = settingsStore;
  }
}
