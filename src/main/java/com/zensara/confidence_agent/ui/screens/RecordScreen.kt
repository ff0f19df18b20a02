/*
 * Builds the record editor, where a user writes, records or photographs an entry for a chosen day
 * and saves it as a draft on the device or as a finished record that is also sent to the growth
 * review. RecordScreen creates the repositories and API clients, keeps every editor field as
 * MutableState and registers the permission, camera and gallery launchers. It passes all of them
 * down through RecordScreenItemContent, and RecordScreenCard forwards the same set to
 * RecordScreenContent. Photos are copied into app storage as soon as they arrive, while a voice
 * recording stays in a temporary file until saveRecord moves it. saveRecord writes the
 * RecordDraft, reloads the shared record list, and either clears the editor or keeps it for
 * further editing, depending on the stage.
 */
package com.zensara.confidence_agent.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zensara.confidence_agent.data.audio.WavAudioRecorder
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.ReviewCacheStore
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.components.noRippleClickable
import com.zensara.confidence_agent.ui.theme.WarmOutline
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.SagePale
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The parameters say what to edit: a mode, a day as an epoch day, or an existing record. Any
 * change of cameraLaunchToken to a non-zero value opens the camera once.
 */
@Composable
fun RecordScreen(
    contentPadding: PaddingValues,
    initialMode: RecordMode,
    cameraLaunchToken: Int,
    initialDateEpochDay: Long?,
    editingRecord: RecordDraft?,
    onCameraLaunchTaskDone: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    val scope = rememberCoroutineScope()
    // The recorder, the repositories and the clients are made once and reused across
    // recompositions. The recorder is cancelled by the DisposableEffect further down when the
    // screen leaves composition.
    val recorder = remember { WavAudioRecorder(app) }
    val chatRepository = remember { ChatRepository(app as Application) }
    val localRepository = remember { LocalRecordRepository(app) }
    val reviewCache = remember { ReviewCacheStore(app) }
    val reviewApi = remember { ReviewApiClient() }
    val checkInApi = remember { CheckInApiClient() }
    // The device id is read once and passed to the review sync and the check-in lookup.
    val deviceId = remember { DeviceIdStore(app).get() }
    // A new request from the app (mode, date or record to edit) starts the editor afresh.
    val key = Triple(initialMode, initialDateEpochDay, editingRecord)
    // Fields remembered with key are rebuilt whenever any part of the triple changes, e.g. opening
    // a different record resets the text, photo and audio to that record's values. Fields without
    // a key (busy, isRecording, pendingCameraUri, records and the check-in notice) keep their
    // values across such a change. A null epoch day means today.
    val targetDate = remember(key) { mutableStateOf(initialDateEpochDay?.let(LocalDate::ofEpochDay) ?: LocalDate.now()) }
    // The edited record's own mode wins over initialMode.
    val mode = remember(key) { mutableStateOf(editingRecord?.mode ?: initialMode) }
    val note = remember(key) { mutableStateOf(editingRecord?.text.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val isRecording = remember { mutableStateOf(false) }
    val message = remember(key) { mutableStateOf<String?>(null) }
    val voiceTempFile = remember(key) { mutableStateOf<File?>(null) }
    val photoPath = remember(key) { mutableStateOf(editingRecord?.photoPath) }
    val photoComment = remember(key) { mutableStateOf(editingRecord?.photoComment.orEmpty()) }
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    val existingAudioPath = remember(key) { mutableStateOf(editingRecord?.audioPath) }
    val photoDescription = remember(key) { mutableStateOf(editingRecord?.photoDescription.orEmpty()) }
    // This flag starts false for each new key and is cleared together with photoDescription
    // whenever a new photo arrives.
    val photoDescriptionAttempted = remember(key) { mutableStateOf(false) }
    // editingId and editingCreatedAt decide whether saveRecord overwrites an existing record. When
    // both are null, the next save creates a new record.
    val editingId = remember(key) { mutableStateOf(editingRecord?.id) }
    val editingCreatedAt = remember(key) { mutableStateOf(editingRecord?.createdAt) }
    // Loaded synchronously on first composition, and replaced by saveRecord after each save.
    val records = remember { mutableStateOf(localRepository.load()) }
    val showCheckInScheduledNotice = remember { mutableStateOf(false) }

    // A chosen or taken photo is copied into the app's own files, so it stays on the device.
    val keepPhoto: (Uri) -> Unit = { uri ->
        scope.launch {
            // The copy runs on the IO dispatcher. A null stream makes the !! throw, and that or
            // any copy error becomes null through getOrNull.
            val kept = withContext(Dispatchers.IO) {
                runCatching {
                    // Each photo gets a new random file name under record_photos, so a retake
                    // never overwrites the photo file of an earlier record.
                    val file = File(context.filesDir, "record_photos/${UUID.randomUUID()}.jpg")
                    file.parentFile?.mkdirs()
                    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    file.absolutePath
                }.getOrNull()
            }
            // On failure the previous photo is left in place. On success the old description and
            // its attempted flag are cleared, because they were tied to the replaced photo.
            if (kept == null) {
                message.value = "照片读取失败了，请再试一次。"
            } else {
                photoPath.value = kept
                photoDescription.value = ""
                photoDescriptionAttempted.value = false
                message.value = null
            }
        }
    }
    // The permission result only sets a message. Recording is not started; the user has to tap
    // again.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        message.value = if (granted) "已允许使用麦克风，再点一次开始说。" else "没有麦克风权限，可以直接输入文字。"
    }
    // The camera writes into the URI that requestCamera stored. The URI is read and cleared first,
    // so a later result cannot reuse it, and the photo is kept only when the camera reports
    // success.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (taken && uri != null) keepPhoto(uri)
    }
    // After a grant, requestCamera gets a null permission launcher, so even if the check fails
    // again it cannot start another permission request.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) requestCamera(context, null, takePhoto, pendingCameraUri)
        else message.value = "没有相机权限，可以从相册选择照片。"
    }
    // A cancelled gallery pick gives null and changes nothing.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(keepPhoto)
    }

    // The camera shortcut opens the photo editor and the camera once per token.
    LaunchedEffect(cameraLaunchToken) {
        // Zero means no request. The effect reruns only when the token changes, so each new
        // non-zero value switches to photo mode once, starts the camera or its permission request,
        // and then reports back through onCameraLaunchTaskDone.
        if (cameraLaunchToken != 0) {
            mode.value = RecordMode.PHOTO
            requestCamera(context, cameraPermission, takePhoto, pendingCameraUri)
            onCameraLaunchTaskDone()
        }
    }
    // Leaving the screen cancels any recording in progress.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }

    // The scaffold padding is added to the list's own contentPadding instead of a padding
    // modifier, so the items can scroll through that area.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            top = contentPadding.calculateTopPadding() + 20.dp,
            bottom = contentPadding.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column {
                // The edit wording shows whenever editingId is set, which includes the time after
                // a draft has been saved.
                Text(if (editingId.value != null) "编辑记录" else "记录此刻", style = MaterialTheme.typography.headlineSmall)
                Text("写一句、说一句或拍一张，留下今天的自己。", color = InkMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        item {
            // RecordScreenItemContent returns a lambda, which is called here with the item scope;
            // it receives every piece of state and every launcher.
            RecordScreenItemContent(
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
            )(this)
        }
        // This item exists only after a saved record has synced and a pending check-in has been
        // found.
        if (showCheckInScheduledNotice.value) item {
            WarmCard(containerColor = SagePale) {
                Text("小鸭稍后会来问问你现在的感受。", Modifier.padding(16.dp), color = SageDark)
            }
        }
    }
}

