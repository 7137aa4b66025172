/*
 * Hands the application Context to the module to obtain the SharedPreferencesProvider used by the
 * authorization header interceptor. The component caches the result once per component with
 * DoubleCheck.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import android.content.Context;

import com.estimote.cloud_plugin.common.SharedPreferencesProvider;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagementCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory implements Factory<SharedPreferencesProvider> {
  private final ManagementCloudModule module;
  private final Provider<Context> contextProvider;

  public ManagementCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory(ManagementCloudModule module, Provider<Context> contextProvider) {  
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferencesProvider get() {  
    // The Context is fetched first from its own cached provider, so the same Context backs every
    // call. A null return from the module raises NullPointerException with the @Provides message.
    return Preconditions.checkNotNull(module.provideSharedPreferencesProvider$cloud_plugin_release(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferencesProvider> create(ManagementCloudModule module, Provider<Context> contextProvider) {  
    return new ManagementCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory(module, contextProvider);
  }
}
