/*
 * Records the microphone on a background thread into a cache file that starts with 44 empty bytes.
 * On stop, those bytes are replaced with a WAV header sized from what was written. start, stop and
 * cancel are synchronized, and each ends through halt, which stops the loop, waits for the thread
 * and clears the recorder, thread and file, so the next call starts fresh. Calling start while
 * recording first deletes the earlier recording.
 */
package com.zensara.confidence_agent.data.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Records the microphone as 16 kHz mono 16-bit PCM and writes it out as a WAV file. */
class WavAudioRecorder(private val context: Context) {
    private val sampleRate = 16_000
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    private var file: File? = null

    @Volatile
    private var running = false

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start() {
        cancel()
        val minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is at least sampleRate bytes, which is 16000 bytes or half a second at 2
        // bytes per sample.
        val bufferSize = maxOf(minSize, sampleRate)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        check(recorder.state == AudioRecord.STATE_INITIALIZED) { "麦克风不可用" }
        val target = File(context.cacheDir, "voice-${System.currentTimeMillis()}.wav")
        // Reserves room for the header, so audio appended after it starts at byte 44. stop
        // overwrites these bytes.
        target.outputStream().use { it.write(ByteArray(44)) }
        recorder.startRecording()
        record = recorder
        file = target
        // Set before the thread starts so its loop runs. Because running is volatile, halt's false
        // reaches the worker.
        running = true
        worker = thread(name = "wav-recorder") {
            val buffer = ByteArray(bufferSize)
            FileOutputStream(target, true).use { out ->
                while (running) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    if (read > 0) out.write(buffer, 0, read)
                }
            }
        }
    }

    /** Stops and returns the finished WAV, or null when nothing was recorded. */
    @Synchronized
    fun stop(): File? {
        val target = file ?: return null
        halt()
        // Counts bytes past the placeholder header. A file holding only the header counts as empty
        // and is deleted.
        val dataSize = target.length() - 44
        if (dataSize <= 0) {
            target.delete()
            return null
        }
        // RandomAccessFile starts at offset 0, so the header overwrites the placeholder and leaves
        // the audio untouched.
        RandomAccessFile(target, "rw").use { it.write(wavHeader(dataSize.toInt())) }
        return target
    }

    /** Stops and throws the recording away. */
    @Synchronized
    fun cancel() {
        val target = file
        halt()
        target?.delete()
    }

    private fun halt() {
        running = false
        // Waits at most two seconds for the loop to finish and close the file before the recorder
        // is stopped and released.
        worker?.join(2_000)
        record?.let { recorder ->
            runCatching { recorder.stop() }
            recorder.release()
        }
        record = null
        worker = null
        file = null
    }

    private fun wavHeader(dataSize: Int): ByteArray {
        // 16000 samples per second times 2 bytes gives 32000 bytes per second. The fields written
        // are format 1 (PCM), 1 channel, block align 2 and 16 bits per sample. The RIFF size 36 +
        // dataSize equals the file length minus 8.
        val byteRate = sampleRate * 2
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(sampleRate); putInt(byteRate); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(dataSize)
        }.array()
    }
}
