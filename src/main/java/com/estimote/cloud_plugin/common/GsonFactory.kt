/*
 * Builds the Gson instance used for cloud JSON, attaching custom deserializers for the mesh
 * message, mesh id, command, request-status, mesh config, settings-version and
 * proximity-attachment types. CloudApiFactory hands the result to Retrofit's converter, so these
 * settings govern every request and response body that passes through those clients. A type not
 * registered here falls back to Gson's default reflective handling.
 */
package com.estimote.cloud_plugin.common

import com.estimote.cloud_plugin.internal.rest.gson.CloudMeshConfigsDeserializer
import com.estimote.cloud_plugin.management.internal.rest.gson.CloudCommandsDeserializer
import com.estimote.cloud_plugin.management.internal.rest.gson.CloudMeshSettingsVersionDeserializer
import com.estimote.cloud_plugin.management.internal.rest.gson.CloudMessageDeserializer
import com.estimote.cloud_plugin.management.internal.rest.gson.MeshIdDeserializer
import com.estimote.cloud_plugin.management.internal.rest.gson.RequestStatusDeserializer
import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId
import com.estimote.cloud_plugin.proximity.rest.gson.ProximityAttachmentDeserializer
import com.estimote.internal_plugins_api.cloud.management.CloudCommands
import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfigs
import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessageBody
import com.estimote.internal_plugins_api.cloud.management.CloudMeshSettingsVersion
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud.RequestStatus
import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import javax.inject.Inject

class GsonFactory @Inject constructor() {

    /**
     * Apart from the adapters, null fields are written as explicit JSON null rather than left out,
     * maps whose keys serialize to JSON objects or arrays become arrays of [key, value] pairs
     * instead of using toString() keys, and output is indented with line breaks. Each call returns
     * a new Gson with fresh deserializer instances.
     */
    fun createGson(): Gson {
        // Adapters are matched by exact type: each is registered under the type Retrofit asks for.
        return GsonBuilder()
            .registerTypeAdapter(object : TypeToken<CloudMeshMessageBody>() {}.type, CloudMessageDeserializer())
            .registerTypeAdapter(object : TypeToken<MeshId>() {}.type,
                MeshIdDeserializer())
            .registerTypeAdapter(object : TypeToken<CloudCommands>() {}.type,
                CloudCommandsDeserializer())
            .registerTypeAdapter(object : TypeToken<RequestStatus>() {}.type,
                RequestStatusDeserializer())
            .registerTypeAdapter(object : TypeToken<CloudMeshConfigs>() {}.type,
                CloudMeshConfigsDeserializer())
            .registerTypeAdapter(object : TypeToken<CloudMeshSettingsVersion>() {}.type,
                CloudMeshSettingsVersionDeserializer())
            .registerTypeAdapter(
                object : TypeToken<ProximityAttachment>() {}.type,
                ProximityAttachmentDeserializer()
            )
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setPrettyPrinting()
            .create()
    }


}
