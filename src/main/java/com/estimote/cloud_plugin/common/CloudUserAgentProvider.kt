/*
 * Builds a User-Agent string from the app's name, the device maker and model, the OS version and
 * SDK info, computing it once on first access and reusing it afterwards.
 */
package com.estimote.cloud_plugin.common

import android.content.Context
import android.os.Build

import com.estimote.internal_plugins_api.cloud.CloudSdkInfo

import java.nio.charset.CharsetEncoder

class CloudUserAgentProvider(
    private val context: Context,
    private val sdkInfo: CloudSdkInfo,
    private val asciiEncoder: CharsetEncoder
) {

    val userAgent: String by lazy {
        "${getApplicationName()} (${getDeviceName()}; Android ${sdkInfo.androidOsVersion}) " +
                "${sdkInfo.sdkName}/${sdkInfo.sdkVersionName} like EstimoteSDK/4.12.0"
    }

    private fun getDeviceName(): String {
        // Avoids repeating the maker: MANUFACTURER "Google" with MODEL "Google Pixel" gives
        // "Google Pixel", while MODEL "Pixel 3" gives "Google Pixel 3"; the test is
        // case-sensitive.
        return if (Build.MODEL.startsWith(Build.MANUFACTURER))
            Build.MODEL
        else
            "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    private fun getApplicationName(): String {
        return if (context.applicationInfo.labelRes != 0) {
            val appName = context.getString(context.applicationInfo.labelRes)
            // A label with non-ASCII characters falls back to the package name, keeping the header
            // value ASCII.
            if (asciiEncoder.canEncode(appName)) {
                appName
            } else {
                context.packageName
            }
        } else {
            context.packageName
        }
    }

}
