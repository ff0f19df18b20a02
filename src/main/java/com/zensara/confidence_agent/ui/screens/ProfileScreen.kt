/*
 * Renders the profile screen: a greeting, the voice-reading preferences, a settings card, a forced
 * refresh button, and two dialogs. One dialog handles widget privacy and the other shows help
 * resources along with the server address. ProfileScreen owns all the mutable state and hands the
 * same MutableState objects to ProfileScreenSettingsContent and WidgetPrivacyDialog, so a change
 * made in one is seen by the other on the next recomposition. Voice preferences are not stored
 * here; each control builds a changed copy and passes it up through the callback. Widget changes
 * go through WidgetPrivacyStore, which is read back with snapshot() after each change, and
 * WidgetUpdater is asked to redraw the widgets.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.preferences.VoicePreferences
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.widget.WidgetPrivacyStore
import com.zensara.confidence_agent.widget.WidgetSnapshot
import com.zensara.confidence_agent.widget.WidgetUpdater
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Takes the name and the voice preferences from the caller and reports changes and navigation
 * through callbacks. The only state it writes itself is the remembered dialog, widget and
 * server-address state below, which lasts as long as this screen stays in composition.
 */
@Composable
fun ProfileScreen(
    contentPadding: PaddingValues,
    preferredName: String,
    voicePreferences: VoicePreferences,
    onVoicePreferencesChanged: (VoicePreferences) -> Unit,
    onOpenMemoryCenter: () -> Unit,
    onOpenSupportCircle: () -> Unit,
    onOpenDataTools: () -> Unit,
    onOpenExperienceFeedback: () -> Unit,
    onForceRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stores are built once per composition of the screen from the application context, not
    // the activity, and are reused across recompositions.
    val widgetPrivacy = remember { WidgetPrivacyStore(context.applicationContext) }
    val localRecordRepository = remember { LocalRecordRepository(context.applicationContext) }
    // Widget state starts empty: not allowed, no preview, no records, and automatic choice for
    // both widgets. Nothing in this function loads it; the same objects go to the settings content
    // and to the dialog, which read and write them.
    val widgetAllowed = remember { mutableStateOf(false) }
    val widgetPreview = remember { mutableStateOf<WidgetSnapshot?>(null) }
    val widgetRecords = remember { mutableStateOf<List<RecordDraft>>(emptyList()) }
    val todayWidgetRecordId = remember { mutableStateOf<String?>(null) }
    val monthWidgetRecordId = remember { mutableStateOf<String?>(null) }
    // This function only ever clears the two dialog flags, on close; they are handed to the
    // settings content together with the rest of the state.
    val showWidgetPrivacy = remember { mutableStateOf(false) }
    // The address field starts blank and is refilled from ServerEndpoint only after a successful
    // save. serverStatus holds the last save result or validation message.
    val serverAddress = remember { mutableStateOf("") }
    val serverStatus = remember { mutableStateOf<String?>(null) }
    val showHelpResources = remember { mutableStateOf(false) }
    // Set by the refresh button and never cleared in this function, so the notice stays until the
    // screen leaves composition.
    val refreshNotice = remember { mutableStateOf<String?>(null) }

    // The scaffold padding is applied first, then scrolling, then the fixed inner padding, so the
    // inner spacing scrolls together with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("我的", style = MaterialTheme.typography.headlineMedium)
        Text("你好，$preferredName", color = InkMuted, style = MaterialTheme.typography.bodyLarge)
        WarmCard {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeading("语音偏好")
                VoicePreferencesContent(voicePreferences, onVoicePreferencesChanged)
            }
        }
        WarmCard {
            ProfileScreenSettingsContent(
                onOpenMemoryCenter = onOpenMemoryCenter,
                onOpenSupportCircle = onOpenSupportCircle,
                widgetPrivacy = widgetPrivacy,
                localRecordRepository = localRecordRepository,
                onOpenDataTools = onOpenDataTools,
                onOpenFeedback = onOpenExperienceFeedback,
                widgetAllowed = widgetAllowed,
                widgetPreview = widgetPreview,
                widgetRecords = widgetRecords,
                todayWidgetRecordId = todayWidgetRecordId,
                monthWidgetRecordId = monthWidgetRecordId,
                showWidgetPrivacy = showWidgetPrivacy,
                serverAddress = serverAddress,
                serverStatus = serverStatus,
                showHelpResources = showHelpResources
            )
        }
        // onForceRefresh returns Unit, so the notice is set straight after the call without
        // waiting for any result.
        OutlinedButton(
            onClick = {
                onForceRefresh()
                refreshNotice.value = "已刷新，最新内容会显示在各页面"
            },
            shape = appButtonShape,
            modifier = Modifier.fillMaxWidth()
        ) { Text("强制刷新") }
        refreshNotice.value?.let { Text(it, color = InkMuted, style = MaterialTheme.typography.bodySmall) }
    }

    // The widget dialog is composed only while its flag is set. Closing it clears the flag and
    // asks WidgetUpdater to redraw the widgets.
    if (showWidgetPrivacy.value) {
        WidgetPrivacyDialog(
            widgetPrivacy, widgetAllowed, widgetPreview, widgetRecords,
            todayWidgetRecordId, monthWidgetRecordId
        ) {
            showWidgetPrivacy.value = false
            // This runs on the screen's scope, which outlives the dialog. Any failure of the
            // refresh is swallowed by runCatching and not shown.
            scope.launch { runCatching { WidgetUpdater.refreshGrowthWidgets(context.applicationContext) } }
        }
    }
    // The help dialog also carries the server address editor. Tapping outside or pressing close
    // only hides it and keeps whatever was typed.
    if (showHelpResources.value) {
        AlertDialog(
            onDismissRequest = { showHelpResources.value = false },
            title = { Text("帮助与求助资源") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("如果你正处在危险中，或有伤害自己的念头，请立即拨打 110 / 120，或联系身边信任的人。")
                    Text("服务地址", style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = serverAddress.value,
                        onValueChange = { serverAddress.value = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    serverStatus.value?.let { Text(it, color = InkMuted, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val address = serverAddress.value.trim()
                    if (address.startsWith("http://") || address.startsWith("https://")) {
                        ServerEndpoint.set(context, address)
                        serverAddress.value = ServerEndpoint.current()
                        serverStatus.value = "已切换到：${ServerEndpoint.current()}"
                    } else {
                        // Anything else, including a blank field, gets this message, and
                        // ServerEndpoint is left unchanged.
                        serverStatus.value = "地址需以 http:// 或 https:// 开头"
                    }
                }) { Text("保存地址") }
            },
            dismissButton = { TextButton(onClick = { showHelpResources.value = false }) { Text("关闭") } }
        )
    }
}

/**
 * Holds no state of its own. Each control sends onChanged a copy with one field changed, and the
 * UI only moves once the caller passes the new value back in.
 */
@Composable
private fun VoicePreferencesContent(
    preferences: VoicePreferences,
    onChanged: (VoicePreferences) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("自动朗读回复", Modifier.weight(1f))
        Switch(checked = preferences.autoSpeak, onCheckedChange = { onChanged(preferences.copy(autoSpeak = it)) })
    }
    Text("语速 ${"%.1f".format(preferences.speechRate)}", color = InkMuted)
    // With steps = 14, the range 0.5 to 2.0 has 16 stops 0.1 apart. The rounding snaps any drag
    // value to one decimal, e.g. 1.2999 becomes 12.999, rounds to 13 and is stored as 1.3, which
    // matches the one-decimal label.
    Slider(
        value = preferences.speechRate,
        onValueChange = { onChanged(preferences.copy(speechRate = (it * 10).roundToInt() / 10f)) },
        valueRange = 0.5f..2.0f,
        steps = 14
    )
    Text("音调 ${"%.1f".format(preferences.pitch)}", color = InkMuted)
    // Uses the same range, stops and one-decimal snapping as the speech rate slider.
    Slider(
        value = preferences.pitch,
        onValueChange = { onChanged(preferences.copy(pitch = (it * 10).roundToInt() / 10f)) },
        valueRange = 0.5f..2.0f,
        steps = 14
    )
}

