/*
 * Mesh scan launcher whose only setting is the power mode. At start its builder copies that mode
 * into EstimoteMeshScanSettings, and the base class passes those settings with both callbacks to
 * the use case.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.internal_plugins_api.scanning.EstimoteMesh
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.EstimoteMeshScanSettings

class SimpleEstimoteMeshScanLauncher(
    usecase: ScanUseCase<in EstimoteMeshScanSettings, out EstimoteMesh>
) : BaseScanLauncher<EstimoteMeshScanSettings, EstimoteMesh, SimpleEstimoteMeshScanLauncher>(
    usecase
), BluetoothScanner.EstimoteMeshScanLauncher {

    override fun getBuildSettings(): (SimpleEstimoteMeshScanLauncher) -> EstimoteMeshScanSettings = {
        EstimoteMeshScanSettings(it.powerMode)
    }
}
