/*
 * Turns a CloudApiFactory into the ManagementCloudRestApi by passing it to the module. The
 * component wraps this in DoubleCheck, so get() runs once per component, and that is the only
 * place the unscoped CloudApiFactory provider is drawn from.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import com.estimote.cloud_plugin.common.CloudApiFactory;
import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagementCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory implements Factory<ManagementCloudRestApi> {
  private final ManagementCloudModule module;
  private final Provider<CloudApiFactory> cloudApiFactoryProvider;

  public ManagementCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory(ManagementCloudModule module, Provider<CloudApiFactory> cloudApiFactoryProvider) {  
    this.module = module;
    this.cloudApiFactoryProvider = cloudApiFactoryProvider;
  }

  @Override
  public ManagementCloudRestApi get() {  
    // Each uncached call here would request a new CloudApiFactory with new interceptors; only the
    // outer DoubleCheck keeps this to one.
    return Preconditions.checkNotNull(module.provideCloudRestApi$cloud_plugin_release(cloudApiFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ManagementCloudRestApi> create(ManagementCloudModule module, Provider<CloudApiFactory> cloudApiFactoryProvider) {  
    return new ManagementCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory(module, cloudApiFactoryProvider);
  }
}
