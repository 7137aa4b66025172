/*
 * Builds a settings-version update that holds exactly one MeshData, with the default index 1 and
 * the given settingsVersion.
 */
package com.estimote.cloud_plugin.management.internal

internal class MeshSettingsVersionUpdateFactory {

    fun create(deviceId: String, settingsVersion: Long): MeshSettingsVersionUpdate =
            MeshSettingsVersionUpdate(deviceId, MeshSettings(MeshAdvertiser(arrayOf(MeshData(settingsVersion = settingsVersion)))))
}
