/*
 * Sends the payload and reports the result through the given states. On success it shows
 * submitted_at as Shanghai time and wipes the preferences; on failure it sets an error and drops
 * the draft only if it was rejected as invalid.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.ExperienceFeedbackClient
import com.zensara.confidence_agent.data.remote.InvalidFeedbackException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

internal suspend fun submitFeedback(
    payload: String,
    preferences: SharedPreferences,
    receivedAt: MutableState<String?>,
    pending: MutableState<String?>,
    errorMessage: MutableState<String?>,
    setBusy: (Boolean) -> Unit
) {
    try {
        val response = ExperienceFeedbackClient()
            .submit(payload)
        receivedAt.value = OffsetDateTime.parse(
            response.getString("submitted_at")
        ).atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // commit writes synchronously and removes every key, not only the draft.
        preferences.edit().clear().commit()
        pending.value = null
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than showing an error.
        if (error is CancellationException) {
            throw error
        }
        // The server rejected the draft itself, so keeping it for a retry is pointless.
        if (error is InvalidFeedbackException) {
            pending.value = null
            preferences.edit().remove("pending").apply()
        }
        errorMessage.value =
            error.message
                ?: "暂时无法连接，草稿已保留，请稍后重试。"
    } finally {
        // Runs on every exit, including cancellation, so the busy flag is always released.
        setBusy(false)
    }
}
