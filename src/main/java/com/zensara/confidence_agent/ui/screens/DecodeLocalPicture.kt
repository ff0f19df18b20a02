package com.zensara.confidence_agent.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeLocalPicture(path: String): Bitmap? {
    // Decode at half resolution to keep memory use down.
    val options = BitmapFactory.Options().apply { inSampleSize = 2 }
    // Yields null when unreadable; a 4000x3000 image decodes as 2000x1500.
    return BitmapFactory.decodeFile(path, options)
}
