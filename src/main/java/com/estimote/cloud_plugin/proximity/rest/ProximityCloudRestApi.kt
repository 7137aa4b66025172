package com.estimote.cloud_plugin.proximity.rest

import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import io.reactivex.Single
import retrofit2.http.GET

/**
 * Every device of the app, each read by ProximityAttachmentDeserializer.
 */
interface ProximityCloudRestApi {

    @GET("v2/devices")
    fun getProximityAttachmentsForAllDevices(): Single<List<ProximityAttachment>>
}
