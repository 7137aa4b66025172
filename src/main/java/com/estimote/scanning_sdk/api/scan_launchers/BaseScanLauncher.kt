/*
 * Holds the fluent setup shared by every launcher that extends it: a power mode plus packet and
 * error callbacks. Each with-method sets one field and returns the concrete launcher through the
 * self-referencing LAUNCHER parameter, so chains keep subclass methods. Calling start asks the
 * subclass for a settings builder, applies it to this launcher, and passes the settings and both
 * callbacks to the scan use case, returning its handler. Fields are read only at start, so setup
 * must come first.
 */
package com.estimote.scanning_sdk.api.scan_launchers

import com.estimote.internal_plugins_api.scanning.BluetoothScanner
import com.estimote.scanning_sdk.api.use_cases.RxScanHandler
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase
import com.estimote.scanning_sdk.settings.EstimoteScanSettings

/**
 * Used to configure and start scan session.
 */
abstract class BaseScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER : BaseScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>>(
    scanUseCase: ScanUseCase<in SETTINGS_TYPE, out PACKET_TYPE>
) : BluetoothScanner.ScanLauncher<PACKET_TYPE> {

    /**
     * Unchecked cast drops the in/out variance so run can take SETTINGS_TYPE and PACKET_TYPE
     * callbacks directly.
     */
    internal val scanUseCase: ScanUseCase<SETTINGS_TYPE, PACKET_TYPE> = scanUseCase as ScanUseCase<SETTINGS_TYPE, PACKET_TYPE>

    /**
     * Defaults are no-op callbacks and BALANCED mode, so start works even if nothing was
     * configured.
     */
    internal var onErrorOccurred: (Throwable) -> Unit = {}
    internal var onPacketFound: (PACKET_TYPE) -> Unit = {}
    internal var powerMode: EstimoteScanSettings.ScanPowerMode = EstimoteScanSettings.ScanPowerMode.BALANCED

    override fun withLowPowerMode(): LAUNCHER = (this as LAUNCHER).apply {
        powerMode = EstimoteScanSettings.ScanPowerMode.LOW_POWER
    }

    override fun withBalancedPowerMode(): LAUNCHER = (this as LAUNCHER).apply {
        powerMode = EstimoteScanSettings.ScanPowerMode.BALANCED
    }

    override fun withLowLatencyPowerMode(): LAUNCHER = (this as LAUNCHER).apply {
        powerMode = EstimoteScanSettings.ScanPowerMode.LOW_LATENCY
    }

    override fun withOnPacketFoundAction(onPacketFound: (PACKET_TYPE) -> Unit): LAUNCHER = (this as LAUNCHER).apply {
        this.onPacketFound = onPacketFound
    }

    override fun withOnScanErrorAction(onErrorOccurred: (Throwable) -> Unit): LAUNCHER = (this as LAUNCHER).apply {
        this.onErrorOccurred = onErrorOccurred
    }

    override fun start(): RxScanHandler {
        val settings = getBuildSettings()(this as LAUNCHER)
        return scanUseCase.run(
            settings,
            onPacketFound,
            onErrorOccurred
        )
    }

    /**
     * Subclasses return a function that reads this launcher's fields into their own settings type;
     * start applies it to itself.
     */
    abstract fun getBuildSettings(): (LAUNCHER) -> SETTINGS_TYPE
}
