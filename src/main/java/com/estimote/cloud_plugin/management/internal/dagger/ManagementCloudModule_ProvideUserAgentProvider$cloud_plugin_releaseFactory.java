/*
 * Obtains the CloudUserAgentProvider from the module, given the CharsetEncoder binding. The
 * component caches both, and the user-agent header interceptor wraps the result.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

import com.estimote.cloud_plugin.common.CloudUserAgentProvider;

import java.nio.charset.CharsetEncoder;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagementCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory implements Factory<CloudUserAgentProvider> {
  private final ManagementCloudModule module;
  private final Provider<CharsetEncoder> asciiEncoderProvider;

  public ManagementCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory(ManagementCloudModule module, Provider<CharsetEncoder> asciiEncoderProvider) {  
    this.module = module;
    this.asciiEncoderProvider = asciiEncoderProvider;
  }

  @Override
  public CloudUserAgentProvider get() {  
    // The encoder is requested before the module call, and because its provider is
    // DoubleCheck-wrapped, repeated calls pass the same encoder instance. A null result from the
    // module throws NullPointerException.
    return Preconditions.checkNotNull(module.provideUserAgentProvider$cloud_plugin_release(asciiEncoderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudUserAgentProvider> create(ManagementCloudModule module, Provider<CharsetEncoder> asciiEncoderProvider) {  
    return new ManagementCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory(module, asciiEncoderProvider);
  }
}
