package com.estimote.internal_plugins_api.cloud.management

/**
 * Keeps response from Cloud API on mesh settings confirmation
 *
 * @param successes list of successfuly configured devices
 * @param errors list of unsuccessfuly configured devices
 */
data class MeshSettingsConfirmationResponse(val successes: List<String>, val errors: List<String>)
