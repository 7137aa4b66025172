/*
 * Adapts ManagementCloudRestApi to the ManagementCloud interface: each method forwards to one REST
 * call, or to a chain of two for a device's mesh message. The resulting stream subscribes on the
 * RxJava io scheduler and delivers on the Android main thread. The private extensions hold that
 * threading and the filtering steps, and getMeshMessageForDevice depends on their order.
 */
package com.estimote.cloud_plugin.management.internal

import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId
import com.estimote.cloud_plugin.management.internal.rest.ManagementCloudRestApi
import com.estimote.internal_plugins_api.cloud.management.BufferConfirmationMessage
import com.estimote.internal_plugins_api.cloud.management.CloudCommands
import com.estimote.internal_plugins_api.cloud.management.CloudDeviceId
import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfig
import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessage
import com.estimote.internal_plugins_api.cloud.management.CloudMeshSettingsVersion
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud
import com.estimote.internal_plugins_api.cloud.management.MeshScanReport
import com.estimote.internal_plugins_api.cloud.management.MeshScanReportResponse
import com.estimote.internal_plugins_api.cloud.management.MeshSettingsConfirmationRequest
import com.estimote.internal_plugins_api.cloud.management.MeshSettingsConfirmationResponse
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class EstimoteManagementCloud(private val restApiManagement: ManagementCloudRestApi) : ManagementCloud {

    /**
     * Fetches the device's MeshId and completes silently when no mesh is configured, then fetches
     * that mesh's message and completes again if its data is empty. The mesh filter must run
     * before mapToMeshMessage, whose !! dereferences would throw on a null id.
     */
    override fun getMeshMessageForDevice(deviceId: CloudDeviceId): Observable<CloudMeshMessage> =
            getMeshIdForDevice(deviceId)
                    .completeIfThereIsNoMeshConfigured()
                    .mapToMeshMessage()
                    .completeIfThereIsNoMessageForDevice()
                    .executeInBackground()
                    .notifyOnMainThread()


    /**
     * Builds the update body from deviceId and the message's settingsVersion. Each response is
     * mapped back to the passed-in cloudMessage, so callers get their own message rather than the
     * server's reply.
     */
    override fun updateSettingsVersion(deviceId: String, cloudMessage: CloudMeshMessage): Observable<CloudMeshMessage> =
            restApiManagement
                    .updateSettingsVersion(deviceId, MeshSettingsVersionUpdateFactory().create(deviceId, cloudMessage.settingsVersion))
                    .map { cloudMessage }
                    .executeInBackground()
                    .notifyOnMainThread()


    /**
     * The message bytes are sent hex-encoded through toHexString; bytes 0x01, 0xAB become "01ab".
     */
    override fun putMeshMessageBuffer(cloudMessage: CloudMeshMessage): Completable =
            restApiManagement
                    .putMeshMessageBuffer(cloudMessage.meshId, BufferConfirmationMessage(cloudMessage.data.toHexString()))
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun getCommandsForDevice(deviceId: CloudDeviceId): Observable<CloudCommands> =
            restApiManagement
                    .getCommandsForDevice(deviceId.id)
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun deleteCommands(deviceId: CloudDeviceId): Completable =
            restApiManagement
                    .deleteCommands(deviceId.id)
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun confirmCommands(deviceId: CloudDeviceId, cloudCommands: CloudCommands): Completable =
            restApiManagement
                    .confirmCommands(deviceId.id, cloudCommands)
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun getMeshesList(): Observable<List<CloudMeshConfig>> =
            restApiManagement
                    .getMeshesList()
                    .map { it.cloudMeshConfigs }
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun getMeshSettingsVersion(meshId: Long): Observable<CloudMeshSettingsVersion> =
            restApiManagement
                    .getMeshSettingsVersion(meshId)
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun confirmMeshSettings(confirmationRequests: List<MeshSettingsConfirmationRequest>): Observable<MeshSettingsConfirmationResponse> =
            restApiManagement
                    .confirmMeshSettings(confirmationRequests)
                    .executeInBackground()
                    .notifyOnMainThread()


    override fun sendMeshScanReport(meshScanReport: MeshScanReport): Observable<MeshScanReportResponse> =
            restApiManagement
                    .sendMeshScanReport(meshScanReport)
                    .executeInBackground()
                    .notifyOnMainThread()


    private fun getMeshIdForDevice(id: CloudDeviceId) = restApiManagement.getDeviceMeshId(id.id)

    /**
     * MeshIdMaybeOnSubscribe emits only a non-null, non-zero id and otherwise completes;
     * flatMapMaybe drops the completed ones, so a device with no mesh ends the stream without an
     * item or an error.
     */
    private fun Observable<MeshId>.completeIfThereIsNoMeshConfigured(): Observable<MeshId> =
            this.flatMapMaybe { meshId -> Maybe.create(MeshIdMaybeOnSubscribe(meshId)) }


    /**
     * This step is only reached with ids that passed completeIfThereIsNoMeshConfigured, which
     * keeps the !! from throwing. The message is rebuilt so it carries the mesh id alongside the
     * fetched data.
     */
    private fun Observable<MeshId>.mapToMeshMessage(): Observable<CloudMeshMessage> {
        return this.flatMap { meshId ->
            restApiManagement.getMeshMessage(meshId.meshId!!)
                    .map { CloudMeshMessage(meshId.meshId!!, it.data, it.settingsVersion) }
        }
    }


    // Completes without emitting when the cloud holds no message data for the device.
    private fun Observable<CloudMeshMessage>.completeIfThereIsNoMessageForDevice(): Observable<CloudMeshMessage> =
            this.flatMapMaybe { message ->
                Maybe.create<CloudMeshMessage> { emitter ->
                    if (message.data.isEmpty()) emitter.onComplete() else emitter.onSuccess(message)
                }
            }


    /**
     * subscribeOn moves the subscription, and with it the REST call, onto the io scheduler;
     * notifyOnMainThread then hands results to the Android main thread.
     */
    private fun <T : Any> Observable<T>.executeInBackground() = subscribeOn(Schedulers.io())

    private fun Completable.executeInBackground() = subscribeOn(Schedulers.io())

    private fun <T : Any> Observable<T>.notifyOnMainThread() = observeOn(AndroidSchedulers.mainThread())

    private fun Completable.notifyOnMainThread() = observeOn(AndroidSchedulers.mainThread())

    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first; an empty array gives an
     * empty string.
     */
    fun ByteArray.toHexString(): String {
        var result = ""

        for (byte in this) {
            val i = byte.toInt()
            // Because toInt sign-extends, the 0x0f mask is what keeps a single nibble. For 0xAB, i
            // is -85: i shr 4 is -6, and -6 and 0x0f is 10, giving 'a', while i and 0x0f is 11,
            // giving 'b'.
            result += HEX_CHARS[i shr 4 and 0x0f].toString() + HEX_CHARS[i and 0x0f].toString()
        }

        return result
    }
}
