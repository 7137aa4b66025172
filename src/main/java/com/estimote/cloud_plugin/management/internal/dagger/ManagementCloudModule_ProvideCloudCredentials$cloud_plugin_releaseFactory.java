/*
 * Yields the CloudCredentials held by the module, which the authorization header interceptor
 * receives alongside shared preferences.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import com.estimote.internal_plugins_api.cloud.CloudCredentials;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls the module on each get(). Sharing of credentials within a component comes from the
 * DoubleCheck wrapper.
 */
public final class ManagementCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory implements Factory<CloudCredentials> {
  private final ManagementCloudModule module;

  public ManagementCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory(ManagementCloudModule module) {  
    this.module = module;
  }

  @Override
  public CloudCredentials get() {  
    // A null result throws NullPointerException here with the @Provides message, so credentials
    // that were never set stop graph construction at first use instead of reaching the interceptor
    // as null.
    return Preconditions.checkNotNull(module.provideCloudCredentials$cloud_plugin_release(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudCredentials> create(ManagementCloudModule module) {  
    return new ManagementCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory(module);
  }
}
