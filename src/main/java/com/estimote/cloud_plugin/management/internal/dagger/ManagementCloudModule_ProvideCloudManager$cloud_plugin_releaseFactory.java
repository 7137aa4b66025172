/*
 * Builds the top-level ManagementCloud by fetching the REST API from its provider and handing it
 * to the module. The component wraps this in DoubleCheck and feeds the result to the
 * ManagementCloudFactory injector.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi;
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagementCloudModule_ProvideCloudManager$cloud_plugin_releaseFactory implements Factory<ManagementCloud> {
  private final ManagementCloudModule module;
  private final Provider<ManagementCloudRestApi> restApiManagementProvider;

  public ManagementCloudModule_ProvideCloudManager$cloud_plugin_releaseFactory(ManagementCloudModule module, Provider<ManagementCloudRestApi> restApiManagementProvider) {  
    this.module = module;
    this.restApiManagementProvider = restApiManagementProvider;
  }

  @Override
  public ManagementCloud get() {  
    // The REST API is fetched before the module method runs, so any failure building it surfaces
    // here first. A null ManagementCloud from the module throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.provideCloudManager$cloud_plugin_release(restApiManagementProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ManagementCloud> create(ManagementCloudModule module, Provider<ManagementCloudRestApi> restApiManagementProvider) {  
    return new ManagementCloudModule_ProvideCloudManager$cloud_plugin_releaseFactory(module, restApiManagementProvider);
  }
}
