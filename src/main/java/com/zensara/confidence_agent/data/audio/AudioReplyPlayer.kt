package com.zensara.confidence_agent.data.audio

import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Plays the voice call's spoken reply (a synthesized audio file) and can stop it at any time. */
class AudioReplyPlayer {
    private var player: MediaPlayer? = null
    private var stopped: (() -> Unit)? = null

    /** Plays [file] and returns once it has finished, failed or been stopped. */
    suspend fun play(file: File) = suspendCancellableCoroutine { continuation ->
        stop()
        val done = { if (continuation.isActive) continuation.resume(Unit) }
        runCatching {
            player = MediaPlayer().apply {
                setDataSource(file.path)
                setOnCompletionListener { stop(); done() }
                setOnErrorListener { _, _, _ -> stop(); done(); true }
                prepare()
                start()
            }
        }.onFailure { stop(); done() }
        stopped = done
        continuation.invokeOnCancellation { stop() }
    }

    fun stop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        stopped?.invoke()
        stopped = null
    }
}
