/*
 * Builds an AuthorizationHeaderInterceptor from a shared-preferences provider and a credentials
 * provider, reading both again on each get(). Whether those values are shared depends only on how
 * the caller wrapped the providers. Each create() call allocates a new factory.
 */
package com.estimote.cloud_plugin.common;

import com.estimote.internal_plugins_api.cloud.CloudCredentials;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class AuthorizationHeaderInterceptor_Factory implements Factory<AuthorizationHeaderInterceptor> {
  private final Provider<SharedPreferencesProvider> sharedPreferencesProvider;
  private final Provider<CloudCredentials> cloudCredentialsProvider;

  public AuthorizationHeaderInterceptor_Factory(Provider<SharedPreferencesProvider> sharedPreferencesProvider, Provider<CloudCredentials> cloudCredentialsProvider) {  
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.cloudCredentialsProvider = cloudCredentialsProvider;
  }

  @Override
  public AuthorizationHeaderInterceptor get() {  
    // Reads sharedPreferencesProvider before cloudCredentialsProvider, so any work either does on
    // first use happens in that order.
    return new AuthorizationHeaderInterceptor(sharedPreferencesProvider.get(), cloudCredentialsProvider.get());
  }

  public static Factory<AuthorizationHeaderInterceptor> create(Provider<SharedPreferencesProvider> sharedPreferencesProvider, Provider<CloudCredentials> cloudCredentialsProvider) {  
    return new AuthorizationHeaderInterceptor_Factory(sharedPreferencesProvider, cloudCredentialsProvider);
  }
}
