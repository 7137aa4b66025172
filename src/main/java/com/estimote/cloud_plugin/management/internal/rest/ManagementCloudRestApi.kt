/*
 * Declares the Retrofit HTTP calls to the management cloud. Paths are relative to the endpoint the
 * module passes in. Reads return RxJava Observables, and writes that need no reply body return
 * Completables. Several responses are shaped by the custom Gson deserializers. The same
 * message_buffer GET is read either as a settings version or as a full message, and a device GET
 * is read only for its mesh ID.
 */
package com.estimote.cloud_plugin.management.internal.rest

import com.estimote.cloud_plugin.management.internal.MeshSettingsVersionUpdate
import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId
import com.estimote.internal_plugins_api.cloud.management.BufferConfirmationMessage
import com.estimote.internal_plugins_api.cloud.management.CloudCommands
import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfigs
import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessageBody
import com.estimote.internal_plugins_api.cloud.management.CloudMeshSettingsVersion
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import com.estimote.internal_plugins_api.cloud.management.MeshScanReport
import com.estimote.internal_plugins_api.cloud.management.MeshScanReportResponse
import com.estimote.internal_plugins_api.cloud.management.MeshSettingsConfirmationRequest
import com.estimote.internal_plugins_api.cloud.management.MeshSettingsConfirmationResponse
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

internal interface ManagementCloudRestApi {

    @GET("v2/mesh")
    fun getMeshesList(): Observable<CloudMeshConfigs>

    /**
     * Same URL as getMeshMessage; the declared return type decides which deserializer reads the
     * body, and here only settings_version is kept.
     */
    @GET("v3/mesh/{mesh_id}/message_buffer")
    fun getMeshSettingsVersion(@Path("mesh_id") meshId: Long): Observable<CloudMeshSettingsVersion>

    /**
     * Returns both the Base64 buffer and the settings version parsed from the same body.
     */
    @GET("v3/mesh/{mesh_id}/message_buffer")
    fun getMeshMessage(@Path("mesh_id") meshId: Long): Observable<CloudMeshMessageBody>

    /**
     * Writes a confirmation to the same buffer resource that the two GETs above read.
     */
    @PUT("v3/mesh/{mesh_id}/message_buffer")
    fun putMeshMessageBuffer(
        @Path("mesh_id") meshId: Long,
        @Body body: BufferConfirmationMessage
    ): Completable

    @GET("v3/devices/{id}/commands")
    fun getCommandsForDevice(@Path("id") deviceId: String): Observable<CloudCommands>

    @DELETE("v3/devices/{id}/commands")
    fun deleteCommands(@Path("id") deviceId: String): Completable

    @POST("v3/devices/{id}/commands/confirm")
    fun confirmCommands(@Path("id") deviceId: String, @Body body: CloudCommands): Completable

    /**
     * The leading slash makes Retrofit resolve this path against the host root, dropping any path
     * segments of the base URL, unlike the other paths here; the deserializer for this type
     * returns COMPLETE whatever the body.
     */
    @POST("/v3/devices/{id}")
    fun updateSettingsVersion(
        @Path("id") deviceId: String,
        @Body body: MeshSettingsVersionUpdate
    ): Observable<ManagementCloud.RequestStatus>

    /**
     * All confirmations go as one JSON array in a single request.
     */
    @POST("v2/mesh/confirm")
    fun confirmMeshSettings(@Body body: List<MeshSettingsConfirmationRequest>): Observable<MeshSettingsConfirmationResponse>

    /**
     * Same device resource as updateSettingsVersion but under a relative path; only the mesh
     * identifier is taken from the reply.
     */
    @GET("v3/devices/{id}")
    fun getDeviceMeshId(@Path("id") deviceId: String): Observable<MeshId>

    @POST("v3/asset_tracking/reports")
    fun sendMeshScanReport(@Body body: MeshScanReport): Observable<MeshScanReportResponse>

}
