/*
 * Acts as a Compose DisposableEffect result, so leaving composition cancels recording, stops reply
 * playback and ends text-to-speech.
 */
package com.zensara.confidence_agent.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

import com.zensara.confidence_agent.data.audio.AudioReplyPlayer
import com.zensara.confidence_agent.data.audio.WavAudioRecorder

class AudioDisposer(
    private val recorder: WavAudioRecorder,
    private val replyPlayer: AudioReplyPlayer,
    private val tts: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        replyPlayer.stop()
        tts.stop()
        // After shutdown, this TextToSpeech instance cannot speak again.
        tts.shutdown()
    }
}
