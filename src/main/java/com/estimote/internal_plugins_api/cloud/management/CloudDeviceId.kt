/*
 * Wraps a single id string in its own type; equality follows the string.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudDeviceId(
		val id: String
)
