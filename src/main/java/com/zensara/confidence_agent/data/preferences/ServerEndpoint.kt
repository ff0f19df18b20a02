package com.zensara.confidence_agent.data.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The server the app talks to. The address set in the app (the profile's help dialog) wins; without
 * one, the system property `confidence.server` (set by runs and tests), then the default.
 */
object ServerEndpoint {
    private const val DEFAULT = "http://127.0.0.1:8000"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("server_endpoint", Context.MODE_PRIVATE)
    }

    fun current(): String = (prefs?.getString("base_url", null)
        ?: System.getProperty("confidence.server") ?: DEFAULT).trimEnd('/')

    fun set(context: Context, url: String) {
        init(context)
        prefs?.edit()?.putString("base_url", url.trim().trimEnd('/'))?.apply()
    }
}
