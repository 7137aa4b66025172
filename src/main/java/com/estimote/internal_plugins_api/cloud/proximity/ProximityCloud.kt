/*
 * Declares one call whose Single emits a string-keyed map of ProximityAttachment values.
 */
package com.estimote.internal_plugins_api.cloud.proximity

import io.reactivex.Single

interface ProximityCloud {
    fun getDeviceIdToProximityAttachmentMapping(): Single<Map<String, ProximityAttachment>>
}
