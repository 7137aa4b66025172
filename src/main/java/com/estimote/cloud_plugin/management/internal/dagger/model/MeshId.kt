/*
 * Holds a mesh identifier, which is null when the device response carries none.
 */
package com.estimote.cloud_plugin.management.internal.dagger.model

internal data class MeshId(
    val meshId: Long?
)
