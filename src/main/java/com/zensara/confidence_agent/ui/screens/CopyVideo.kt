/*
 * Copies a local file into a content URI and returns the number of bytes copied.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyVideo(context: Context, uri: Uri, source: String): Long {
    // A null output stream throws IllegalStateException, and use closes both streams even on
    // failure.
    return checkNotNull(context.contentResolver.openOutputStream(uri)) { "无法保存到所选位置" }.use { output -> File(source).inputStream().use { input -> input.copyTo(output) } }
}
