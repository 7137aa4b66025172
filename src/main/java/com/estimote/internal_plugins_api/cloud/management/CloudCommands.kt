/*
 * Immutable value wrapping a list of command strings, compared by content.
 */
package com.estimote.internal_plugins_api.cloud.management

data class CloudCommands(
	val commands: List<String>
)
