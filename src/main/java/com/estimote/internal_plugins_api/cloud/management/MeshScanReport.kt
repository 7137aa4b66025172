/*
 * Scan report whose settingsVersion and collectedAt Gson writes as settings_version and
 * collected_at.
 */
package com.estimote.internal_plugins_api.cloud.management

import com.google.gson.annotations.SerializedName

data class MeshScanReport(
		@SerializedName("settings_version")
		val settingsVersion: Int,
		@SerializedName("collected_at")
		val collectedAt: Long,
		val report: List<String>
)
