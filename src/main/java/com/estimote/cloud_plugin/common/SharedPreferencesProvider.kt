/*
 * Wraps the app-private "estimote" preferences file that holds the session cookie read by
 * AuthorizationHeaderInterceptor.
 */
package com.estimote.cloud_plugin.common

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesProvider(private val context: Context) {

    private val SHARED_PREFERENCES_NAME = "estimote"
    private val AUTH_COOKIE_KEY = "auth_cookie"


    fun get(): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun getAuthCookie(): String {
        // Returns "-" when nothing is stored, so callers check hasAuthCookie first.
        return get().getString(AUTH_COOKIE_KEY, "-")
    }

    /**
     * True once any value is stored, even an empty string.
     */
    fun hasAuthCookie(): Boolean {
        return get().contains(AUTH_COOKIE_KEY)
    }

    fun setAuthCookie(cookie: String) {
        get().edit().putString(AUTH_COOKIE_KEY, cookie).apply()
    }
}
