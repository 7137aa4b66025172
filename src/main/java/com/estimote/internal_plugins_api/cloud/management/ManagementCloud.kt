/*
 * Declares the RxJava contract for mesh and device management calls. Reads return Observable
 * streams of typed values. Calls that carry no result, such as buffer upload and command confirm
 * and delete, return Completable.
 */
package com.estimote.internal_plugins_api.cloud.management

import io.reactivex.Completable
import io.reactivex.Observable

interface ManagementCloud {
    fun getCommandsForDevice(deviceId: CloudDeviceId): Observable<CloudCommands>

    fun putMeshMessageBuffer(message: CloudMeshMessage): Completable

    fun getMeshMessageForDevice(deviceId: CloudDeviceId): Observable<CloudMeshMessage>

    fun getMeshesList(): Observable<List<CloudMeshConfig>>

    fun getMeshSettingsVersion(meshId: Long): Observable<CloudMeshSettingsVersion>

    /**
     * The mesh id is a String here, unlike the Long taken by getMeshSettingsVersion.
     */
    fun updateSettingsVersion(meshId: String, meshSettingsUpdateRequest: CloudMeshMessage): Observable<CloudMeshMessage>

    fun sendMeshScanReport(meshScanReport: MeshScanReport): Observable<MeshScanReportResponse>

    fun confirmCommands(deviceId: CloudDeviceId, commands: CloudCommands): Completable

    fun deleteCommands(deviceId: CloudDeviceId): Completable

    fun confirmMeshSettings(requests: List<MeshSettingsConfirmationRequest>):
            Observable<MeshSettingsConfirmationResponse>

    /**
     * Holds a single constant, COMPLETE.
     */
    enum class RequestStatus { COMPLETE }
}
