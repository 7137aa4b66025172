/*
 * Contract for writing a cloud mesh message to a device, emitting a message through a Single, and
 * saving a command string, which signals only completion.
 */
package com.estimote.internal_plugins_api.legacy_settings

import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessage
import io.reactivex.Completable
import io.reactivex.Single

interface LegacySettingsManager {

    fun saveMeshMessageToDevice(message: CloudMeshMessage): Single<CloudMeshMessage>

    fun saveCommand(command: String): Completable

}
