/*
 * Interface exposing a device id, key list, and attachment and key-value checks.
 */
package com.estimote.internal_plugins_api.cloud.proximity

interface ProximityAttachment {
    val deviceId: String
    val keys: List<String>
    fun hasAttachment(): Boolean
    fun hasPair(key: String, value: String?): Boolean
}
