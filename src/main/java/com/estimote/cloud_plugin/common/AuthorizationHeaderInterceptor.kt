/*
 * Authenticates each outgoing OkHttp request with exactly one scheme: a stored session cookie when
 * one exists, otherwise HTTP Basic credentials from the injected CloudCredentials. The choice is
 * made per request by reading preferences, so saving a cookie through SharedPreferencesProvider
 * switches later requests over without rebuilding the client.
 */
package com.estimote.cloud_plugin.common

import com.estimote.internal_plugins_api.cloud.CloudCredentials

import java.io.IOException

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthorizationHeaderInterceptor @Inject constructor(
    private val sharedPreferencesProvider: SharedPreferencesProvider,
    private val cloudCredentials: CloudCredentials
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return when {
            // Only the cookie's presence is checked, not its content, and a stored cookie always
            // wins over Basic auth.
            sharedPreferencesProvider.hasAuthCookie() -> chain.proceed(buildCookieHeader(chain))
            else -> chain.proceed(buildBasicAuthHeader(chain))
        }
    }

    private fun buildCookieHeader(chain: Interceptor.Chain): Request {
        return chain.request().newBuilder()
            .addHeader("Cookie", sharedPreferencesProvider.getAuthCookie())
            .build()
    }

    private fun buildBasicAuthHeader(chain: Interceptor.Chain): Request {
        return chain.request().newBuilder()
            .addHeader("Authorization", "Basic " + cloudCredentials.basicAuthorisation)
            .build()
    }
}
