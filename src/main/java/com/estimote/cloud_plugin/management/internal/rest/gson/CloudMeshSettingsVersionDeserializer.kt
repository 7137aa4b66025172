/*
 * Reads data.settings_version from the response into CloudMeshSettingsVersion, keeping 0 when the
 * root, data object or field is absent.
 */
package com.estimote.cloud_plugin.management.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.management.CloudMeshSettingsVersion
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class CloudMeshSettingsVersionDeserializer : JsonDeserializer<CloudMeshSettingsVersion> {
    override fun deserialize(
        jsonElement: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): CloudMeshSettingsVersion {
        var settingsVersion = 0

        jsonElement?.asJsonObject?.let { rootJsonObject ->
            rootJsonObject.getAsJsonObject("data")?.let { data ->
                data.getAsJsonPrimitive("settings_version")?.let {
                    // A numeric string is parsed too, so {"data":{"settings_version":"7"}} yields
                    // 7; non-numeric text throws NumberFormatException.
                    settingsVersion = it.asInt
                }
            }
        }

        return CloudMeshSettingsVersion(settingsVersion)
    }
}
