package com.zensara.confidence_agent.data.preferences

import android.content.Context
import java.util.UUID

/** One stable id per install, made on first use. */
class DeviceIdStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("device_id", Context.MODE_PRIVATE)

    fun get(): String = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("id", it).apply()
    }
}
