/*
 * Builds a Dagger component from the application context, the configured cloud endpoint, the SDK
 * info and the credentials, and lets it inject the ManagementCloud field during construction.
 */
package com.estimote.cloud_plugin.management

import android.content.Context
import com.estimote.cloud_plugin.CloudManagerConfiguration
import com.estimote.cloud_plugin.management.internal.dagger.DaggerManagementCloudComponent
import com.estimote.cloud_plugin.management.internal.dagger.ManagementCloudModule
import com.estimote.internal_plugins_api.cloud.CloudCredentials
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import javax.inject.Inject

class ManagementCloudFactory(applicationContext: Context,
                             cloudManagerConfiguration: CloudManagerConfiguration,
                             cloudSdkInfo: CloudSdkInfo,
                             cloudCredentials: CloudCredentials) {

    @Inject
    internal lateinit var managementCloud: ManagementCloud

    /**
     * Injection runs here so that managementCloud, a lateinit field, is set before any call to
     * create can read it.
     */
    init {
        DaggerManagementCloudComponent
            .builder()
            .managementCloudModule(
                ManagementCloudModule(
                    applicationContext,
                    cloudManagerConfiguration.cloudEndpoint,
                    cloudSdkInfo,
                    cloudCredentials
                )
            )
            .build()
            .inject(this)
    }

    /**
     * Returns the instance injected at construction, the same one on every call.
     */
    fun create(): ManagementCloud {
        return managementCloud
    }
}
