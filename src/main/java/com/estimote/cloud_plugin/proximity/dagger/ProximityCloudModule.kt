/*
 * Dagger module that builds the proximity cloud graph from constructor values: the context and
 * credentials are passed through, the endpoint selects the REST base, and SDK info feeds the user
 * agent. Every provider carries ProximityCloudScope, so each object is created once per component
 * and shared by its dependants.
 */
package com.estimote.cloud_plugin.proximity.dagger

import android.content.Context

import com.estimote.cloud_plugin.common.CloudApiFactory
import com.estimote.cloud_plugin.common.CloudUserAgentProvider
import com.estimote.cloud_plugin.common.GsonFactory
import com.estimote.cloud_plugin.common.SharedPreferencesProvider
import com.estimote.cloud_plugin.proximity.EstimoteProximityCloud
import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud
import com.google.gson.Gson
import dagger.Module
import dagger.Provides

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

@Module
internal class ProximityCloudModule(

        private val appContext: Context,

        private val cloudEndpoint: String,

        private val sdkInfo: CloudSdkInfo,

        private val cloudCredentials: CloudCredentials) {

    @Provides
    @ProximityCloudScope
    internal fun provideApplicationContext(): Context =
            appContext

    @Provides
    @ProximityCloudScope
    internal fun provideCloudCredentials(): CloudCredentials =
            cloudCredentials

    @Provides
    @ProximityCloudScope
    internal fun provideSharedPreferencesProvider(context: Context): SharedPreferencesProvider =
            SharedPreferencesProvider(context)

    @Provides
    @ProximityCloudScope
    internal fun provideGson(gsonFactory: GsonFactory): Gson =
            gsonFactory.createGson()

    /**
     * Uses the module's appContext field directly; it is the same object that
     * provideApplicationContext returns.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideUserAgentProvider(asciiEncoder: CharsetEncoder): CloudUserAgentProvider =
            CloudUserAgentProvider(appContext, sdkInfo, asciiEncoder)

    /**
     * Encoder for the ASCII charset handed to CloudUserAgentProvider; being scoped, that provider
     * and any other user get the same encoder instance.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideAsciiEncoder(): CharsetEncoder =
            Charset.forName("ASCII").newEncoder()

    /**
     * Creates the REST interface against the configured endpoint; the single instance is what
     * EstimoteProximityCloud queries.
     */
    @Provides
    @ProximityCloudScope
    internal fun provideCloudRestApi(
            cloudApiFactory: CloudApiFactory): ProximityCloudRestApi =
            cloudApiFactory.createRestApiFactory(cloudEndpoint, ProximityCloudRestApi::class.java)

    @Provides
    @ProximityCloudScope
    internal fun provideProximityCloud(
            proximityCloudRestApi: ProximityCloudRestApi): ProximityCloud =
            EstimoteProximityCloud(proximityCloudRestApi)
}
