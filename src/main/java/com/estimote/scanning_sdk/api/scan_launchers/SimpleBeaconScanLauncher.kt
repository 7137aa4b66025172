/*
 * Beacon scan launcher that adds optional UUID, major and minor filters to the base power mode and
 * callbacks. The with-methods store each value and return this launcher for chaining, and at start
 * the builder copies power mode and all three filters into IBeaconScanSettings.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.Beacon
import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.IBeaconScanSettings
import java.util.UUID

class SimpleBeaconScanLauncher(
    useCase: ScanUseCase<in IBeaconScanSettings, out Beacon>
) : BaseScanLauncher<IBeaconScanSettings, Beacon, SimpleBeaconScanLauncher>(
    useCase
), BluetoothScanner.BeaconScanLauncher {

    /**
     * Each filter stays null unless its with-method is called, and is then passed on as null.
     */
    internal var uuid: UUID? = null
    internal var major: Short? = null
    internal var minor: Short? = null

    override fun withUuid(uuid: UUID) =
        apply { this.uuid = uuid }

    override fun withMajor(major: Short) =
        apply { this.major = major }

    override fun withMinor(minor: Short) =
        apply { this.minor = minor }

    override fun getBuildSettings(): (SimpleBeaconScanLauncher) -> IBeaconScanSettings = {
        IBeaconScanSettings(
            it.powerMode,
            it.uuid,
            it.major,
            it.minor
        )
    }
}
