/*
 * Supplies CloudCredentials straight from the held module on each get; it needs no other
 * dependencies.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import com.estimote.internal_plugins_api.cloud.CloudCredentials;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory
    implements Factory<CloudCredentials> {
  private final ProximityCloudModule module;

  public ProximityCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory(
      ProximityCloudModule module) {
    this.module = module;
  }

  @Override
  public CloudCredentials get() {
    // Null credentials are rejected here, so the authorization interceptor never receives null
    // from this factory.
    return Preconditions.checkNotNull(
        module.provideCloudCredentials$cloud_plugin_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudCredentials> create(ProximityCloudModule module) {
    return new ProximityCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory(module);
  }
}
