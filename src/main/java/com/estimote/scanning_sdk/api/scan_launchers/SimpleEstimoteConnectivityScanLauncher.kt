/*
 * Connectivity scan launcher that adds nothing to the base configuration. At start its builder
 * wraps only the chosen power mode in ConnectivityScanSettings, so BALANCED is used unless another
 * power mode method was called first.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.internal_plugins_api.scanning.EstimoteConnectivity
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.ConnectivityScanSettings

class SimpleEstimoteConnectivityScanLauncher(
    useCase: ScanUseCase<in ConnectivityScanSettings, out EstimoteConnectivity>
) : BaseScanLauncher<ConnectivityScanSettings, EstimoteConnectivity, SimpleEstimoteConnectivityScanLauncher>(
    useCase
), BluetoothScanner.EstimoteConnectivityScanLauncher {

    override fun getBuildSettings(): (SimpleEstimoteConnectivityScanLauncher) -> ConnectivityScanSettings = {
        ConnectivityScanSettings(it.powerMode)
    }
}
