/*
 * Wires the objects that build a ProximityCloud and hands the result to
 * EstimoteProximityCloudFactory. The Builder requires a ProximityCloudModule, and the constructor
 * then runs initialize once. Initialize creates every provider in dependency order. Gson, the
 * ASCII encoder, the user agent, the context, shared preferences and credentials feed the header
 * interceptors. The interceptors feed CloudApiFactory, which yields the REST API and finally the
 * ProximityCloud. The inject method only delegates to the members injector built at the end of
 * initialize.
 */
package com.estimote.cloud_plugin.proximity.dagger;

import android.content.Context;

import com.estimote.cloud_plugin.common.AuthorizationHeaderInterceptor;
import com.estimote.cloud_plugin.common.AuthorizationHeaderInterceptor_Factory;
import com.estimote.cloud_plugin.common.CloudApiFactory;
import com.estimote.cloud_plugin.common.CloudApiFactory_Factory;
import com.estimote.cloud_plugin.common.CloudUserAgentProvider;
import com.estimote.cloud_plugin.common.ContentTypeHeaderInterceptor_Factory;
import com.estimote.cloud_plugin.common.GsonFactory_Factory;
import com.estimote.cloud_plugin.common.SharedPreferencesProvider;
import com.estimote.cloud_plugin.common.UserAgentHeaderInterceptor;
import com.estimote.cloud_plugin.common.UserAgentHeaderInterceptor_Factory;
import com.estimote.cloud_plugin.proximity.EstimoteProximityCloudFactory;
import com.estimote.cloud_plugin.proximity.EstimoteProximityCloudFactory_MembersInjector;
import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi;
import com.estimote.internal_plugins_api.cloud.CloudCredentials;
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud;
import com.google.gson.Gson;

import java.nio.charset.CharsetEncoder;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.DoubleCheck;

public final class DaggerProximityCloudComponennt implements ProximityCloudComponennt {
  /**
   * Providers wrapped in DoubleCheck below keep their first result, so one component hands out a
   * single instance of that type; the unwrapped ones build a new object on each get.
   */
  private Provider<Gson> provideGson$cloud_plugin_releaseProvider;

  private Provider<CharsetEncoder> provideAsciiEncoder$cloud_plugin_releaseProvider;

  private Provider<CloudUserAgentProvider> provideUserAgentProvider$cloud_plugin_releaseProvider;

  /**
   * Not cached itself; in this component it is read only while CloudApiFactory is being built.
   */
  private Provider<UserAgentHeaderInterceptor> userAgentHeaderInterceptorProvider;

  private Provider<Context> provideApplicationContext$cloud_plugin_releaseProvider;

  private Provider<SharedPreferencesProvider> provideSharedPreferencesProvider$cloud_plugin_releaseProvider;

  private Provider<CloudCredentials> provideCloudCredentials$cloud_plugin_releaseProvider;

  private Provider<AuthorizationHeaderInterceptor> authorizationHeaderInterceptorProvider;

  private Provider<CloudApiFactory> cloudApiFactoryProvider;

  private Provider<ProximityCloudRestApi> provideCloudRestApi$cloud_plugin_releaseProvider;

  private Provider<ProximityCloud> provideProximityCloud$cloud_plugin_releaseProvider;

  private MembersInjector<EstimoteProximityCloudFactory> estimoteProximityCloudFactoryMembersInjector;

  private DaggerProximityCloudComponennt(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each factory captures the provider references it is given at create time, so every provider
   * must be assigned before any provider that takes it. Moving a line below its consumer would
   * pass null. Nothing is built here yet; objects are created on the first get.
   */
  private void initialize(final Builder builder) {

    this.provideGson$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideGson$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule, GsonFactory_Factory.create()));
    this.provideAsciiEncoder$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule));
    // The user agent depends on the cached ASCII encoder, so that encoder must be set up first.
    this.provideUserAgentProvider$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule, provideAsciiEncoder$cloud_plugin_releaseProvider));
    this.userAgentHeaderInterceptorProvider =
        UserAgentHeaderInterceptor_Factory.create(provideUserAgentProvider$cloud_plugin_releaseProvider);
    this.provideApplicationContext$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule));
    // Shared preferences need the application context provider assigned just above.
    this.provideSharedPreferencesProvider$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule,
                provideApplicationContext$cloud_plugin_releaseProvider));
    this.provideCloudCredentials$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule));
    // Combines stored preferences with the module's credentials; it is not cached, so each request
    // for it builds a new interceptor.
    this.authorizationHeaderInterceptorProvider =
        AuthorizationHeaderInterceptor_Factory.create(
            provideSharedPreferencesProvider$cloud_plugin_releaseProvider,
            provideCloudCredentials$cloud_plugin_releaseProvider);
    // The content-type interceptor factory is created inline because it takes no providers from
    // this component.
    this.cloudApiFactoryProvider =
        CloudApiFactory_Factory.create(
            provideGson$cloud_plugin_releaseProvider,
            ContentTypeHeaderInterceptor_Factory.create(),
            userAgentHeaderInterceptorProvider,
            authorizationHeaderInterceptorProvider);
    // Caching the REST API means CloudApiFactory and its interceptors are built at most once per
    // component along this path.
    this.provideCloudRestApi$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule, cloudApiFactoryProvider));
    this.provideProximityCloud$cloud_plugin_releaseProvider =
        DoubleCheck.provider(
            ProximityCloudModule_ProvideProximityCloud$cloud_plugin_releaseFactory.create(
                builder.proximityCloudModule, provideCloudRestApi$cloud_plugin_releaseProvider));
    // Built last because it needs the finished ProximityCloud provider; every injected factory
    // then shares the one cached ProximityCloud.
    this.estimoteProximityCloudFactoryMembersInjector =
        EstimoteProximityCloudFactory_MembersInjector.create(provideProximityCloud$cloud_plugin_releaseProvider);
  }

  @Override
  public void inject(EstimoteProximityCloudFactory estimoteProximityCloudFactory) {
    estimoteProximityCloudFactoryMembersInjector.injectMembers(estimoteProximityCloudFactory);
  }

  /**
   * Collects the one required module. The setter rejects null and build throws when the module is
   * unset, so a component is never made without it.
   */
  public static final class Builder {
    private ProximityCloudModule proximityCloudModule;

    private Builder() {}

    public ProximityCloudComponennt build() {
      // For example, builder().build() with no module set throws IllegalStateException naming the
      // module class.
      if (proximityCloudModule == null) {
        throw new IllegalStateException(ProximityCloudModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerProximityCloudComponennt(this);
    }

    public Builder proximityCloudModule(ProximityCloudModule proximityCloudModule) {
      this.proximityCloudModule = Preconditions.checkNotNull(proximityCloudModule);
      return this;
    }
  }
}
