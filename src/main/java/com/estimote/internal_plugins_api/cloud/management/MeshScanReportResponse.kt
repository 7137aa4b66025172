package com.estimote.internal_plugins_api.cloud.management

/**
 * The cloud's answer to an asset-tracking report; no field of it is read.
 */
class MeshScanReportResponse
