/*
 * Request body that pairs a device identifier with its mesh settings.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshSettingsVersionUpdate(val identifier: String,
                                              val settings: MeshSettings)
