/*
 * Supplies the CharsetEncoder used for the user agent, asking the module anew on each get; the
 * component wraps this factory in DoubleCheck so one encoder is reused.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import java.nio.charset.CharsetEncoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory
    implements Factory<CharsetEncoder> {
  private final ProximityCloudModule module;

  public ProximityCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory(
      ProximityCloudModule module) {
    this.module = module;
  }

  @Override
  public CharsetEncoder get() {
    // A null encoder from the module fails here with a NullPointerException carrying the message
    // below.
    return Preconditions.checkNotNull(
        module.provideAsciiEncoder$cloud_plugin_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CharsetEncoder> create(ProximityCloudModule module) {
    return new ProximityCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory(module);
  }
}
