/*
 * Parses the message_buffer response into CloudMeshMessageBody from two string fields of the data
 * object. message_buffer is Base64-decoded to bytes, and settings_version is parsed as a Long. A
 * missing root, data object or field becomes an empty string before conversion, so a missing
 * settings_version ends in InvalidObjectException.
 */
package com.estimote.cloud_plugin.management.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessageBody
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okio.ByteString
import java.io.InvalidObjectException
import java.lang.reflect.Type

internal class CloudMessageDeserializer : JsonDeserializer<CloudMeshMessageBody> {
    override fun deserialize(
        jsonElement: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): CloudMeshMessageBody {
        // Each property lookup walks from the root again; the buffer is decoded before the version
        // is checked, so a bad buffer fails first.
        val meshMessageBufferBytes =
            getMeshMessageBufferBytes(getMeshMessageDataStringProperty("message_buffer", jsonElement))
        val settingsVersionBytes =
            getSettingsVersionBytes(getMeshMessageDataStringProperty("settings_version", jsonElement))

        return CloudMeshMessageBody(meshMessageBufferBytes, settingsVersionBytes)
    }

    // Base64-decodes the message buffer
    private fun getMeshMessageBufferBytes(buffer: String) = ByteString.decodeBase64(buffer)!!.toByteArray()

    /**
     * Example: "12" gives 12L, while "v12" throws InvalidObjectException.
     */
    private fun getSettingsVersionBytes(settingsVersion: String): Long =
        settingsVersion.toLongOrNull()
            ?: throw InvalidObjectException("Unable to get settings_version value form received json")

    private fun getMeshMessageDataStringProperty(propertyName: String, jsonElement: JsonElement?): String {
        jsonElement?.asJsonObject?.let { jsonObject ->
            getData(jsonObject)?.let { data ->
                return getProperty(data, propertyName) ?: ""
            }
        }
        return ""
    }

    private fun getData(jsonObject: JsonObject): JsonObject? {
        return if (jsonObject.get("data") != null) {
            // Throws IllegalStateException if data is present but is not an object, including JSON
            // null.
            jsonObject.get("data").asJsonObject
        } else {
            null
        }
    }

    private fun getProperty(jsonObject: JsonObject, property: String): String? {
        // A JSON null counts as absent; asString also converts numbers, so settings_version may
        // arrive as 5 or "5".
        return if (jsonObject.get(property) != null && !jsonObject.get(property).isJsonNull) {
            jsonObject.get(property).asString
        } else {
            null
        }
    }
}
