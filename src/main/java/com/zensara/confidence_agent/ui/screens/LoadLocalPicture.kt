/*
 * Fills a produceState bitmap by decoding the file off the main thread.
 */
package com.zensara.confidence_agent.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadLocalPicture(path: String) {
    // A failed decode stores null.
    value = withContext(Dispatchers.IO) { decodeLocalPicture(path) }
}
