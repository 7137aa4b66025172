/*
 * Adapts a nullable device id and nullable JSON object to ProximityAttachment. A null id reads as
 * an empty string; a null JSON means no attachment, no keys and every pair check false.
 */
package com.estimote.cloud_plugin.proximity.model

import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import com.google.gson.JsonObject

class EstimoteProximityAttachment(
        private val rawDeviceId: String?,
        private val json: JsonObject?) : ProximityAttachment {

    override val deviceId: String
        get() = rawDeviceId.orEmpty()

    override val keys: List<String>
        get() = json?.entrySet()?.map { it.key } ?: emptyList()

    /**
     * With JSON {"floor":"2"}, hasPair("floor", null) and hasPair("floor", "2") are true, and
     * hasPair("floor", "3") is false.
     */
    override fun hasPair(key: String, value: String?): Boolean =
            when (value) {
                null -> hasKey(key)
                else -> hasKeyAndValue(key, value)
            }

    override fun hasAttachment(): Boolean =
            json != null

    private fun hasKey(key: String): Boolean =
            json?.has(key) ?: false

    /**
     * A missing key yields null, and null.equals(value) is false.
     */
    private fun hasKeyAndValue(key: String, value: String): Boolean =
            json?.get(key)?.asString.equals(value)
}
