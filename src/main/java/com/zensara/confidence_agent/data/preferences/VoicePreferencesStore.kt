/*
 * Holds the voice-reply settings and saves them in their own preferences file. The defaults are
 * rate 1.0, pitch 1.0 and reading aloud on.
 */
package com.zensara.confidence_agent.data.preferences

import android.content.Context

/** How the voice call speaks replies: text-to-speech rate and pitch, and whether replies are read aloud. */
data class VoicePreferences(
    val speechRate: Float = 1.0f,
    val pitch: Float = 1.0f,
    val autoSpeak: Boolean = true,
)

class VoicePreferencesStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("voice_preferences", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to the same defaults as VoicePreferences, so a fresh install loads
     * VoicePreferences().
     */
    fun load(): VoicePreferences = VoicePreferences(
        prefs.getFloat("speech_rate", 1.0f),
        prefs.getFloat("pitch", 1.0f),
        prefs.getBoolean("auto_speak", true),
    )

    /**
     * All three values are written in one edit and applied asynchronously.
     */
    fun save(preferences: VoicePreferences) {
        prefs.edit()
            .putFloat("speech_rate", preferences.speechRate)
            .putFloat("pitch", preferences.pitch)
            .putBoolean("auto_speak", preferences.autoSpeak)
            .apply()
    }
}
