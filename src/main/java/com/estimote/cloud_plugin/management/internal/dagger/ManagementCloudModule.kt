/*
 * Supplies the objects of the management cloud graph from four values given when the module is
 * built: the app context, the endpoint, SDK info and credentials. Every binding carries the same
 * scope, so one component reuses a single instance of each. The REST interface is created by
 * CloudApiFactory against the given endpoint and wrapped in EstimoteManagementCloud. The user
 * agent provider combines the context, SDK info and an ASCII encoder.
 */
package com.estimote.cloud_plugin.management.internal.dagger

import android.content.Context
import com.estimote.cloud_plugin.common.CloudApiFactory
import com.estimote.cloud_plugin.common.CloudUserAgentProvider
import com.estimote.cloud_plugin.common.GsonFactory
import com.estimote.cloud_plugin.common.SharedPreferencesProvider
import com.estimote.cloud_plugin.management.internal.EstimoteManagementCloud
import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

@Module
internal class ManagementCloudModule(
    private val appContext: Context,
    private val cloudEndpoint: String,
    private val cloudSdkInfo: CloudSdkInfo,
    private val cloudCredentials: CloudCredentials
) {

    @ManagementCloudScope
    @Provides
    internal fun provideApplicationContext(): Context = appContext

    @ManagementCloudScope
    @Provides
    internal fun provideCloudCredentials(): CloudCredentials = cloudCredentials

    @ManagementCloudScope
    @Provides
    internal fun provideSharedPreferencesProvider(context: Context) = SharedPreferencesProvider(context)

    @ManagementCloudScope
    @Provides
    internal fun provideGson(gsonFactory: GsonFactory): Gson = gsonFactory.createGson()

    /**
     * Uses the stored appContext rather than the provided Context, but both are the object passed
     * to the constructor.
     */
    @ManagementCloudScope
    @Provides
    internal fun provideUserAgentProvider(asciiEncoder: CharsetEncoder): CloudUserAgentProvider =
        CloudUserAgentProvider(appContext, cloudSdkInfo, asciiEncoder)

    @ManagementCloudScope
    @Provides
    internal fun provideAsciiEncoder(): CharsetEncoder {
        // ASCII is a standard JVM charset alias, so this lookup does not throw here.
        return Charset.forName("ASCII").newEncoder()
    }

    /**
     * The endpoint and interface class go to CloudApiFactory, which returns the implementation
     * behind every call in ManagementCloudRestApi.
     */
    @ManagementCloudScope
    @Provides
    internal fun provideCloudRestApi(cloudApiFactory: CloudApiFactory): ManagementCloudRestApi =
        cloudApiFactory.createRestApiFactory(cloudEndpoint, ManagementCloudRestApi::class.java)

    /**
     * The ManagementCloud given to callers depends only on the REST API, so all its cloud traffic
     * goes through that interface.
     */
    @ManagementCloudScope
    @Provides
    internal fun provideCloudManager(restApiManagement: ManagementCloudRestApi): ManagementCloud =
        EstimoteManagementCloud(restApiManagement)
}
