/*
 * Location scan launcher with no extra filters. At start its builder turns the launcher's power
 * mode alone into EstimoteLocationScanSettings, and the base class passes those settings and both
 * callbacks to the use case.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.internal_plugins_api.scanning.EstimoteLocation
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.EstimoteLocationScanSettings

class SimpleEstimoteLocationScanLauncher(
    useCase: ScanUseCase<in EstimoteLocationScanSettings, out EstimoteLocation>
) : BaseScanLauncher<EstimoteLocationScanSettings, EstimoteLocation, SimpleEstimoteLocationScanLauncher>(
    useCase
), BluetoothScanner.EstimoteLocationScanLauncher {

    override fun getBuildSettings(): (SimpleEstimoteLocationScanLauncher) -> EstimoteLocationScanSettings = {
        EstimoteLocationScanSettings(it.powerMode)
    }
}
