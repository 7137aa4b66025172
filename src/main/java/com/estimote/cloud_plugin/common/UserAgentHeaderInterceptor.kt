/*
 * Attaches the User-Agent built by CloudUserAgentProvider to every request; the string is computed
 * on the first request and reused after that.
 */
package com.estimote.cloud_plugin.common

import java.io.IOException

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserAgentHeaderInterceptor @Inject constructor(
    private val userAgentProvider: CloudUserAgentProvider
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(buildHeader(chain))
    }

    private fun buildHeader(chain: Interceptor.Chain): Request {
        // addHeader appends, leaving any User-Agent set earlier in place.
        return chain.request().newBuilder()
            .addHeader("User-Agent", userAgentProvider.userAgent)
            .build()
    }

}
