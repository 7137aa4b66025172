// Stand-in for the beacon SDK's scan use case (not served; a device SDK): no radio, a scan hears
// the packets placed in com.estimote.stand_in.BeaconRange, once per report period of its power
// mode, on the computation scheduler.
package com.estimote.scanning_sdk.api.use_cases

import com.estimote.scanning_sdk.settings.EstimoteScanSettings
import com.estimote.stand_in.BeaconRange
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/** Scans for the packets of one type, e.g. ScanUseCase(Beacon::class.java). */
class ScanUseCase<SETTINGS, PACKET>(private val packetType: Class<PACKET>) {

    fun run(settings: SETTINGS, onPacketFound: (PACKET) -> Unit, onScanError: (Throwable) -> Unit): RxScanHandler {
        val scanSettings = settings as EstimoteScanSettings
        return RxScanHandler(
            Observable.interval(0, scanSettings.scanPowerMode.reportPeriodMillis, TimeUnit.MILLISECONDS)
                .flatMapIterable { BeaconRange.inRange() }
                .filter { packetType.isInstance(it) && scanSettings.accepts(it) }
                .map { packetType.cast(it) }
                .subscribe({ onPacketFound(it) }, { onScanError(it) })
        )
    }
}
