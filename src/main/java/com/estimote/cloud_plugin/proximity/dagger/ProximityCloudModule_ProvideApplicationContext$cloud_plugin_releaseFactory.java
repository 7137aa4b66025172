/*
 * Supplies the application Context by asking the held ProximityCloudModule on every get, with no
 * caching of its own.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory
    implements Factory<Context> {
  private final ProximityCloudModule module;

  public ProximityCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory(
      ProximityCloudModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // A null from the module becomes a NullPointerException with this message instead of reaching
    // the shared preferences setup.
    return Preconditions.checkNotNull(
        module.provideApplicationContext$cloud_plugin_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(ProximityCloudModule module) {
    return new ProximityCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory(module);
  }
}