/**
 * Forwards every argument unchanged and in the same order to RecordScreenContent, then calls the
 * result with this ColumnScope.
 */
@Composable
internal fun ColumnScope.RecordScreenCard(
    recorder: WavAudioRecorder,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    context: Context,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    localRepository: LocalRecordRepository,
    reviewCache: ReviewCacheStore,
    targetDate: MutableState<LocalDate>,
    mode: MutableState<RecordMode>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    message: MutableState<String?>,
    voiceTempFile: MutableState<File?>,
    photoPath: MutableState<String?>,
    photoComment: MutableState<String>,
    pendingCameraUri: MutableState<Uri?>,
    existingAudioPath: MutableState<String?>,
    photoDescription: MutableState<String>,
    photoDescriptionAttempted: MutableState<Boolean>,
    reviewApi: ReviewApiClient,
    editingId: MutableState<String?>,
    editingCreatedAt: MutableState<Long?>,
    records: MutableState<List<RecordDraft>>,
    deviceId: String,
    checkInApi: CheckInApiClient,
    showCheckInScheduledNotice: MutableState<Boolean>,
) {
    RecordScreenContent(
        recorder, scope, chatRepository, context, microphonePermission, takePhoto, cameraPermission, pickPhoto,
        localRepository, reviewCache, targetDate, mode, note, busy, isRecording, message, voiceTempFile, photoPath,
        photoComment, pendingCameraUri, existingAudioPath, photoDescription, photoDescriptionAttempted, reviewApi,
        editingId, editingCreatedAt, records, deviceId, checkInApi, showCheckInScheduledNotice,
    )(this)
}

