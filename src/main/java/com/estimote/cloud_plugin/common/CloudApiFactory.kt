/*
 * Builds typed Retrofit REST clients that parse JSON with the injected Gson, return RxJava2 types,
 * and send each request through the Accept, User-Agent and authorization interceptors in that
 * order.
 */
package com.estimote.cloud_plugin.common

import com.google.gson.Gson

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class CloudApiFactory @Inject constructor(
    private val gson: Gson,
    private val contentTypeHeader: ContentTypeHeaderInterceptor,
    private val userAgentHeader: UserAgentHeaderInterceptor,
    private val authorizationHeader: AuthorizationHeaderInterceptor
) {


    /**
     * Each call creates a fresh OkHttpClient and Retrofit instance, so clients made by separate
     * calls share no connections; Retrofit rejects an endpoint that is not a valid HTTP or HTTPS
     * URL.
     */
    fun <T> createRestApiFactory(endpoint: String, endpointClass: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(endpoint)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(getHttpClient(contentTypeHeader, userAgentHeader, authorizationHeader))
            .build()
            .create(endpointClass)
    }

    private fun getHttpClient(vararg interceptors: Interceptor): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        // Interceptors run in the order added, so the authorization header is attached last.
        for (i in interceptors.indices) {
            builder.addInterceptor(interceptors[i])
        }
        return builder.build()
    }

}
