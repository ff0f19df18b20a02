/*
 * Copies a video to a chosen URI on the IO dispatcher, then posts a notice.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideo(context: Context, uri: Uri, source: String, notice: MutableState<String>) {
    withContext(Dispatchers.IO) { copyVideo(context, uri, source) }
    // Only reached if copying did not throw.
    notice.value = "视频已保存"
}
