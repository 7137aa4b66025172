package com.estimote.internal_plugins_api.cloud

/**
 * The value sent after "Basic " in the Authorization header.
 */
interface CloudCredentials {
    val basicAuthorisation: String
}
