/*
 * Dagger component that builds this module's scoped graph and fills the injected members of a
 * ManagementCloudFactory.
 */
package com.estimote.cloud_plugin.management.internal.dagger

import com.estimote.cloud_plugin.management.ManagementCloudFactory
import dagger.Component

@ManagementCloudScope
@Component(modules = [ManagementCloudModule::class])
internal interface ManagementCloudComponent {

    fun inject(managementCloudFactory: ManagementCloudFactory)

}
