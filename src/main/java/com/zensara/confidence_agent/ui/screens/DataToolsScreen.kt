/*
 * Lays out the data tools page as a lazy list of cards: demo-data buttons that call back to the
 * caller, a stress-trend card, an export and delete card, and a button to restart onboarding.
 * Remote work goes through runDataTask, which marks busy, clears the notice and then fills it with
 * the task's returned text or its error. exportData writes the repository's JSON export to a file.
 * The delete dialog erases this device's history and drops any loaded stress report.
 * StressTrendWithAxes draws trend points on a four-row level grid above one date label per point.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.StressTrendPoint
import com.zensara.confidence_agent.data.remote.StressTrendReport
import com.zensara.confidence_agent.data.repository.DataManagementRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Demo data, the 7-day stress trend, export and deletion of this device's history, onboarding again. */
@Composable
fun DataToolsScreen(
    state: GrowthUiState,
    onCreateExamWeekDemo: () -> Unit,
    onCreateExampleDemo: () -> Unit,
    onClearDemo: () -> Unit,
    onOpenReport: (StressAlertDetail) -> Unit,
    onRestartOnboarding: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Read once per composition and used by the stress card, export and deletion.
    val deviceId = remember { DeviceIdStore(context).get() }
    val scope = rememberCoroutineScope()
    val repository = remember { DataManagementRepository() }
    val localRecords = remember { LocalRecordRepository(context) }
    val reviewApi = remember { ReviewApiClient() }
    val stressApi = remember { StressApiClient() }
    val notice = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val stressNotice = remember { mutableStateOf<String?>(null) }
    val preparingStress = remember { mutableStateOf(false) }
    val stressReport = remember { mutableStateOf<StressTrendReport?>(null) }
    // The demo buttons lock while the growth state is loading or refreshing.
    val demoBusy = state.isLoading || state.isRefreshing
    // Back always closes this page.
    BackHandler(onBack = onClose)
    LazyColumn(
        Modifier.fillMaxSize().background(Cream).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("返回") }
                Text("数据工具", style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            WarmCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                    SectionHeading("演示数据")
                    Text("演示记录只用于体验成长回望，不参与压力分析。", color = InkMuted)
                    state.notice?.let { Text(it, color = SageDark) }
                    Button(
                        onClick = onCreateExamWeekDemo,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !demoBusy,
                        shape = appButtonShape,
                        colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                    ) { Text("生成考试周演示") }
                    OutlinedButton(onClick = onCreateExampleDemo, modifier = Modifier.fillMaxWidth(), enabled = !demoBusy, shape = appButtonShape) {
                        Text("生成示例演示")
                    }
                    TextButton(onClick = onClearDemo, modifier = Modifier.fillMaxWidth(), enabled = !demoBusy) { Text("清除演示数据") }
                }
            }
        }
        item {
            WarmCard {
                DataToolsWarmCardContent(
                    scope, localRecords, stressNotice, preparingStress, busy, reviewApi, deviceId, stressApi, stressReport, onOpenReport,
                )
            }
        }
        item { DataToolsItemContent(notice, busy, scope, repository, context, deviceId, showDeleteConfirmation)(this) }
        item {
            WarmCard {
                Column(Modifier.padding(20.dp)) {
                    SectionHeading("重新开始")
                    TextButton(onClick = onRestartOnboarding, modifier = Modifier.fillMaxWidth()) { Text("重新填写引导问题") }
                }
            }
        }
    }
    if (showDeleteConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation.value = false },
            title = { Text("清空当前设备历史？") },
            text = { Text("云端保存的记录、对话、打卡、压力提醒和问卷回答都会删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmation.value = false
                    runDataTask(scope, busy, notice) {
                        // The dialog closes before the task starts. The loaded report is dropped
                        // only after the delete call returns, so a failed delete keeps it.
                        repository.delete(deviceId)
                        stressReport.value = null
                        "已清空当前设备的云端历史。"
                    }
                }) { Text("确认清空") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Exports the last 30 days (range) or the whole history into a JSON file in the app's files and
 * names the file in the notice.
 */
internal fun exportData(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    repository: DataManagementRepository,
    deviceId: String,
    context: Context,
    range: Boolean,
) = runDataTask(scope, busy, notice) {
    val to = LocalDate.now()
    // Going back 29 days gives a 30-day range that counts today: if today is the 30th of a month,
    // the range starts on the 1st.
    val from = to.minusDays(29)
    val data = if (range) repository.export(deviceId, from, to) else repository.export(deviceId)
    // Falls back to internal files when external storage is not available and getExternalFilesDir
    // returns null.
    val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports").apply { mkdirs() }
    // The whole-history name carries only today's date, so a second full export on the same day
    // overwrites the first.
    val file = File(dir, if (range) "history-$from-$to.json" else "history-all-$to.json")
    // Written with an indent of two spaces. The notice counts the "records" array, or shows 0 when
    // it is missing.
    file.writeText(data.toString(2))
    "已导出 ${data.optJSONArray("records")?.length() ?: 0} 条记录${if (range) "（$from 至 $to）" else ""}：${file.absolutePath}"
}

private fun runDataTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    task: suspend () -> String,
) {
    // Set before launching, so the buttons lock at once and an old notice disappears.
    busy.value = true
    notice.value = null
    scope.launch {
        try {
            notice.value = task()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen is not shown as a failure; the
            // finally block still clears busy.
            throw e
        } catch (e: Exception) {
            // Any other error shows its message, or a generic text when it has none.
            notice.value = e.message ?: "操作失败，请稍后再试。"
        } finally {
            busy.value = false
        }
    }
}

