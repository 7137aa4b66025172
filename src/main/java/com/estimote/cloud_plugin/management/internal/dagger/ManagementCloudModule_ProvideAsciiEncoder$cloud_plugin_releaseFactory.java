package com.estimote.cloud_plugin.management.internal.dagger;

import java.nio.charset.CharsetEncoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls the module on every get(). The component wraps this factory in DoubleCheck, so one
 * encoder is shared per component.
 */
public final class ManagementCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory implements Factory<CharsetEncoder> {
  private final ManagementCloudModule module;

  public ManagementCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory(ManagementCloudModule module) {  
    this.module = module;
  }

  @Override
  public CharsetEncoder get() {  
    // A null result from the module throws NullPointerException at this point.
    return Preconditions.checkNotNull(module.provideAsciiEncoder$cloud_plugin_release(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CharsetEncoder> create(ManagementCloudModule module) {  
    return new ManagementCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory(module);
  }
}
