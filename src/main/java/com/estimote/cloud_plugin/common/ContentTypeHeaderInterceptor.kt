/*
 * Adds an Accept: application/json header to every request before passing it down the chain;
 * addHeader appends, so a request that already carries Accept ends up with two.
 */
package com.estimote.cloud_plugin.common

import java.io.IOException

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ContentTypeHeaderInterceptor @Inject constructor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(buildHeader(chain))
    }

    private fun buildHeader(chain: Interceptor.Chain): Request {
        return chain.request().newBuilder()
            .addHeader("Accept", "application/json")
            .build()
    }
}
