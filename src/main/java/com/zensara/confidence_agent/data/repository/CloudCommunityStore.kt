/*
 * Keeps one post draft and a cached feed in private SharedPreferences, and turns picked images
 * into JPEG files under the app's files directory. draft and save store the draft through
 * CloudCommunityDraft's json and parse forms. importPicture writes into a drafts folder that
 * clearDraft deletes along with the saved draft. clearAll wipes the preferences, the whole folder
 * and CommunityImageCache.
 */
package com.zensara.confidence_agent.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class CloudCommunityStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * The getter runs on every access, so mkdirs recreates the folder if it was deleted.
     */
    private val directory get() = File(app.filesDir, DIRECTORY).apply { mkdirs() }

    /**
     * Any read or parse failure returns a fresh empty draft instead of throwing.
     */
    fun draft(): CloudCommunityDraft = runCatching {
        CloudCommunityDraft.parse(JSONObject(prefs.getString("draft", "{}")!!))
    }.getOrDefault(CloudCommunityDraft())

    /**
     * commit writes synchronously, and check throws IllegalStateException if it reports failure.
     */
    fun save(draft: CloudCommunityDraft) = check(
        prefs.edit().putString("draft", draft.json().toString()).commit()
    )

    fun clearDraft() {
        prefs.edit().remove("draft").commit()
        File(directory, "drafts").deleteRecursively()
    }

    fun cache(rows: List<JSONObject>) {
        // Only the first 100 rows are kept, and apply writes in the background.
        prefs.edit().putString("feed", JSONArray(rows.take(100)).toString()).apply()
    }

    fun cache(): List<JSONObject> = runCatching {
        JSONArray(prefs.getString("feed", "[]")).objects()
    }.getOrDefault(emptyList())

    fun clearFeed() { prefs.edit().remove("feed").commit() }

    fun clearAll() {
        prefs.edit().clear().commit()
        directory.deleteRecursively()
        CommunityImageCache.clearAll(app)
    }

    /**
     * Runs on the IO dispatcher, opens the uri up to three times, and returns the absolute path of
     * the saved JPEG.
     */
    suspend fun importPicture(uri: Uri): String = withContext(Dispatchers.IO) {
        val resolver = app.contentResolver
        // This first pass reads only the dimensions, not the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取这张图片" }
        var sample = 1
        // Doubles the sample until the longest side fits 3200. For example, 8000 px goes 8000 at
        // 1, 4000 at 2, then 2000 at 4, so sample ends at 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 3200) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("无法读取图片")
        // If reading EXIF fails or no stream opens, orientation is null, no branch matches, and
        // the matrix stays identity.
        val orientation = runCatching {
            resolver.openInputStream(uri)
                ?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrNull()
        // createBitmap and createScaledBitmap can return their input, which is why the cleanup
        // below compares identities before recycling.
        val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> setRotate(90f).also { postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> setRotate(-90f).also { postScale(-1f, 1f) }
            }
        }, true)
        // Caps the longest side at 1600 without upscaling. For example, 2000x1500 gives ratio 0.8
        // and becomes 1600x1200; max(1, ...) keeps each side at least 1 px.
        val ratio = min(1f, 1600f / max(rotated.width, rotated.height))
        val scaled = Bitmap.createScaledBitmap(
            rotated,
            max(1, (rotated.width * ratio).toInt()),
            max(1, (rotated.height * ratio).toInt()),
            true,
        )
        val folder = File(directory, "drafts").apply { mkdirs() }
        val target = File(folder, "${UUID.randomUUID()}.jpg")
        try {
            // Quality is 85, and a false result from compress throws, while finally still frees
            // the bitmaps.
            target.outputStream().use { check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
        } finally {
            scaled.recycle()
            if (rotated !== scaled) rotated.recycle()
            if (decoded !== rotated && decoded !== scaled) decoded.recycle()
        }
        // The 5 MiB limit is checked against the file as written.
        require(target.length() <= 5L * 1024 * 1024) { "图片过大，请换一张" }
        target.absolutePath
    }

    companion object {
        /**
         * The preference file name and folder name that clearAll removes.
         */
        const val PREFERENCES = "cloud_community_v1"
        const val DIRECTORY = "cloud_community"
    }
}
