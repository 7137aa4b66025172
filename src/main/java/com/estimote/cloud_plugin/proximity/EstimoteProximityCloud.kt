/*
 * Fetches proximity attachments for all devices from the REST API and turns them into a map keyed
 * by device identifier. Entries with an empty identifier are dropped first and entries without
 * attachment JSON second, so the empty string never becomes a key. The request is subscribed on
 * the IO scheduler and the result is delivered on the Android main thread.
 */
package com.estimote.cloud_plugin.proximity

import com.estimote.cloud_plugin.proximity.rest.ProximityCloudRestApi
import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment
import com.estimote.internal_plugins_api.cloud.proximity.ProximityCloud

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EstimoteProximityCloud(
        private val proximityCloudRestApi: ProximityCloudRestApi) : ProximityCloud {

    override fun getDeviceIdToProximityAttachmentMapping(): Single<Map<String, ProximityAttachment>> =
            proximityCloudRestApi.getProximityAttachmentsForAllDevices()
                    .filterInvalidIdentifiers()
                    .filterNullAttachments()
                    .proximityAttachmentsToMap()
                    .executeInBackground()
                    .notifyOnMainThread()

    /**
     * associateBy keeps the last entry for a repeated identifier, so two attachments with deviceId
     * "a" leave only the later one in the map.
     */
    private fun Single<List<ProximityAttachment>>.proximityAttachmentsToMap():
            Single<Map<String, ProximityAttachment>> =
            map { listOfProximityAttachment ->
                listOfProximityAttachment.associateBy { it.deviceId }
            }

    // Drops attachments without a usable device identifier
    private fun Single<List<ProximityAttachment>>.filterInvalidIdentifiers():
            Single<List<ProximityAttachment>> =
            map { listOfProximityAttachment ->
                listOfProximityAttachment.filter { it.deviceId.isNotEmpty() }
            }

    // Drops devices that have no attachment data
    private fun Single<List<ProximityAttachment>>.filterNullAttachments():
            Single<List<ProximityAttachment>> =
            map { listOfProximityAttachment ->
                listOfProximityAttachment.filter { it.hasAttachment() }
            }

    /**
     * subscribeOn acts on the subscription wherever it sits in the chain, so the REST call and
     * every map step run on an IO thread.
     */
    private fun <T> Single<T>.executeInBackground(): Single<T> =
            subscribeOn(Schedulers.io())

    /**
     * Placed last, so only the final map is handed over to the main thread.
     */
    private fun <T> Single<T>.notifyOnMainThread(): Single<T> =
            observeOn(AndroidSchedulers.mainThread())
}
