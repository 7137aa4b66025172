/*
 * Produces the ProximityCloud, the end of the chain, from the module and a ProximityCloudRestApi
 * provider. The component caches its output and injects it into EstimoteProximityCloudFactory.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi;
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideProximityCloud$cloud_plugin_releaseFactory
    implements Factory<ProximityCloud> {
  private final ProximityCloudModule module;

  private final Provider<ProximityCloudRestApi> proximityCloudRestApiProvider;

  public ProximityCloudModule_ProvideProximityCloud$cloud_plugin_releaseFactory(
      ProximityCloudModule module,
      Provider<ProximityCloudRestApi> proximityCloudRestApiProvider) {
    this.module = module;
    this.proximityCloudRestApiProvider = proximityCloudRestApiProvider;
  }

  @Override
  public ProximityCloud get() {
    // The REST API is requested only when get runs, so the whole network stack behind it is built
    // on first demand. A null ProximityCloud from the module throws a NullPointerException instead
    // of being injected.
    return Preconditions.checkNotNull(
        module.provideProximityCloud$cloud_plugin_release(proximityCloudRestApiProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProximityCloud> create(
      ProximityCloudModule module,
      Provider<ProximityCloudRestApi> proximityCloudRestApiProvider) {
    return new ProximityCloudModule_ProvideProximityCloud$cloud_plugin_releaseFactory(
        module, proximityCloudRestApiProvider);
  }
}