/**
 * Every change in this dialog is written to WidgetPrivacyStore first, and the preview is then
 * re-read with snapshot(), so the preview always shows what the store reports rather than local
 * guesses.
 */
@Composable
private fun WidgetPrivacyDialog(
    widgetPrivacy: WidgetPrivacyStore,
    widgetAllowed: MutableState<Boolean>,
    widgetPreview: MutableState<WidgetSnapshot?>,
    widgetRecords: MutableState<List<RecordDraft>>,
    todayWidgetRecordId: MutableState<String?>,
    monthWidgetRecordId: MutableState<String?>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so a refresh started by the
    // switch can be cut short if the dialog closes. The close handler in ProfileScreen then
    // refreshes again on the longer-lived screen scope.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("隐私与权限") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("允许桌面小组件展示成长内容", Modifier.weight(1f))
                    // The store is written before the local flag. The preview is taken at once and
                    // again after the widget refresh, so it shows the store's view both before and
                    // after the refresh fills in data.
                    Switch(checked = widgetAllowed.value, onCheckedChange = {
                        widgetPrivacy.setAllowed(it)
                        widgetAllowed.value = it
                        widgetPreview.value = widgetPrivacy.snapshot()
                        // Allowing fills the widgets' data from the server and the saved records.
                        scope.launch {
                            // A failed refresh is swallowed, and the second snapshot is still
                            // taken.
                            runCatching { WidgetUpdater.refreshGrowthWidgets(context.applicationContext) }
                            widgetPreview.value = widgetPrivacy.snapshot()
                        }
                    })
                }
                Text("小组件预览", style = MaterialTheme.typography.titleSmall)
                val preview = widgetPreview.value
                // A null preview shows the note about widgets showing only a hint, instead of an
                // empty card.
                if (preview == null) {
                    Text("未允许时，小组件只显示提示，不展示任何成长内容。", color = InkMuted)
                } else {
                    WarmCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("今日成长 · ${preview.todayCount} 条线索", style = MaterialTheme.typography.labelLarge)
                            Text(preview.todayText, maxLines = 2)
                            // monthDays.size counts the days listed in the snapshot, e.g. three
                            // entries show as 3 days.
                            Text(
                                preview.monthTitle + " · " + preview.monthDays.size + " 天有足迹",
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(preview.monthText, maxLines = 2)
                        }
                    }
                }
                // The record choices appear only when widgetRecords is non-empty; ProfileScreen
                // starts it empty, and this dialog never fills it.
                if (widgetRecords.value.isEmpty()) {
                    Text("还没有已保存的记录，小组件会展示成长回望的内容。", color = InkMuted)
                } else {
                    // Picking a row writes the id to the store, with null meaning automatic
                    // choice, then re-reads the preview so it reflects the choice.
                    WidgetRecordChoice("今日小组件展示", widgetRecords.value, todayWidgetRecordId) {
                        widgetPrivacy.selectTodayRecord(it)
                        widgetPreview.value = widgetPrivacy.snapshot()
                    }
                    WidgetRecordChoice("本月小组件展示", widgetRecords.value, monthWidgetRecordId) {
                        widgetPrivacy.selectMonthRecord(it)
                        widgetPreview.value = widgetPrivacy.snapshot()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } }
    )
}

