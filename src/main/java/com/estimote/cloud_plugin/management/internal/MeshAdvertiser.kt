/*
 * Wraps the array of MeshData entries held in MeshSettings' advertisers field.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshAdvertiser(val mesh: Array<MeshData>)
