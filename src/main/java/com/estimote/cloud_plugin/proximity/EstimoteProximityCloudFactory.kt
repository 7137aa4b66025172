/*
 * Builds a ProximityCloud by assembling a Dagger component from the context, the configured cloud
 * endpoint, SDK info and credentials. The component injects into this object during construction,
 * so the result is ready once the constructor returns.
 */
package com.estimote.cloud_plugin.proximity

import android.content.Context

import com.estimote.cloud_plugin.CloudManagerConfiguration
import com.estimote.cloud_plugin.proximity.dagger.DaggerProximityCloudComponennt
import com.estimote.cloud_plugin.proximity.dagger.ProximityCloudModule
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud

import javax.inject.Inject

internal class EstimoteProximityCloudFactory(
        applicationContext: Context,
        cloudConfiguration: CloudManagerConfiguration,
        sdkInfo: CloudSdkInfo,
        cloudCredentials: CloudCredentials) {

    /**
     * Assigned by inject in init; lateinit is needed because Dagger writes the field after the
     * object exists.
     */
    @Inject
    internal lateinit var proximityCloud: ProximityCloud

    init {
        DaggerProximityCloudComponennt.builder()
                .proximityCloudModule(ProximityCloudModule(
                        applicationContext,
                        cloudConfiguration.cloudEndpoint,
                        sdkInfo,
                        cloudCredentials))
                .build()
                .inject(this)
    }

    /**
     * Returns the injected instance, so repeated calls give the same object rather than a new
     * cloud.
     */
    fun create(): ProximityCloud {
        return proximityCloud
    }
}
