/*
 * Renders the editing card for one record and drives voice capture, photo capture and saving
 * through state holders shared with its caller. Every value the card reads or writes is a
 * MutableState passed into the constructor, so the class keeps no state of its own, and a change
 * to any of them recomposes the card. The mode picker switches the editor between a text field, a
 * text field with a record/stop button, and a photo editor. The voice path runs recorder.start,
 * recorder.stop and chatRepository.transcribeAudio on Dispatchers.IO and writes the transcript
 * into the same note the text field shows. Camera and gallery results arrive through launchers
 * owned by the caller, and both save actions hand the whole state to saveRecord.
 */
package com.zensara.confidence_agent.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.audio.WavAudioRecorder
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.ReviewCacheStore
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Body of the record card: date header, mode picker, mode-specific editor and the save actions.
internal class RecordScreenContent(
    private val recorder: WavAudioRecorder,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val context: Context,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val localRepository: LocalRecordRepository,
    private val reviewCache: ReviewCacheStore,
    private val targetDate: MutableState<LocalDate>,
    private val mode: MutableState<RecordMode>,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val voiceTempFile: MutableState<File?>,
    private val photoPath: MutableState<String?>,
    private val photoComment: MutableState<String>,
    private val pendingCameraUri: MutableState<Uri?>,
    private val existingAudioPath: MutableState<String?>,
    private val photoDescription: MutableState<String>,
    private val photoDescriptionAttempted: MutableState<Boolean>,
    private val reviewApi: ReviewApiClient,
    private val editingId: MutableState<String?>,
    private val editingCreatedAt: MutableState<Long?>,
    private val records: MutableState<List<RecordDraft>>,
    private val deviceId: String,
    private val checkInApi: CheckInApiClient,
    private val showCheckInScheduledNotice: MutableState<Boolean>,
) {
    // Called like a function from the caller's composable. It reads each MutableState during
    // composition, so updates made from the coroutines below redraw the card.
    @Composable
    operator fun invoke(warmCard: ColumnScope) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The header shows targetDate with month, day and full weekday name in Simplified
            // Chinese, so changing that state elsewhere relabels the card.
            Text(
                targetDate.value.format(DateTimeFormatter.ofPattern("M月d日  EEEE", Locale.SIMPLIFIED_CHINESE)),
                style = MaterialTheme.typography.titleLarge
            )
            // Each of the three buttons takes weight 1f, so they split the row width equally. Each
            // selected flag is an equality check against mode, so only the current mode's button
            // is highlighted.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching mode changes only which editor is shown. Note, photo and voice state
                // are left as they are, so text typed in one mode is still there after switching
                // back.
                RecordModeButton(R.drawable.ic_record_write, "写一句", mode.value == RecordMode.TEXT, Modifier.weight(1f)) {
                    mode.value = RecordMode.TEXT
                }
                RecordModeButton(R.drawable.ic_record_voice, "说一句", mode.value == RecordMode.VOICE, Modifier.weight(1f)) {
                    mode.value = RecordMode.VOICE
                }
                RecordModeButton(R.drawable.ic_record_photo, "拍一张", mode.value == RecordMode.PHOTO, Modifier.weight(1f)) {
                    mode.value = RecordMode.PHOTO
                }
            }

            when (mode.value) {
                RecordMode.TEXT -> {
                    RecordTextField(note.value, { note.value = it }, "今天发生了什么？此刻的你是什么感受？")
                }

                RecordMode.VOICE -> {
                    // Shares note with the TEXT editor. After a recording is transcribed, the
                    // transcript replaces whatever was in note, and the user can keep editing it
                    // here.
                    RecordTextField(note.value, { note.value = it }, "说完后会在这里显示文字，你可以继续修改。")
                    // One button toggles recording. While isRecording is true, a tap stops and
                    // transcribes; otherwise it checks the microphone permission and starts.
                    // enabled follows busy, so a second tap is ignored while a start or stop is in
                    // progress.
                    Button(
                        onClick = {
                            val permission = Manifest.permission.RECORD_AUDIO
                            if (isRecording.value) {
                                // busy is set before the coroutine launches, so the button is
                                // disabled for the whole stop-and-transcribe run. message is
                                // cleared so the recording status text goes away.
                                busy.value = true
                                message.value = null
                                scope.launch(Dispatchers.IO) {
                                    // A null file from stop means there is no usable recording.
                                    // All three flags are reset and no transcription is attempted.
                                    val file = recorder.stop()
                                    if (file == null) {
                                        message.value = "录音失败了，请再试一次。"
                                        busy.value = false
                                        isRecording.value = false
                                        return@launch
                                    }
                                    // The file is stored before transcription, so the audio stays
                                    // available for saving even when transcription throws.
                                    voiceTempFile.value = file
                                    // runCatching turns any exception from transcribeAudio into
                                    // the failure message instead of ending the coroutine with an
                                    // error. In that case note keeps its previous text.
                                    runCatching { chatRepository.transcribeAudio(file) }
                                        .onSuccess {
                                            note.value = it
                                            // An empty or whitespace-only transcript still
                                            // replaces note, so a blank result clears the field,
                                            // and the message asks for manual input instead.
                                            message.value = if (it.isBlank()) "没有识别到内容，可以手动输入文字。" else "已转文字，可以继续修改。"
                                        }
                                        .onFailure {
                                            message.value = "转文字暂时不可用，可以先手动输入文字。"
                                        }
                                    // isRecording is cleared only after transcription ends. Until
                                    // the result is in, the label keeps its stop wording next to
                                    // the spinner.
                                    busy.value = false
                                    isRecording.value = false
                                }
                            } else {
                                // Recording starts only when RECORD_AUDIO is already granted.
                                // Otherwise this tap requests the permission and does nothing
                                // else.
                                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                                    // Both flags are set before the start call. busy disables the
                                    // button while the recorder starts, and isRecording switches
                                    // the icon and label to the stop form right away.
                                    busy.value = true
                                    isRecording.value = true
                                    message.value = "正在录音..."
                                    scope.launch(Dispatchers.IO) {
                                        // A successful start frees the button for the stop tap; a
                                        // failed start resets the flags and shows an error.
                                        runCatching { recorder.start() }
                                            .onSuccess { busy.value = false }
                                            .onFailure {
                                                message.value = "录音失败了，请稍后再试。"
                                                busy.value = false
                                                isRecording.value = false
                                            }
                                    }
                                } else {
                                    // The grant result goes to the caller's launcher callback;
                                    // this branch starts no recording.
                                    microphonePermission.launch(permission)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value
                    ) {
                        // While busy, the progress indicator replaces the icon, and the label
                        // still follows isRecording.
                        if (busy.value) CircularProgressIndicator(Modifier.height(18.dp)) else {
                            Icon(if (isRecording.value) Icons.Default.Mic else Icons.Default.RecordVoiceOver, null)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(if (isRecording.value) "结束并转文字" else "开始说")
                    }
                }

                RecordMode.PHOTO -> {
                    // The editor receives only values and callbacks. photoPath changes through the
                    // caller's launcher result handlers, and the comment changes through
                    // onCommentChange.
                    PhotoRecordEditor(
                        photoPath = photoPath.value,
                        comment = photoComment.value,
                        onCommentChange = { photoComment.value = it },
                        onTakePhoto = {
                            val permission = Manifest.permission.CAMERA
                            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                                // Any exception from creating the file, building the URI or
                                // launching the camera ends in a message instead of a photo.
                                runCatching {
                                    // Each capture gets a random file name under the cache's
                                    // camera folder, so an earlier capture is never reused as the
                                    // target.
                                    val file = File(context.cacheDir, "camera/${UUID.randomUUID()}.jpg")
                                    // Creates the camera folder if it does not exist yet, before
                                    // the provider URI is built for the file.
                                    file.parentFile?.mkdirs()
                                    // FileProvider requires this authority to match the provider
                                    // declared for the app. A mismatch throws, which the
                                    // runCatching above turns into the message.
                                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                                    // takePhoto reports only a Boolean, so the target URI is kept
                                    // in pendingCameraUri before launching. That way the result
                                    // handling can tell which file the camera wrote.
                                    pendingCameraUri.value = uri
                                    takePhoto.launch(uri)
                                }.onFailure { message.value = "相机暂时打不开，可以从相册选择照片。" }
                            } else {
                                // Without camera permission, this tap only requests it. The
                                // gallery button below checks no permission.
                                cameraPermission.launch(permission)
                            }
                        },
                        onPickPhoto = {
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }
                    )
                }
            }

            // Shows the latest status set by recording, transcription, camera or saving; a null
            // message hides the line.
            message.value?.let {
                Text(
                    it,
                    color = SageDark,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // In the hint row, weight(1f) lets the text wrap within the space left beside the 22
            // dp icon.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_record_growth_hint),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Text(
                    "保存的文字、转写与照片说明会进入成长回望；原声和照片留在本机。",
                    modifier = Modifier.weight(1f),
                    color = InkMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Hands every state holder and service to saveRecord, so it works on the same values
            // the editor shows. The two save buttons differ only in stage, which is "saved" here.
            Button(
                onClick = {
                    saveRecord(
                        scope = scope,
                        localRepository = localRepository,
                        reviewCache = reviewCache,
                        note = note,
                        mode = mode,
                        photoPath = photoPath,
                        message = message,
                        voiceTempFile = voiceTempFile,
                        existingAudioPath = existingAudioPath,
                        photoDescription = photoDescription,
                        photoDescriptionAttempted = photoDescriptionAttempted,
                        busy = busy,
                        reviewApi = reviewApi,
                        editingId = editingId,
                        photoComment = photoComment,
                        editingCreatedAt = editingCreatedAt,
                        targetDate = targetDate,
                        records = records,
                        context = context,
                        deviceId = deviceId,
                        checkInApi = checkInApi,
                        showCheckInScheduledNotice = showCheckInScheduledNotice,
                        stage = "saved"
                    )
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = appButtonShape,
                colors = ButtonDefaults.buttonColors(containerColor = SageDark)
            ) {
                Text("存入成长回望")
            }
            // Makes the same call as the main save button except that stage is "draft". Any change
            // to saveRecord's parameters has to be made in both calls.
            TextButton(
                onClick = {
                    saveRecord(
                        scope = scope,
                        localRepository = localRepository,
                        reviewCache = reviewCache,
                        note = note,
                        mode = mode,
                        photoPath = photoPath,
                        message = message,
                        voiceTempFile = voiceTempFile,
                        existingAudioPath = existingAudioPath,
                        photoDescription = photoDescription,
                        photoDescriptionAttempted = photoDescriptionAttempted,
                        busy = busy,
                        reviewApi = reviewApi,
                        editingId = editingId,
                        photoComment = photoComment,
                        editingCreatedAt = editingCreatedAt,
                        targetDate = targetDate,
                        records = records,
                        context = context,
                        deviceId = deviceId,
                        checkInApi = checkInApi,
                        showCheckInScheduledNotice = showCheckInScheduledNotice,
                        stage = "draft"
                    )
                },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text("先保存草稿")
            }
        }
    }
}