/**
 * A selected button gets the pale fill, a 2 dp dark border and a dark label. An unselected one
 * uses the surface colour, a 1 dp outline and a muted label.
 */
@Composable
internal fun RecordModeButton(iconRes: Int, label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.clip(appButtonShape).noRippleClickable(onClick = onClick),
        shape = appButtonShape,
        color = if (selected) SagePale else MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) SageDark else WarmOutline),
    ) {
        Column(Modifier.padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(30.dp))
            Spacer(Modifier.height(6.dp))
            Text(label, color = if (selected) SageDark else InkMuted, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
internal fun RecordTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The field is at least 140 dp tall and can grow taller with the text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
        placeholder = { Text(placeholder, color = InkMuted) },
        shape = RoundedCornerShape(18.dp),
    )
}

@Composable
internal fun PhotoRecordEditor(
    photoPath: String?,
    comment: String,
    onCommentChange: (String) -> Unit,
    onTakePhoto: () -> Unit,
    onPickPhoto: () -> Unit,
) {
    // The file is decoded again only when the path changes. A path that cannot be decoded yields
    // null, so the image is skipped while the buttons still show.
    val bitmap = remember(photoPath) { photoPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = "记录的照片",
            modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onTakePhoto, modifier = Modifier.weight(1f), shape = appButtonShape) {
            // The retake label appears as soon as any photo path is set, even one that failed to
            // decode.
            Text(if (photoPath == null) "拍照" else "重拍")
        }
        OutlinedButton(onClick = onPickPhoto, modifier = Modifier.weight(1f), shape = appButtonShape) {
            Text("从相册选择")
        }
    }
    RecordTextField(comment, onCommentChange, "给这张照片写一句说明吧。")
}

