package com.zensara.confidence_agent.data.repository

import android.content.Context

/**
 * The last growth reviews the server sent, one raw JSON text per period and start day, so a failed
 * refresh can keep showing them. Dirty means a record changed or an update failed since: the next
 * refresh must sync and load again instead of trusting the cache.
 */
class ReviewCacheStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("review_cache", Context.MODE_PRIVATE)

    fun read(key: String): String? = prefs.getString("review:$key", null)

    fun write(key: String, json: String) {
        prefs.edit().putString("review:$key", json).apply()
    }

    fun isDirty(): Boolean = prefs.getBoolean(KEY_DIRTY, true)

    fun markDirty() {
        prefs.edit().putBoolean(KEY_DIRTY, true).apply()
    }

    fun clearDirty() {
        prefs.edit().putBoolean(KEY_DIRTY, false).apply()
    }

    private companion object {
        const val KEY_DIRTY = "dirty"
    }
}
