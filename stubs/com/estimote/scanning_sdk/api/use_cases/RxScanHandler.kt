// Stand-in for the beacon SDK's handle on a running scan (not served; a device SDK).
package com.estimote.scanning_sdk.api.use_cases

import io.reactivex.disposables.Disposable

class RxScanHandler(private val scan: Disposable) {

    fun stop() = scan.dispose()
}