/** Opens the camera into a fresh file under cache/camera, or asks for the camera permission first. */
internal fun requestCamera(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>?,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
) {
    // With the permission granted, a fresh random file under cache/camera is exposed through
    // FileProvider with an authority built from the package name. Its URI is stored before the
    // launch so the takePhoto callback can find it, and any failure in this block, such as from
    // getUriForFile, is dropped without a message.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        runCatching {
            val file = File(context.cacheDir, "camera/${UUID.randomUUID()}.jpg")
            file.parentFile?.mkdirs()
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            pendingCameraUri.value = uri
            takePhoto.launch(uri)
        }
    } else {
        // Without the permission, the launcher asks for it. When the launcher is null, as after a
        // grant, nothing happens.
        cameraPermission?.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Keeps the record on the device (audio and photo as local files) and, for stage "saved", sends
 * its text, transcript and photo comment into the growth review. A "draft" stays on the device.
 */
internal fun saveRecord(
    scope: CoroutineScope,
    localRepository: LocalRecordRepository,
    reviewCache: ReviewCacheStore,
    note: MutableState<String>,
    mode: MutableState<RecordMode>,
    photoPath: MutableState<String?>,
    message: MutableState<String?>,
    voiceTempFile: MutableState<File?>,
    existingAudioPath: MutableState<String?>,
    photoDescription: MutableState<String>,
    photoDescriptionAttempted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    reviewApi: ReviewApiClient,
    editingId: MutableState<String?>,
    photoComment: MutableState<String>,
    editingCreatedAt: MutableState<Long?>,
    targetDate: MutableState<LocalDate>,
    records: MutableState<List<RecordDraft>>,
    context: Context,
    deviceId: String,
    checkInApi: CheckInApiClient,
    showCheckInScheduledNotice: MutableState<Boolean>,
    stage: String,
) {
    // While a save is already running, this call does nothing, so a double tap does not write
    // twice.
    if (busy.value) return
    val currentMode = mode.value
    // Voice mode counts a typed note, a new recording or an audio file kept from before, so an
    // edited voice record with blank text can be saved again. Photo mode needs only a photo; its
    // comment may be blank.
    val empty = when (currentMode) {
        RecordMode.TEXT -> note.value.isBlank()
        RecordMode.VOICE -> note.value.isBlank() && voiceTempFile.value == null && existingAudioPath.value == null
        RecordMode.PHOTO -> photoPath.value == null
    }
    if (empty) {
        message.value = if (currentMode == RecordMode.PHOTO) "先拍一张或选一张照片吧。" else "先写下或说出一句话再保存吧。"
        return
    }
    // busy is raised before the coroutine starts and lowered both on the failure return and at the
    // end of the coroutine.
    busy.value = true
    message.value = null
    scope.launch {
        // Editing keeps the record's id and creation time. A new record gets a random id and the
        // chosen day at the current clock time, e.g. picking yesterday while the clock reads 21:30
        // gives yesterday at 21:30 in the device zone.
        val id = editingId.value ?: UUID.randomUUID().toString()
        val createdAt = editingCreatedAt.value
            ?: targetDate.value.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val draft = runCatching { withContext(Dispatchers.IO) {
            // A new recording is moved from its temporary file into the app's files under the record id.
            val audio = if (currentMode != RecordMode.VOICE) null else voiceTempFile.value?.let { temp ->
                val kept = File(context.filesDir, "record_audio/$id.wav")
                kept.parentFile?.mkdirs()
                // The file is overwritten, so a draft saved again with a new recording replaces
                // the file of the same id, and the temp file is removed after the copy. Outside
                // voice mode the whole expression is null, so a record switched away from voice
                // loses its audio path.
                temp.copyTo(kept, overwrite = true)
                temp.delete()
                kept.absolutePath
            } ?: existingAudioPath.value
            // Fields belonging to the other modes are blanked: a photo record keeps no note text,
            // and text and voice records keep no photo, comment or description. The save runs
            // inside the same IO block, so a write error lands in the getOrElse below.
            RecordDraft(
                id = id,
                mode = currentMode,
                createdAt = createdAt,
                status = stage,
                text = if (currentMode == RecordMode.PHOTO) "" else note.value.trim(),
                audioPath = audio,
                photoPath = if (currentMode == RecordMode.PHOTO) photoPath.value else null,
                photoComment = if (currentMode == RecordMode.PHOTO) photoComment.value.trim() else "",
                photoDescription = if (currentMode == RecordMode.PHOTO) photoDescription.value else "",
            ).also { localRepository.save(it) }
        } }.getOrElse {
            // On failure the editor fields stay as they were, so the user can retry.
            message.value = "保存失败了，请再试一次。"
            busy.value = false
            return@launch
        }
        // The shared list is reloaded from the repository rather than patched, so it matches what
        // was stored.
        records.value = withContext(Dispatchers.IO) { localRepository.load() }
        voiceTempFile.value = null
        // The moved recording becomes the existing audio, so a later draft save reuses the kept
        // file instead of the deleted temp file.
        existingAudioPath.value = draft.audioPath
        if (stage == "saved") {
            // Only the saved stage syncs, and only this one record. A thrown error counts as not
            // synced.
            val synced = runCatching { reviewApi.syncRecords(deviceId, listOf(draft)) }.isSuccess
            // The growth review reloads on its next visit; a failed send is retried by its refresh.
            reviewCache.markDirty()
            message.value = if (synced) "已存入成长回望。" else "已保存在本机，联网后会同步到成长回望。"
            // A check-in the duck has scheduled is announced under the card.
            showCheckInScheduledNotice.value = synced && runCatching { checkInApi.pending(deviceId) != null }.getOrDefault(false)
            // After a final save the editor is emptied and the editing id is dropped, so the next
            // save creates a new record; the mode and the target day are kept.
            note.value = ""
            photoPath.value = null
            photoComment.value = ""
            photoDescription.value = ""
            photoDescriptionAttempted.value = false
            existingAudioPath.value = null
            editingId.value = null
            editingCreatedAt.value = null
        } else {
            // A draft keeps its id and creation time, so saving it again overwrites the same
            // record, and its content stays in the editor.
            message.value = "草稿已保存在本机。"
            editingId.value = id
            editingCreatedAt.value = createdAt
        }
        // Both branches reach this point and release the guard checked at the top.
        busy.value = false
    }
}
