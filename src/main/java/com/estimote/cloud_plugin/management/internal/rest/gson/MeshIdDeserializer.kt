/*
 * Extracts the mesh identifier from a device response along
 * data.settings.advertisers.mesh[0].mesh_identifier. Each step goes through nullableElement, so a
 * missing or JSON-null key at any level ends the chain with a null id instead of an exception.
 */
package com.estimote.cloud_plugin.management.internal.rest.gson

import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

internal class MeshIdDeserializer : JsonDeserializer<MeshId> {

    override fun deserialize(
        jsonElement: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): MeshId {
        // A value of the wrong kind, such as an array where an object is expected, still throws
        // from asJsonObject.
        val meshId = jsonElement
            ?.asJsonObject
            ?.let { getData(it) }
            ?.let { getSettings(it) }
            ?.let { getAdvertisers(it) }
            ?.let { getMeshData(it) }
            ?.let { getMeshId(it) }

        return MeshId(meshId)
    }

    private fun getData(jsonObject: JsonObject) = nullableElement(jsonObject, "data")?.asJsonObject

    private fun getSettings(jsonObject: JsonObject) = nullableElement(jsonObject, "settings")?.asJsonObject

    private fun getAdvertisers(jsonObject: JsonObject) = nullableElement(jsonObject, "advertisers")?.asJsonObject

    /**
     * An empty mesh array makes get(0) throw IndexOutOfBoundsException rather than yield null.
     */
    private fun getMeshData(jsonObject: JsonObject): JsonObject? {
        // The mesh entry is inside an array; the first item is taken.
        return nullableElement(jsonObject, "mesh")
            ?.asJsonArray
            ?.get(0)
            ?.asJsonObject
    }

    /**
     * Accepts a number or a numeric string, so 42 or "42" gives 42L.
     */
    private fun getMeshId(jsonObject: JsonObject) = nullableElement(jsonObject, "mesh_identifier")?.asLong

    private fun nullableElement(jsonObject: JsonObject, propertyName: String): JsonElement? {
        val jsonElement = jsonObject.get(propertyName)
        return if (jsonElement == null || jsonElement.isJsonNull) {
            null
        } else {
            jsonElement
        }
    }
}
