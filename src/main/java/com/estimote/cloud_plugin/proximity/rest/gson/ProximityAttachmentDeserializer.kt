/*
 * Gson deserializer that builds a proximity attachment from a device JSON object. It reads the
 * identifier, follows shadow to its tags array, and takes the attachment from the first tag whose
 * string parses as JSON holding that key. Missing or JSON-null members yield null instead of
 * throwing.
 */
package com.estimote.cloud_plugin.proximity.rest.gson

import com.estimote.cloud_plugin.proximity.model.EstimoteProximityAttachment
import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type

class ProximityAttachmentDeserializer: JsonDeserializer<ProximityAttachment> {
	private val jsonParser = JsonParser()

	override fun deserialize(json: JsonElement?,
							 typeOfT: Type?,
							 context: JsonDeserializationContext?): ProximityAttachment {

		val deviceId = json?.getDeviceId()
		val tagsJsonArray = json?.asJsonObject?.getShadow()?.getTags()
		val attachment = tagsJsonArray?.getAttachment()

		return EstimoteProximityAttachment(rawDeviceId = deviceId, json = attachment)
	}

	private fun JsonObject.getShadow(): JsonObject? = this
			.nullableElement("shadow")
			?.asJsonObject

	private fun JsonObject.getTags(): JsonArray? = this
			.nullableElement("tags")
			?.asJsonArray

	private fun JsonElement.getDeviceId(): String? = this
			.asJsonObject
			.nullableElement("identifier")
			?.asString

	private fun JsonObject.nullableElement(
			memberName: String): JsonElement? {
		// An explicit JSON null counts as missing, so the ?. chains above stop there.
		return this.get(memberName)?.takeIf { !it.isJsonNull }
	}

	private fun JsonArray.getAttachment(): JsonObject? {
		this.forEach {
			try {
				// Tags are strings holding JSON, so each is parsed again; a failure skips that
				// tag.
				val element = jsonParser.parse(it.asString).asJsonObject
				if (element.has("attachment")) {
					return element.getAsJsonObject("attachment")
				}
			} catch (ex: Exception) {
				/* tags that cannot be parsed as JSON objects are skipped */
			}
		}
		// Reached on an empty array or when no tag holds an attachment.
		return null
	}

}
