/*
 * Dagger component using ProximityCloudModule under ProximityCloudScope, offering only field
 * injection into the factory.
 */
package com.estimote.cloud_plugin.proximity.dagger

import com.estimote.cloud_plugin.proximity.EstimoteProximityCloudFactory
import dagger.Component

@ProximityCloudScope
@Component(modules = [ProximityCloudModule::class])
internal interface ProximityCloudComponennt {

    fun inject(proximityCloudFactory: EstimoteProximityCloudFactory)
}
