/*
 * Mesh id, byte payload and settings version; generated equals compares data by array reference.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshMessage(
        val meshId: Long,
        val data: ByteArray,
        val settingsVersion: Long
)
