/*
 * Yields the application Context exposed by the module, which feeds the shared-preferences binding
 * in the management component.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls the module on every get(). Caching comes only from the DoubleCheck wrapper applied by
 * the component.
 */
public final class ManagementCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory implements Factory<Context> {
  private final ManagementCloudModule module;

  public ManagementCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory(ManagementCloudModule module) {  
    this.module = module;
  }

  @Override
  public Context get() {  
    // A null from the module becomes a NullPointerException with this message, so a missing
    // context fails here rather than later inside SharedPreferencesProvider.
    return Preconditions.checkNotNull(module.provideApplicationContext$cloud_plugin_release(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(ManagementCloudModule module) {  
    return new ManagementCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory(module);
  }
}
