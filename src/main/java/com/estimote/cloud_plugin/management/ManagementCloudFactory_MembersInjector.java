/*
 * Fills the managementCloud field of an already constructed ManagementCloudFactory; the
 * component's inject() delegates here.
 */
package com.estimote.cloud_plugin.management;

import com.estimote.internal_plugins_api.cloud.management.ManagementCloud;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ManagementCloudFactory_MembersInjector implements MembersInjector<ManagementCloudFactory> {
  private final Provider<ManagementCloud> managementCloudProvider;

  public ManagementCloudFactory_MembersInjector(Provider<ManagementCloud> managementCloudProvider) {  
    this.managementCloudProvider = managementCloudProvider;
  }

  public static MembersInjector<ManagementCloudFactory> create(Provider<ManagementCloud> managementCloudProvider) {  
    return new ManagementCloudFactory_MembersInjector(managementCloudProvider);
  }

  @Override
  public void injectMembers(ManagementCloudFactory instance) {  
    // Fails fast with a clear message instead of a bare exception from the field write below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field is written directly, so it must be visible to this package. A second call
    // overwrites it with whatever the provider returns.
    instance.managementCloud = managementCloudProvider.get();
  }
}
