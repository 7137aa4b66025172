/*
 * Pairs a numeric mesh id with the list of device id strings.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshConfig(
    val meshId: Long,
    val deviceIds: List<String>
)
