/*
 * Produces the Gson used by CloudApiFactory: the module receives a GsonFactory and returns the
 * Gson to serialize with.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import com.estimote.cloud_plugin.common.GsonFactory;
import com.google.gson.Gson;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Passes a GsonFactory to the module to produce Gson. Only the DoubleCheck wrapper in the
 * component makes the result shared.
 */
public final class ManagementCloudModule_ProvideGson$cloud_plugin_releaseFactory implements Factory<Gson> {
  private final ManagementCloudModule module;
  private final Provider<GsonFactory> gsonFactoryProvider;

  public ManagementCloudModule_ProvideGson$cloud_plugin_releaseFactory(ManagementCloudModule module, Provider<GsonFactory> gsonFactoryProvider) {  
    this.module = module;
    this.gsonFactoryProvider = gsonFactoryProvider;
  }

  @Override
  public Gson get() {  
    // gsonFactoryProvider.get() yields a new GsonFactory on each call, since GsonFactory_Factory
    // builds one per get(). A null Gson from the module throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.provideGson$cloud_plugin_release(gsonFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The component passes GsonFactory_Factory.create(), the static argument-free factory.
   */
  public static Factory<Gson> create(ManagementCloudModule module, Provider<GsonFactory> gsonFactoryProvider) {  
    return new ManagementCloudModule_ProvideGson$cloud_plugin_releaseFactory(module, gsonFactoryProvider);
  }
}
