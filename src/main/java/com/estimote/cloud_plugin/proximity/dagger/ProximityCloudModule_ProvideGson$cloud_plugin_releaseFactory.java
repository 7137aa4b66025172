/*
 * Produces the Gson instance by handing a GsonFactory from its provider to the module.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import com.estimote.cloud_plugin.common.GsonFactory;
import com.google.gson.Gson;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideGson$cloud_plugin_releaseFactory implements Factory<Gson> {
  private final ProximityCloudModule module;

  private final Provider<GsonFactory> gsonFactoryProvider;

  public ProximityCloudModule_ProvideGson$cloud_plugin_releaseFactory(
      ProximityCloudModule module, Provider<GsonFactory> gsonFactoryProvider) {
    this.module = module;
    this.gsonFactoryProvider = gsonFactoryProvider;
  }

  @Override
  public Gson get() {
    // Each call obtains a GsonFactory and then asks the module for Gson; a null result throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideGson$cloud_plugin_release(gsonFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The static create keeps the provider unresolved, so nothing is built until the first get.
   */
  public static Factory<Gson> create(
      ProximityCloudModule module, Provider<GsonFactory> gsonFactoryProvider) {
    return new ProximityCloudModule_ProvideGson$cloud_plugin_releaseFactory(module, gsonFactoryProvider);
  }
}
