/*
 * Assembles the management cloud object graph from one required ManagementCloudModule. Builder
 * checks the module, and the constructor calls initialize(), which chains factories so every
 * provider is assigned before any binding that takes it. inject() then pushes the finished
 * ManagementCloud into a ManagementCloudFactory. Data flows from context, credentials, encoder and
 * Gson through the header interceptors into CloudApiFactory, then the REST API, then
 * ManagementCloud. No bound object is built until a provider's get() runs.
 */
package com.estimote.cloud_plugin.management.internal.dagger;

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
import com.estimote.cloud_plugin.management.ManagementCloudFactory;
import com.estimote.cloud_plugin.management.ManagementCloudFactory_MembersInjector;
import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi;
import com.estimote.internal_plugins_api.cloud.CloudCredentials;
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud;
import com.google.gson.Gson;

import java.nio.charset.CharsetEncoder;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.DoubleCheck;

/**
 * Wires the dependency graph once per component. Bindings wrapped in DoubleCheck yield one
 * shared instance per component. The unwrapped ones (the header interceptors and CloudApiFactory)
 * are rebuilt each time they are requested.
 */
public final class DaggerManagementCloudComponent implements ManagementCloudComponent {
  /**
   * Each field is assigned once, in initialize(), and later bindings capture the provider object
   * itself rather than the field.
   */
  private Provider<Gson> provideGson$cloud_plugin_releaseProvider;
  private Provider<CharsetEncoder> provideAsciiEncoder$cloud_plugin_releaseProvider;
  private Provider<CloudUserAgentProvider> provideUserAgentProvider$cloud_plugin_releaseProvider;
  private Provider<UserAgentHeaderInterceptor> userAgentHeaderInterceptorProvider;
  private Provider<Context> provideApplicationContext$cloud_plugin_releaseProvider;
  private Provider<SharedPreferencesProvider> provideSharedPreferencesProvider$cloud_plugin_releaseProvider;
  private Provider<CloudCredentials> provideCloudCredentials$cloud_plugin_releaseProvider;
  private Provider<AuthorizationHeaderInterceptor> authorizationHeaderInterceptorProvider;
  private Provider<CloudApiFactory> cloudApiFactoryProvider;
  private Provider<ManagementCloudRestApi> provideCloudRestApi$cloud_plugin_releaseProvider;
  private Provider<ManagementCloud> provideCloudManager$cloud_plugin_releaseProvider;
  private MembersInjector<ManagementCloudFactory> managementCloudFactoryMembersInjector;

  /**
   * Private so instances come only from Builder.build(), after the module has been checked.
   */
  private DaggerManagementCloudComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  
    // GsonFactory_Factory is unscoped but is reached only through this DoubleCheck, so each
    // component builds one GsonFactory for its single Gson.
    this.provideGson$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideGson$cloud_plugin_releaseFactory.create(builder.managementCloudModule, GsonFactory_Factory.create()));
    this.provideAsciiEncoder$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideAsciiEncoder$cloud_plugin_releaseFactory.create(builder.managementCloudModule));
    // Statement order matters: the encoder provider is read from its field here, so assigning it
    // after this statement would hand a null provider to the factory.
    this.provideUserAgentProvider$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideUserAgentProvider$cloud_plugin_releaseFactory.create(builder.managementCloudModule, provideAsciiEncoder$cloud_plugin_releaseProvider));
    // Unscoped, so every CloudApiFactory gets its own UserAgentHeaderInterceptor, all sharing one
    // cached CloudUserAgentProvider.
    this.userAgentHeaderInterceptorProvider = UserAgentHeaderInterceptor_Factory.create(provideUserAgentProvider$cloud_plugin_releaseProvider);
    this.provideApplicationContext$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideApplicationContext$cloud_plugin_releaseFactory.create(builder.managementCloudModule));
    // Reads the context provider assigned just above, so these two statements must keep their
    // order.
    this.provideSharedPreferencesProvider$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideSharedPreferencesProvider$cloud_plugin_releaseFactory.create(builder.managementCloudModule, provideApplicationContext$cloud_plugin_releaseProvider));
    this.provideCloudCredentials$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideCloudCredentials$cloud_plugin_releaseFactory.create(builder.managementCloudModule));
    // Unscoped, so a new interceptor wrapping the shared preferences provider and credentials is
    // made each time one is requested.
    this.authorizationHeaderInterceptorProvider = AuthorizationHeaderInterceptor_Factory.create(provideSharedPreferencesProvider$cloud_plugin_releaseProvider, provideCloudCredentials$cloud_plugin_releaseProvider);
    // CloudApiFactory is unscoped, but only the DoubleCheck-wrapped REST API below asks for it, so
    // one is made per component. The content-type factory is the static argument-free instance.
    this.cloudApiFactoryProvider = CloudApiFactory_Factory.create(provideGson$cloud_plugin_releaseProvider, ContentTypeHeaderInterceptor_Factory.create(), userAgentHeaderInterceptorProvider, authorizationHeaderInterceptorProvider);
    this.provideCloudRestApi$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideCloudRestApi$cloud_plugin_releaseFactory.create(builder.managementCloudModule, cloudApiFactoryProvider));
    // Top of the chain: the first get() here builds the REST API and, through it, every binding
    // beneath.
    this.provideCloudManager$cloud_plugin_releaseProvider = DoubleCheck.provider(ManagementCloudModule_ProvideCloudManager$cloud_plugin_releaseFactory.create(builder.managementCloudModule, provideCloudRestApi$cloud_plugin_releaseProvider));
    this.managementCloudFactoryMembersInjector = ManagementCloudFactory_MembersInjector.create(provideCloudManager$cloud_plugin_releaseProvider);
  }

  @Override
  public void inject(ManagementCloudFactory managementCloudFactory) {  
    // The first injection builds the whole chain. Later injections, into this or any other
    // ManagementCloudFactory, receive the same cached ManagementCloud.
    managementCloudFactoryMembersInjector.injectMembers(managementCloudFactory);
  }

  public static final class Builder {
    private ManagementCloudModule managementCloudModule;
    
    private Builder() {  
    }
    
    public ManagementCloudComponent build() {  
      // Every module factory in initialize() calls the module, so failing here avoids a
      // NullPointerException deep inside a later get().
      if (managementCloudModule == null) {
        throw new IllegalStateException(ManagementCloudModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerManagementCloudComponent(this);
    }
    
    public Builder managementCloudModule(ManagementCloudModule managementCloudModule) {  
      // Null is rejected at once, so build() sees null only when this setter was never called.
      this.managementCloudModule = Preconditions.checkNotNull(managementCloudModule);
      return this;
    }
  }
}
