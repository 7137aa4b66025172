/*
 * Device identifier plus settings version, which Gson serializes under the settings_version key.
 */
package com.estimote.internal_plugins_api.cloud.management

import com.google.gson.annotations.SerializedName

data class MeshSettingsConfirmationRequest(
		val identifier: String,
		@SerializedName("settings_version")
		val settingsVersion: Int
)
