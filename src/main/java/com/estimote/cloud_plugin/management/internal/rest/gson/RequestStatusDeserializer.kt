/*
 * Maps any response body, including an empty or null one, to RequestStatus.COMPLETE without
 * reading it.
 */
package com.estimote.cloud_plugin.management.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class RequestStatusDeserializer : JsonDeserializer<ManagementCloud.RequestStatus> {
    override fun deserialize(
        jsonElement: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): ManagementCloud.RequestStatus {
        // No parameter is read, so the status never depends on the content.
        return ManagementCloud.RequestStatus.COMPLETE
    }

}
