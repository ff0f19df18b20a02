/*
 * Runs the copy on the IO dispatcher and reports success or failure through the two Compose
 * states.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveVideoCopy(context: Context, uri: Uri, file: File, notice: MutableState<String?>, error: MutableState<String?>) {
    val result = runCatching { withContext(Dispatchers.IO) { copyVideoTo(context, uri, file) } }
    // getOrNull holds the copied byte count, which is non-null on every success, even for an empty
    // file.
    result.getOrNull()?.let { notice.value = "成长小片副本已保存。"; error.value = null }
    if (result.exceptionOrNull() != null) error.value = "保存失败，请重新选择位置。"
}
