/*
 * Copies a local file's bytes into the document behind a content URI.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

fun copyVideoTo(context: Context, uri: Uri, source: File) = context.contentResolver.openOutputStream(uri).use { stream ->
    requireNotNull(stream) { "无法写入所选位置" }
    FileInputStream(source).use { it.copyTo(stream) }
}
