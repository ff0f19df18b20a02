/*
 * Loads community images as bitmaps through two cache levels: a process-wide in-memory LRU and
 * files under the app cache directory, grouped per scope. A load takes a per-file mutex, checks
 * memory and then disk under one shared lock, and calls the supplied fetch only on a miss before
 * decoding and storing the result. Eviction and clearing bump version counters, so a download that
 * finishes afterwards is thrown away rather than stored. Each load prunes the disk by age and
 * total size.
 */
package com.zensara.confidence_agent.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class CommunityImageCache(
    context: Context,
    private val maxDiskBytes: Long = 64L * 1024 * 1024,
    private val now: () -> Long = System::currentTimeMillis
) {
    private val root = File(context.applicationContext.cacheDir, DIRECTORY)
    private val downloads = Semaphore(2)
    private val flights = ConcurrentHashMap<String, Mutex>()

    suspend fun load(scope: String, mediaId: String, fetch: suspend () -> ByteArray): Bitmap {
        return withContext(Dispatchers.IO) {
            val file = file(scope, mediaId)
            val key = file.absolutePath
            // One mutex per file path, so a second concurrent load of the same image waits and
            // then finds the first one's result in memory instead of fetching again.
            val flight = flights.getOrPut(key) { Mutex() }
            flight.withLock {
                // Snapshot of the cache state; a change means the entry was cleared or evicted meanwhile.
                val token: Pair<Long, Long>
                synchronized(storageLock) {
                    prune()
                    memory.get(key)?.takeIf { !it.isRecycled }?.let {
                        // Touching the modification time keeps prune's oldest-first order in step
                        // with reads as well as writes.
                        file.setLastModified(now())
                        return@withContext it
                    }
                    if (file.isFile) {
                        val cached = BitmapFactory.decodeFile(file.absolutePath)
                        if (cached != null) {
                            file.setLastModified(now())
                            memory.put(key, cached)
                            return@withContext cached
                        }
                        // A file that no longer decodes is removed so the fetch below replaces it.
                        file.delete()
                    }
                    token = generation to (versions[key] ?: 0L)
                }

                // The lock is released during the fetch, and the semaphore allows at most two
                // fetches at once for this instance.
                val bytes = downloads.withPermit { fetch() }
                coroutineContext.ensureActive()
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IOException("图片数据不完整，请重试")
                synchronized(storageLock) {
                    // Example: evict raises this key's version from 0 to 1 mid-download, so the
                    // token (g, 0) no longer equals (g, 1) and the result is discarded.
                    if (token != generation to (versions[key] ?: 0L)) {
                        bitmap.recycle()
                        throw CancellationException("Image cache was cleared")
                    }
                    // An image larger than the whole disk budget is kept only in memory.
                    if (bytes.size <= maxDiskBytes) {
                        // Disk write failures are swallowed, so the decoded bitmap is still cached
                        // in memory and returned.
                        runCatching {
                            val parent = checkNotNull(file.parentFile)
                            check(parent.isDirectory || parent.mkdirs())
                            val temporary = AtomicFile(file)
                            val stream = temporary.startWrite()
                            try {
                                stream.write(bytes)
                                temporary.finishWrite(stream)
                            } catch (failure: Exception) {
                                temporary.failWrite(stream)
                                throw failure
                            }
                            file.setLastModified(now())
                            prune()
                        }
                    }
                    memory.put(key, bitmap)
                }
                bitmap
            }
        }
    }

    fun evict(scope: String, mediaIds: Collection<String>) {
        synchronized(storageLock) {
            mediaIds.forEach { mediaId ->
                val file = file(scope, mediaId)
                val key = file.absolutePath
                // Raising the version makes any load of this key already past its snapshot discard
                // its result.
                versions[key] = (versions[key] ?: 0L) + 1
                memory.remove(key)
                AtomicFile(file).delete()
            }
        }
    }

    fun diskBytes(): Long = synchronized(storageLock) { entries().sumOf(File::length) }

    private fun file(scope: String, mediaId: String): File {
        // The scope becomes a 64-character lowercase hex directory name, so any scope text yields
        // a valid, fixed-length path segment.
        val namespace = MessageDigest.getInstance("SHA-256")
            .digest(scope.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // UUID.fromString throws for a media id that is not a UUID and otherwise gives its
        // canonical form as the file name.
        return File(File(root, namespace), "${UUID.fromString(mediaId)}.jpg")
    }

    private fun entries(): List<File> {
        return root.listFiles { candidate -> candidate.isDirectory }.orEmpty().flatMap {
            it.listFiles { candidate -> candidate.isFile }.orEmpty().asIterable()
        }
    }

    private fun prune() {
        val expiredBefore = now() - MAX_AGE_MILLIS
        // Oldest first: expired files go regardless, and beyond that files are deleted in age
        // order until the running total is within maxDiskBytes.
        val files = entries().sortedBy { it.lastModified() }.toMutableList()
        var total = files.sumOf(File::length)
        files.forEach { file ->
            if (file.lastModified() < expiredBefore || total > maxDiskBytes) {
                val size = file.length()
                // Only a successful delete lowers the total and drops the matching memory entry.
                if (file.delete()) {
                    total -= size
                    memory.remove(file.absolutePath)
                }
            }
        }
    }

    companion object {
        const val DIRECTORY = "community_image_cache"
        private const val MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000

        /**
         * These fields live in the companion, so every instance in the process shares one lock,
         * generation, version map and memory cache.
         */
        private val storageLock = Any()
        private var generation = 0L
        private val versions = LinkedHashMap<String, Long>()
        /**
         * The 24 MiB limit is measured in bitmap allocation bytes, not entry count.
         */
        private val memory = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
        }

        fun trimMemory() {
            synchronized(storageLock) { memory.evictAll() }
        }

        fun clearAll(context: Context): Boolean {
            return synchronized(storageLock) {
                // Raising the generation invalidates every in-flight load, and the call returns
                // whether the directory was fully deleted.
                generation += 1
                versions.clear()
                memory.evictAll()
                File(context.applicationContext.cacheDir, DIRECTORY).deleteRecursively()
            }
        }
    }
}
