/*
 * Renders a card body that lets the user ask for a seven-day stress trend and then shows the
 * result. The caller owns all state through the MutableState holders, so this composable only
 * reads them to decide what to draw. The button hands those same holders, plus the scope,
 * repository, API clients and device id, to ViewStressTrendAction, which builds the click handler.
 * Once stressReport is non-null, the card shows an overall label, counts, a chart, per-day lines
 * and up to five source excerpts. When the report has an alert, it also shows a button that passes
 * the alert to onOpenReport.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.StressTrendReport
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DataToolsWarmCardContent(
    scope: CoroutineScope,
    localRecords: LocalRecordRepository,
    stressNotice: MutableState<String?>,
    preparingStress: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    reviewApi: ReviewApiClient,
    deviceId: String,
    stressApi: StressApiClient,
    stressReport: MutableState<StressTrendReport?>,
    onOpenReport: (StressAlertDetail) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        SectionHeading("我的压力趋势")
        Text(
            "查看近7天真实聊天与生活记录中的压力变化。无论是否触发提醒，都可以查看。",
            color = InkMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null stressNotice hides the notice line entirely.
        stressNotice.value?.let { Text(it, color = InkMuted) }
        // The spinner depends only on preparingStress and not on busy, so the two flags can
        // disagree about what is shown.
        if (preparingStress.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = SageDark,
            )
        }
        // ViewStressTrendAction runs on every recomposition to produce the onClick lambda.
        // Disabling the button while busy is true stops a second tap from starting overlapping
        // work.
        Button(
            onClick = ViewStressTrendAction(
                scope, busy, preparingStress, stressNotice, localRecords, reviewApi, deviceId, stressApi, stressReport,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !busy.value,
            shape = appButtonShape,
            colors = ButtonDefaults.buttonColors(containerColor = SageDark),
        ) { Text("查看最近 7 天趋势（不自动切换 AI）") }
        // Any level other than the three known strings falls to the else branch. That branch shows
        // the no-analysable-records wording, not the steady wording, so missing data is never
        // presented as calm.
        stressReport.value?.let { report ->
            val label = when (report.level) {
                "high" -> "近7天出现较明显的压力线索"
                "watch" -> "近7天出现一些压力线索"
                "steady" -> "已有记录中未见明显压力线索"
                else -> "近7天暂无可分析的文字记录"
            }
            Text(label, color = SageDark, style = MaterialTheme.typography.titleMedium)
            Text(
                "${report.recordCount} 条生活记录 · ${report.messageCount} 条用户对话 · ${report.observedDays} 天可分析",
                color = InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            StressTrendWithAxes(report.trend)
            Text(
                "平稳表示文字中未见明显压力线索；灰色点和“暂无”表示缺少可分析数据，不会按平稳计算。演示记录不参与分析。",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each day's level is mapped the same way as the overall label, and unrecognised
            // values show as no data. takeLast(5) keeps only the final five characters of the date
            // string.
            report.trend.forEach { point ->
                val pointLabel = when (point.level) {
                    "high" -> "压力较高"
                    "watch" -> "需要留意"
                    "steady" -> "平稳"
                    else -> "暂无数据"
                }
                Text(
                    "${point.date.takeLast(5)} · $pointLabel · ${point.recordCount} 条记录 / ${point.messageCount} 条对话",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (report.sources.isNotEmpty()) {
                SectionHeading("最近的记录依据")
                // At most five sources are listed. A sourceType of exactly "chat" is labelled as a
                // chat, and every other value is labelled as a record.
                report.sources.take(5).forEach { source ->
                    Text(
                        "${source.date.takeLast(5)} · ${if (source.sourceType == "chat") "聊天" else "记录"}：${source.excerpt}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The report button appears only when the report carries an alert detail, and a tap
            // passes that detail to onOpenReport.
            report.alert?.let { alert ->
                OutlinedButton(
                    onClick = { onOpenReport(alert) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = appButtonShape,
                ) { Text("查看提醒报告") }
            }
        }
    }
}
