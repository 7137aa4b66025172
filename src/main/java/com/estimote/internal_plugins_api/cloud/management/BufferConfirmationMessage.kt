/*
 * Single-string value that Gson maps to and from the JSON key message_buffer.
 */
package com.estimote.internal_plugins_api.cloud.management

import com.google.gson.annotations.SerializedName

data class BufferConfirmationMessage(
	@SerializedName("message_buffer")
	val messageBuffer: String
)
