/*
 * Holds a settings version as an Int, while mesh messages carry it as Long.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudMeshSettingsVersion(
        val settingsVersion: Int
)
