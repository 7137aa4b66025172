/*
 * Turns a response shaped like {"data": [...]} into CloudCommands, holding each array item as a
 * string.
 */
package com.estimote.cloud_plugin.management.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.management.CloudCommands
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class CloudCommandsDeserializer : JsonDeserializer<CloudCommands> {

    override fun deserialize(
        jsonElement: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): CloudCommands {
        return CloudCommands(getCommands(jsonElement))
    }

    /**
     * A missing root or data key yields an empty list; an item that is an object makes asString
     * throw.
     */
    private fun getCommands(jsonElement: JsonElement?): List<String> {
        getDataArray(jsonElement)?.let { return it.map { it.asString } }
        return emptyList()
    }

    private fun getDataArray(jsonElement: JsonElement?): JsonArray? {
        // asJsonObject throws if the root is not an object; a missing data key gives null.
        jsonElement?.asJsonObject?.let { jsonObject ->
            return jsonObject.getAsJsonArray("data")
        }
        return null
    }
}
