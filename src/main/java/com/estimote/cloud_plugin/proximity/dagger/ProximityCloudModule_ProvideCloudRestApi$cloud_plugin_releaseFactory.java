/*
 * Builds the ProximityCloudRestApi by passing a CloudApiFactory from its provider into the
 * module's method.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import com.estimote.cloud_plugin.common.CloudApiFactory;
import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory
    implements Factory<ProximityCloudRestApi> {
  private final ProximityCloudModule module;

  /**
   * Held as a Provider so that no CloudApiFactory is created until get runs.
   */
  private final Provider<CloudApiFactory> cloudApiFactoryProvider;

  public ProximityCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory(
      ProximityCloudModule module, Provider<CloudApiFactory> cloudApiFactoryProvider) {
    this.module = module;
    this.cloudApiFactoryProvider = cloudApiFactoryProvider;
  }

  @Override
  public ProximityCloudRestApi get() {
    // Each get first pulls a value from cloudApiFactoryProvider, which is uncached in the
    // component, and then null-checks the module's result. Caching happens only in the DoubleCheck
    // that wraps this factory.
    return Preconditions.checkNotNull(
        module.provideCloudRestApi$cloud_plugin_release(cloudApiFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProximityCloudRestApi> create(
      ProximityCloudModule module, Provider<CloudApiFactory> cloudApiFactoryProvider) {
    return new ProximityCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory(
        module, cloudApiFactoryProvider);
  }
}
