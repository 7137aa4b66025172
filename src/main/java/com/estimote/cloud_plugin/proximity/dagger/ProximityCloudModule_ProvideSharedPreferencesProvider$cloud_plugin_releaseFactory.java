/*
 * Builds a SharedPreferencesProvider from the module, feeding it the Context that contextProvider
 * yields.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import android.content.Context;

import com.estimote.cloud_plugin.common.SharedPreferencesProvider;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory
    implements Factory<SharedPreferencesProvider> {
  private final ProximityCloudModule module;

  /**
   * In the component this is the cached application context provider, so every call gets the same
   * Context.
   */
  private final Provider<Context> contextProvider;

  public ProximityCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory(
      ProximityCloudModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferencesProvider get() {
    // The Context is fetched before the module call; a null SharedPreferencesProvider fails here
    // with a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideSharedPreferencesProvider$cloud_plugin_release(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferencesProvider> create(
      ProximityCloudModule module, Provider<Context> contextProvider) {
    return new ProximityCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory(
        module, contextProvider);
  }
}
