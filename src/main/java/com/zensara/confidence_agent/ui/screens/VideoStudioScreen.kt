/*
 * The screen lists the review's events and has the server render them into a video clip saved
 * under the app's files directory. A successful clip can then be handed to the caller through
 * onVideoCreated or copied to a user-chosen document. Busy, notice and error state are shared by
 * the generate and save paths. The clip file drives both the generate button's label and whether
 * the share and save buttons appear.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.GrowthEvent
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.io.File
import kotlinx.coroutines.launch

/**
 * Makes a growth clip from the review's events: the server renders it from the events and
 * the file it sends is kept on the device, then handed to the community or saved as a copy.
 */
@Composable
fun VideoStudioScreen(
    reviewEvents: List<GrowthEvent>,
    sourceEventIds: Set<Long>,
    recordIds: Map<Long, String>,
    onClose: () -> Unit,
    onVideoCreated: (File) -> Unit,
) {
    // Back goes to onClose, the same as the back text button.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Null until a generation succeeds; later generations replace it with the newer file.
    val clip = remember { mutableStateOf<File?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // CreateDocument asks the user for a destination with the video/mp4 type. The callback gets a
    // null uri when the picker is dismissed, and then nothing is copied.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        val file = clip.value
        if (uri != null && file != null) scope.launch { saveVideoCopy(context, uri, file, notice, error) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("‹ 返回") }
                Text("成长小片", style = MaterialTheme.typography.titleLarge)
            }
            // The two counts can differ, since the cited source ids and the events going into the
            // clip are separate inputs.
            Text(
                "回望引用了 ${sourceEventIds.size} 条线索，这里的 ${reviewEvents.size} 条会放进小片。",
                color = InkMuted,
            )
        }
        // Items are keyed by event id, so ids must be unique within reviewEvents; LazyColumn
        // rejects duplicate keys.
        items(reviewEvents, key = { it.id }) { event ->
            val origin = when {
                // A chat event keeps the chat label even if its recordId is also in recordIds,
                // because this branch is checked first.
                event.kind == "chat" -> "对话"
                // Only membership among the map's keys is tested; the mapped string is not used
                // here.
                event.recordId in recordIds -> "我的记录"
                else -> "记录"
            }
            Text("${dayLabel(event.date)} · $origin", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            Text(event.title, maxLines = 2)
        }
        item {
            WarmCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionHeading("生成与分享")
                    if (busy.value) CircularProgressIndicator(color = SageDark)
                    // When both are set, the notice is listed before the error.
                    listOfNotNull(notice.value, error.value).forEach { Text(it, color = InkMuted) }
                    Button(
                        onClick = {
                            scope.launch {
                                // Clearing both messages before the request keeps an old success
                                // or failure from staying beside a new attempt.
                                busy.value = true
                                error.value = null
                                notice.value = null
                                // The millisecond timestamp gives each attempt its own file name,
                                // so a new generation does not overwrite the previous clip on
                                // disk.
                                val target = File(context.filesDir, "growth_clips/growth_clip_${System.currentTimeMillis()}.mp4")
                                runCatching {
                                    // A new client and device id store are made for each tap; the
                                    // client writes the rendered clip to target and returns a
                                    // file.
                                    ReviewApiClient().growthClip(
                                        DeviceIdStore(context).get(),
                                        reviewEvents,
                                        target,
                                    )
                                }.onSuccess {
                                    clip.value = it
                                    notice.value = "成长小片已生成。"
                                }.onFailure {
                                    // Removes whatever part of the target file was written before
                                    // the failure.
                                    target.delete()
                                    error.value = it.message ?: "生成失败，请稍后再试。"
                                }
                                // Clears the flag after either branch, which re-enables the
                                // generate, share and save buttons.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value && reviewEvents.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = appButtonShape,
                        colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                    ) { Text(if (clip.value == null) "生成成长小片" else "重新生成") }
                    // The share and save buttons appear only once a clip exists, and are disabled
                    // while a new one is being generated.
                    clip.value?.let { file ->
                        Button(
                            onClick = { onVideoCreated(file) },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                            shape = appButtonShape,
                        ) { Text("分享到社区") }
                        // The clip's own file name is offered as the suggested name for the saved
                        // copy.
                        OutlinedButton(
                            onClick = { saveLauncher.launch(file.name) },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                            shape = appButtonShape,
                        ) { Text("保存副本") }
                    }
                }
            }
        }
    }
}
