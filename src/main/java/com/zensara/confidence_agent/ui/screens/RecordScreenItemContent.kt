/*
 * Bundles the recording screen's dependencies and shared Compose state holders into one object
 * that can be invoked to draw a lazy list item. The constructor captures activity result
 * launchers, repositories, API clients, the device id and many MutableState cells. invoke draws a
 * WarmCard and passes every captured value, unchanged and by name, to RecordScreenCard. The
 * MutableState objects themselves are passed rather than their current values. A write made inside
 * RecordScreenCard is therefore seen by whoever holds the same state objects, and the reverse is
 * also true. The class keeps no state of its own beyond these references.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.audio.WavAudioRecorder
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.ReviewCacheStore
import com.zensara.confidence_agent.ui.components.WarmCard
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor parameter maps to a RecordScreenCard parameter with the same name. A parameter
 * added to RecordScreenCard must also be added here and forwarded in invoke, or the card cannot
 * receive it. The launchers are passed in already registered, so this class only hands them on and
 * does not register them.
 */
internal class RecordScreenItemContent(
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
    // Because this is an operator, an instance can be called directly with a LazyItemScope, like a
    // function. It is Composable, so it may only be called during composition. Each recomposition
    // rebuilds the card from the same state objects, so the card's current contents come from
    // whatever those states hold at that moment.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // RecordScreenCard is drawn as the content of WarmCard, so the surrounding card appearance
        // comes from WarmCard and not from RecordScreenCard.
        WarmCard {
            // Keep these arguments named. Several parameters share a type: note,
            // photoComment and photoDescription are all MutableState<String>, and busy,
            // isRecording, photoDescriptionAttempted and showCheckInScheduledNotice are all
            // MutableState<Boolean>. A positional swap would still compile but would connect the
            // wrong state.
            RecordScreenCard(
                recorder = recorder,
                scope = scope,
                chatRepository = chatRepository,
                context = context,
                microphonePermission = microphonePermission,
                takePhoto = takePhoto,
                cameraPermission = cameraPermission,
                pickPhoto = pickPhoto,
                localRepository = localRepository,
                reviewCache = reviewCache,
                targetDate = targetDate,
                mode = mode,
                note = note,
                busy = busy,
                isRecording = isRecording,
                message = message,
                voiceTempFile = voiceTempFile,
                photoPath = photoPath,
                photoComment = photoComment,
                pendingCameraUri = pendingCameraUri,
                existingAudioPath = existingAudioPath,
                photoDescription = photoDescription,
                photoDescriptionAttempted = photoDescriptionAttempted,
                reviewApi = reviewApi,
                editingId = editingId,
                editingCreatedAt = editingCreatedAt,
                records = records,
                deviceId = deviceId,
                checkInApi = checkInApi,
                showCheckInScheduledNotice = showCheckInScheduledNotice,
            )
        }
    }
}
