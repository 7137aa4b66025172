/*
 * Eddystone UID scan launcher with no options beyond the base class. Its builder places only the
 * chosen power mode into EddystoneScanSettings, while the packet and error callbacks go to the use
 * case from the base start.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.internal_plugins_api.scanning.EddystoneUid
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.EddystoneScanSettings

class SimpleEddystoneUidScanLauncher(
    useCase: ScanUseCase<in EddystoneScanSettings, out EddystoneUid>
) : BaseScanLauncher<EddystoneScanSettings, EddystoneUid, SimpleEddystoneUidScanLauncher>(
    useCase
), BluetoothScanner.EddystoneUidScanLauncher {

    override fun getBuildSettings(): (SimpleEddystoneUidScanLauncher) -> EddystoneScanSettings = {
        EddystoneScanSettings(it.powerMode)
    }
}