/**
 * The list gets an extra first entry with a null id for automatic choice, followed by one entry
 * per record. selectedId is set before onSelect, so the radio marks move whatever the callback
 * does.
 */
@Composable
private fun WidgetRecordChoice(
    label: String,
    records: List<RecordDraft>,
    selectedId: MutableState<String?>,
    onSelect: (String?) -> Unit
) {
    Text(label, style = MaterialTheme.typography.titleSmall)
    // The formatter is created once per composition of this list rather than once per row.
    val formatter = remember { DateTimeFormatter.ofPattern("MM 月 dd 日") }
    (listOf<RecordDraft?>(null) + records).forEach { record ->
        val id = record?.id
        // The whole row is the click target. The RadioButton gets onClick = null, so it only shows
        // the state and does not handle the same click a second time.
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(selectedId.value == id) {
                    selectedId.value = id
                    onSelect(id)
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = selectedId.value == id, onClick = null)
            // The label is the record date in the device time zone, then the first 20 characters
            // of its text, else its photo comment, else a placeholder. For example, blank text
            // with a comment reading "sunset walk" gives the date followed by "sunset walk".
            Text(
                if (record == null) "自动选择" else formatter.format(
                    Instant.ofEpochMilli(record.createdAt).atZone(ZoneId.systemDefault())
                ) + " · " + record.text.ifBlank { record.photoComment }.ifBlank { "（无文字）" }.take(20),
                Modifier.padding(start = 8.dp),
                maxLines = 1
            )
        }
    }
}
