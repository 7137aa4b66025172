/*
 * Builds the CloudUserAgentProvider that the user-agent header interceptor depends on. It passes
 * the module the encoder from asciiEncoderProvider.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import com.estimote.cloud_plugin.common.CloudUserAgentProvider;

import java.nio.charset.CharsetEncoder;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProximityCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory
    implements Factory<CloudUserAgentProvider> {
  private final ProximityCloudModule module;

  /**
   * Kept as a Provider so the encoder is obtained only when get runs, not when this factory is
   * created.
   */
  private final Provider<CharsetEncoder> asciiEncoderProvider;

  public ProximityCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory(
      ProximityCloudModule module, Provider<CharsetEncoder> asciiEncoderProvider) {
    this.module = module;
    this.asciiEncoderProvider = asciiEncoderProvider;
  }

  @Override
  public CloudUserAgentProvider get() {
    // The encoder is resolved first and handed to the module; a null result throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideUserAgentProvider$cloud_plugin_release(asciiEncoderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudUserAgentProvider> create(
      ProximityCloudModule module, Provider<CharsetEncoder> asciiEncoderProvider) {
    return new ProximityCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory(
        module, asciiEncoderProvider);
  }
}
