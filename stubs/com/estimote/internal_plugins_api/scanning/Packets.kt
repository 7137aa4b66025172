// Stand-in for the beacon SDK's scanned packets (not served; a device SDK): what the stand-in's
// scans report for the packets placed in com.estimote.stand_in.BeaconRange.
package com.estimote.internal_plugins_api.scanning

import java.util.UUID

/** An iBeacon packet; major and minor are unsigned 16-bit values. */
data class Beacon(val proximityUuid: UUID, val major: Int, val minor: Int)

data class EddystoneUid(val namespace: String, val instance: String)

data class EstimoteConnectivity(val deviceId: String)

data class EstimoteLocation(val deviceId: String)

data class EstimoteMesh(val deviceId: String)
