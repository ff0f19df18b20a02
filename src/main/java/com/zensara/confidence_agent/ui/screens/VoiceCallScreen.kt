package com.zensara.confidence_agent.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zensara.confidence_agent.data.audio.AudioReplyPlayer
import com.zensara.confidence_agent.data.audio.WavAudioRecorder
import com.zensara.confidence_agent.data.preferences.VoicePreferences
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A voice call with the duck: record a turn, have it transcribed and answered, hear the reply. */
@Composable
fun VoiceCallScreen(
    state: HomeUiState,
    viewModel: HomeViewModel,
    preferences: VoicePreferences,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recorder = remember { WavAudioRecorder(context.applicationContext) }
    val replyPlayer = remember { AudioReplyPlayer() }
    var ttsReady by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var speaking by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Replies of turns finished before the call opened are not spoken again.
    val openedAtTurn = remember { state.voiceTurnId }
    val synthesized = remember { ConcurrentHashMap<String, CompletableDeferred<Boolean>>() }
    val tts = remember {
        TextToSpeech(context.applicationContext) { status -> ttsReady = status == TextToSpeech.SUCCESS }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    synthesized.remove(utteranceId)?.complete(true)
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    synthesized.remove(utteranceId)?.complete(false)
                }
            })
        }
    }
    DisposableEffect(Unit) { AudioDisposer(recorder, replyPlayer, tts) }
    BackHandler(onBack = onClose)

    // Synthesizes the reply with the user's rate and pitch, then plays it through the reply player.
    val speakReply: suspend (String, String) -> Unit = { text, utteranceId ->
        if (preferences.autoSpeak && ttsReady) {
            speaking = true
            tts.setSpeechRate(preferences.speechRate)
            tts.setPitch(preferences.pitch)
            val file = File(context.cacheDir, "$utteranceId.wav")
            val done = CompletableDeferred<Boolean>().also { synthesized[utteranceId] = it }
            if (tts.synthesizeToFile(text, Bundle(), file, utteranceId) == TextToSpeech.SUCCESS &&
                withTimeoutOrNull(30_000) { done.await() } == true
            ) {
                replyPlayer.play(file)
            }
            file.delete()
            speaking = false
        }
    }
    LaunchedEffect(state.voiceTurnId) {
        val reply = state.voiceReply
        if (state.voiceTurnId > openedAtTurn && reply != null) speakDuckedReply(reply, state, speakReply)
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notice = if (granted) "可以开始说了。" else "需要麦克风权限才能和小鸭通话。"
    }
    val toggleRecording: () -> Unit = {
        if (recording) {
            recording = false
            scope.launch(Dispatchers.IO) {
                val file = recorder.stop()
                if (file == null) notice = "录音失败了，请再试一次。" else viewModel.sendVoiceTurn(file)
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            replyPlayer.stop()
            tts.stop()
            notice = null
            scope.launch(Dispatchers.IO) {
                runCatching { recorder.start() }
                    .onSuccess { recording = true }
                    .onFailure { notice = "录音失败了，请稍后再试。" }
            }
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Cream) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionHeading("和小鸭语音聊天", Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("挂断") }
            }
            Text(
                text = when {
                    recording -> "正在听你说…"
                    state.voiceBusy -> "小鸭在想…"
                    speaking -> "小鸭正在说…"
                    else -> "点下面的按钮开始说话"
                },
                color = SageDark,
                style = MaterialTheme.typography.titleMedium,
            )
            state.voiceTranscript?.let { Text("你说：$it", style = MaterialTheme.typography.bodyLarge) }
            state.voiceReply?.let { Text("小鸭：$it", style = MaterialTheme.typography.bodyLarge) }
            (state.voiceError ?: notice)?.let { Text(it, color = InkMuted) }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = toggleRecording,
                enabled = !state.voiceBusy,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                modifier = Modifier.size(120.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(if (recording) Icons.Filled.Stop else Icons.Filled.Mic, contentDescription = null)
                    Text(if (recording) "说完了" else "开始说")
                }
            }
        }
    }
}