/** Levels on the y axis (grey "暂无" at the bottom for days without data), dates on the x axis. */
@Composable
internal fun StressTrendWithAxes(points: List<StressTrendPoint>) {
    // A level's index plus one is its row: steady 1, watch 2, high 3. Any other value, including
    // none, gives 0, the grey 暂无 row.
    val levels = listOf("steady", "watch", "high")
    Row(Modifier.fillMaxWidth().height(150.dp)) {
        // The 20 dp bottom padding matches the date row, so the labels line up with the canvas
        // rows only.
        Column(Modifier.fillMaxHeight().padding(end = 6.dp, bottom = 20.dp), verticalArrangement = Arrangement.SpaceAround) {
            // Listed top to bottom, matching rows 3 down to 0.
            listOf("较高", "留意", "平稳", "暂无").forEach { Text(it, color = InkMuted, style = MaterialTheme.typography.labelSmall) }
        }
        Column(Modifier.weight(1f)) {
            Canvas(Modifier.fillMaxWidth().weight(1f)) {
                // Four equal rows: three levels plus the no-data row.
                val rowHeight = size.height / 4
                // The minimum of one avoids dividing by zero when there are no points.
                val step = size.width / points.size.coerceAtLeast(1)
                drawLine(InkMuted, Offset(0f, 0f), Offset(0f, size.height), 2f)
                drawLine(InkMuted, Offset(0f, size.height), Offset(size.width, size.height), 2f)
                var last: Offset? = null
                points.forEachIndexed { index, point ->
                    val level = levels.indexOf(point.level) + 1
                    // Each point sits in the middle of its column and its row. With a height of
                    // 120, a rowHeight of 30 puts a "high" point at y 15 and a no-data point at y
                    // 105.
                    val at = Offset(step * (index + 0.5f), size.height - rowHeight * (level + 0.5f))
                    if (level > 0) {
                        // Only points with data are joined, so a no-data day is bridged by a line
                        // from the previous data point to the next one.
                        last?.let { drawLine(SageDark, it, at, 4f) }
                        last = at
                    }
                    // No-data days still get a grey dot in the bottom row.
                    drawCircle(if (level > 0) SageDark else Color.LightGray, 8f, at)
                }
            }
            Row(Modifier.fillMaxWidth().height(20.dp)) {
                points.forEach {
                    // Keeps the last five characters of each date; equal weights put each label
                    // under its point's column.
                    Text(it.date.takeLast(5), Modifier.weight(1f), color = InkMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
