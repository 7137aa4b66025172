/*
 * Supplies CloudApiFactory instances built from a Gson and three header interceptors, each fetched
 * from its own provider when get() runs. This factory caches nothing, so each get() builds a new
 * CloudApiFactory. In the management component the interceptor providers are unscoped, so each
 * call also yields fresh interceptors, while Gson comes from a DoubleCheck-wrapped provider.
 */
package com.estimote.cloud_plugin.common;

import com.google.gson.Gson;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class CloudApiFactory_Factory implements Factory<CloudApiFactory> {
  private final Provider<Gson> gsonProvider;
  private final Provider<ContentTypeHeaderInterceptor> contentTypeHeaderProvider;
  private final Provider<UserAgentHeaderInterceptor> userAgentHeaderProvider;
  private final Provider<AuthorizationHeaderInterceptor> authorizationHeaderProvider;

  public CloudApiFactory_Factory(Provider<Gson> gsonProvider, Provider<ContentTypeHeaderInterceptor> contentTypeHeaderProvider, Provider<UserAgentHeaderInterceptor> userAgentHeaderProvider, Provider<AuthorizationHeaderInterceptor> authorizationHeaderProvider) {  
    this.gsonProvider = gsonProvider;
    this.contentTypeHeaderProvider = contentTypeHeaderProvider;
    this.userAgentHeaderProvider = userAgentHeaderProvider;
    this.authorizationHeaderProvider = authorizationHeaderProvider;
  }

  @Override
  public CloudApiFactory get() {  
    return new CloudApiFactory(gsonProvider.get(), contentTypeHeaderProvider.get(), userAgentHeaderProvider.get(), authorizationHeaderProvider.get());
  }

  /**
   * This factory holds providers, so unlike the argument-free factories it cannot be one static
   * instance, and each create() allocates a new one.
   */
  public static Factory<CloudApiFactory> create(Provider<Gson> gsonProvider, Provider<ContentTypeHeaderInterceptor> contentTypeHeaderProvider, Provider<UserAgentHeaderInterceptor> userAgentHeaderProvider, Provider<AuthorizationHeaderInterceptor> authorizationHeaderProvider) {  
    return new CloudApiFactory_Factory(gsonProvider, contentTypeHeaderProvider, userAgentHeaderProvider, authorizationHeaderProvider);
  }
}
