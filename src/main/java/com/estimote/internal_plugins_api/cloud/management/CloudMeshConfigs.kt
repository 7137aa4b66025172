/*
 * Wraps a list of CloudMeshConfig values in one object.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshConfigs(
	val cloudMeshConfigs: List<CloudMeshConfig>
)
