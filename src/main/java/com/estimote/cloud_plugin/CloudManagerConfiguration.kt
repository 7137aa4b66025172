/*
 * Holds process-wide cloud address settings, joined into an endpoint string on each read.
 */
package com.estimote.cloud_plugin

object CloudManagerConfiguration {
    var cloudEndpointBaseURL: String = "https://cloud.estimote.com"

    var cloudEndpointPort: String = "443"

    val cloudEndpoint: String get() = "$cloudEndpointBaseURL:$cloudEndpointPort"

}
