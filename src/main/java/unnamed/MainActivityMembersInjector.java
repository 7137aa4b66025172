/*
 * Dagger members injector for MainActivity: injectMembers casts the instance and sets its luApi
 * field to a fresh value from the provider. The static setter assigns the field without going
 * through a provider.
 */
package unnamed;

import com.zenlatia.Api;
import com.zenlatia.ui.MainActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivityMembersInjector implements MembersInjector {
  private final Provider<Api.LuApi> luApiProvider;

  public MainActivityMembersInjector(Provider<Api.LuApi> luApiProvider) {
    this.luApiProvider = luApiProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectLuApi((MainActivity) instance);
  }

  public void injectLuApi(MainActivity instance) {
    setLuApi(instance, luApiProvider.get());
  }

  public static void setLuApi(MainActivity instance, Api.LuApi luApi) {
    instance.luApi = luApi;
  }
}
