// Stand-in for the beacon SDK's scan settings (not served; a device SDK).
package com.estimote.scanning_sdk.settings

import com.estimote.internal_plugins_api.scanning.Beacon
import java.util.UUID

abstract class EstimoteScanSettings(val scanPowerMode: ScanPowerMode) {

    /** How often a scan reports what it hears: the more power, the more often. */
    enum class ScanPowerMode(val reportPeriodMillis: Long) {
        LOW_POWER(1000), BALANCED(300), LOW_LATENCY(100)
    }

    /** Whether a packet heard passes this scan's filter. */
    open fun accepts(packet: Any): Boolean = true
}

/** Null uuid, major or minor match every beacon. */
class IBeaconScanSettings(
    scanPowerMode: ScanPowerMode,
    val uuid: UUID?,
    val major: Short?,
    val minor: Short?
) : EstimoteScanSettings(scanPowerMode) {

    override fun accepts(packet: Any): Boolean =
        packet is Beacon &&
                (uuid == null || uuid == packet.proximityUuid) &&
                (major == null || major.toInt() and 0xFFFF == packet.major) &&
                (minor == null || minor.toInt() and 0xFFFF == packet.minor)
}

class EddystoneScanSettings(scanPowerMode: ScanPowerMode) : EstimoteScanSettings(scanPowerMode)

class ConnectivityScanSettings(scanPowerMode: ScanPowerMode) : EstimoteScanSettings(scanPowerMode)

class EstimoteLocationScanSettings(scanPowerMode: ScanPowerMode) : EstimoteScanSettings(scanPowerMode)

class EstimoteMeshScanSettings(scanPowerMode: ScanPowerMode) : EstimoteScanSettings(scanPowerMode)
