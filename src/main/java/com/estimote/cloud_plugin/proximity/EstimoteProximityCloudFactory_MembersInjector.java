/*
 * Fills the proximityCloud field of an EstimoteProximityCloudFactory from a Provider held since
 * construction. Each injectMembers call asks that provider again, so whether several factories
 * share one ProximityCloud depends on the provider passed in.
 */
package com.estimote.cloud_plugin.proximity;

import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class EstimoteProximityCloudFactory_MembersInjector
        implements MembersInjector<EstimoteProximityCloudFactory> {
  private final Provider<ProximityCloud> proximityCloudProvider;

  public EstimoteProximityCloudFactory_MembersInjector(
      Provider<ProximityCloud> proximityCloudProvider) {
    this.proximityCloudProvider = proximityCloudProvider;
  }

  public static MembersInjector<EstimoteProximityCloudFactory> create(
      Provider<ProximityCloud> proximityCloudProvider) {
    return new EstimoteProximityCloudFactory_MembersInjector(proximityCloudProvider);
  }

  @Override
  public void injectMembers(EstimoteProximityCloudFactory instance) {
    // A null target fails fast with a NullPointerException before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.proximityCloud = proximityCloudProvider.get();
  }
}
