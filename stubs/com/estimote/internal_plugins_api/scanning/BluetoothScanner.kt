// Stand-in for the beacon SDK's scanning API (not served; a device SDK): the launcher interfaces
// that com.estimote.scanning_sdk.api.scan_launchers implement.
package com.estimote.internal_plugins_api.scanning

import com.estimote.scanning_sdk.api.use_cases.RxScanHandler
import java.util.UUID

interface BluetoothScanner {

    interface ScanLauncher<PACKET> {
        fun withLowPowerMode(): ScanLauncher<PACKET>
        fun withBalancedPowerMode(): ScanLauncher<PACKET>
        fun withLowLatencyPowerMode(): ScanLauncher<PACKET>
        fun withOnPacketFoundAction(onPacketFound: (PACKET) -> Unit): ScanLauncher<PACKET>
        fun withOnScanErrorAction(onErrorOccurred: (Throwable) -> Unit): ScanLauncher<PACKET>
        fun start(): RxScanHandler
    }

    interface BeaconScanLauncher : ScanLauncher<Beacon> {
        fun withUuid(uuid: UUID): BeaconScanLauncher
        fun withMajor(major: Short): BeaconScanLauncher
        fun withMinor(minor: Short): BeaconScanLauncher
    }

    interface EddystoneUidScanLauncher : ScanLauncher<EddystoneUid>

    interface EstimoteConnectivityScanLauncher : ScanLauncher<EstimoteConnectivity>

    interface EstimoteLocationScanLauncher : ScanLauncher<EstimoteLocation>

    interface EstimoteMeshScanLauncher : ScanLauncher<EstimoteMesh>
}
