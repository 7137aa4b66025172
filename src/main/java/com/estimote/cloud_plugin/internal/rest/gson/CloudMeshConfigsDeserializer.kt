/*
 * Gson deserializer that turns a JSON array of mesh objects into CloudMeshConfigs. It reads each
 * object's numeric mesh_identifier and its devices string array into one CloudMeshConfig. A null
 * element yields an empty list.
 */
package com.estimote.cloud_plugin.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfig
import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfigs
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CloudMeshConfigsDeserializer : JsonDeserializer<CloudMeshConfigs> {
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): CloudMeshConfigs {
        return CloudMeshConfigs(getMeshConfigsList(element))
    }

    private fun getMeshConfigsList(element: JsonElement?): List<CloudMeshConfig> {
        // The safe call covers only a null element; a non-array element makes asJsonArray throw,
        // as Gson does for a mismatched type.
        return element?.asJsonArray?.map { meshConfig ->
            val meshId = getMeshId(meshConfig)
            val devicesIds = getDevicesIds(meshConfig)
            CloudMeshConfig(meshId, devicesIds)
        } ?: listOf<CloudMeshConfig>()
    }

    private fun getDevicesIds(meshConfig: JsonElement): List<String> = meshConfig.asJsonObject.getAsJsonArray("devices")
            .map { device ->
                device.asString
            }

    private fun getMeshId(element: JsonElement): Long {
        val meshIdPrimitive = element.asJsonObject.getAsJsonPrimitive("mesh_identifier")
        return meshIdPrimitive.asLong
    }
}
