/*
 * Names the app's five tabs and turns launch intent extras into a tab request.
 */
package com.zensara.confidence_agent.ui

import android.content.Intent
import androidx.annotation.DrawableRes
import com.zensara.confidence_agent.data.model.RecordMode

/**
 * fromIntent matches these by name, so renaming an entry stops intents that carry the old name
 * from being recognised.
 */
enum class AppDestination { HOME, GROWTH, COMMUNITY, RECORD, PROFILE }

data class AppTab(val destination: AppDestination, val label: String, @DrawableRes val icon: Int)

/** A tab asked for from outside the app (widgets, launch intents). */
data class ExternalDestination(
    val destination: AppDestination,
    val recordMode: RecordMode = RecordMode.TEXT,
    val openCamera: Boolean = false,
) {
    companion object {
        const val EXTRA_DESTINATION = "com.zensara.confidence_agent.extra.DESTINATION"
        const val EXTRA_RECORD_MODE = "com.zensara.confidence_agent.extra.RECORD_MODE"
        const val EXTRA_OPEN_CAMERA = "com.zensara.confidence_agent.extra.OPEN_CAMERA"

        /** Reads the extras by enum name; an intent without a known destination asks for nothing. */
        fun fromIntent(intent: Intent?): ExternalDestination? {
            val name = intent?.getStringExtra(EXTRA_DESTINATION) ?: return null
            val destination = AppDestination.entries.firstOrNull { it.name == name } ?: return null
            // An absent or unknown mode falls back to TEXT and an absent camera flag to false. For
            // example, an intent carrying only DESTINATION=RECORD gives (RECORD, TEXT, false).
            val mode = RecordMode.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_RECORD_MODE) } ?: RecordMode.TEXT
            return ExternalDestination(destination, mode, intent.getBooleanExtra(EXTRA_OPEN_CAMERA, false))
        }
    }
}
