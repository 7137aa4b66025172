/*
 * Immutable value holding three strings: SDK version name, SDK name and OS version.
 */
package com.estimote.internal_plugins_api.cloud

data class CloudSdkInfo(
        val sdkVersionName: String,
        val sdkName: String,
        val androidOsVersion: String
)
