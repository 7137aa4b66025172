/*
 * Builds a UserAgentHeaderInterceptor around a CloudUserAgentProvider fetched at each get(), so
 * the interceptor is new every time. In the management component the provider underneath is
 * DoubleCheck-wrapped and therefore shared.
 */
package com.estimote.cloud_plugin.common;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class UserAgentHeaderInterceptor_Factory implements Factory<UserAgentHeaderInterceptor> {
  private final Provider<CloudUserAgentProvider> userAgentProvider;

  public UserAgentHeaderInterceptor_Factory(Provider<CloudUserAgentProvider> userAgentProvider) {  
    this.userAgentProvider = userAgentProvider;
  }

  @Override
  public UserAgentHeaderInterceptor get() {  
    return new UserAgentHeaderInterceptor(userAgentProvider.get());
  }

  public static Factory<UserAgentHeaderInterceptor> create(Provider<CloudUserAgentProvider> userAgentProvider) {  
    return new UserAgentHeaderInterceptor_Factory(userAgentProvider);
  }
}
