/*
 * Holds the advertisers block of a settings-version update body.
 */
package com.estimote.cloud_plugin.management.internal

internal data class MeshSettings(val advertisers: MeshAdvertiser)
