/*
 * Renders the profile screen's settings list with one row per entry of
 * FakeConfidenceRepository.settings, each showing a circular icon, a title, a subtitle and a
 * trailing chevron. A tap on an entry whose title matches one of six fixed labels either calls a
 * navigation callback from the caller or fills the caller's MutableState holders and then raises a
 * dialog flag. This composable only writes those holders, so the caller must read them to show the
 * privacy or help dialogs. Dividers separate the rows, but none follows the last one.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.repository.FakeConfidenceRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.components.noRippleClickable
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SagePale
import com.zensara.confidence_agent.widget.WidgetPrivacyStore
import com.zensara.confidence_agent.widget.WidgetSnapshot

/**
 * Extension on ColumnScope, so it is called inside a caller's Column. Every MutableState parameter
 * is written here and never read.
 */
@Composable
internal fun ColumnScope.ProfileScreenSettingsContent(
    onOpenMemoryCenter: () -> Unit,
    onOpenSupportCircle: () -> Unit,
    widgetPrivacy: WidgetPrivacyStore,
    localRecordRepository: LocalRecordRepository,
    onOpenDataTools: () -> Unit,
    onOpenFeedback: () -> Unit,
    widgetAllowed: MutableState<Boolean>,
    widgetPreview: MutableState<WidgetSnapshot?>,
    widgetRecords: MutableState<List<RecordDraft>>,
    todayWidgetRecordId: MutableState<String?>,
    monthWidgetRecordId: MutableState<String?>,
    showWidgetPrivacy: MutableState<Boolean>,
    serverAddress: MutableState<String>,
    serverStatus: MutableState<String?>,
    showHelpResources: MutableState<Boolean>
) {
    Column {
        FakeConfidenceRepository.settings.forEachIndexed { index, item ->
            // Only entries with a known action react to taps
            val clickable = item.title == "记忆中心" ||
                item.title == "支持圈" ||
                item.title == "隐私与权限" ||
                item.title == "数据导出" ||
                item.title == "评价与建议" ||
                item.title == "帮助与求助资源"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable(clickable) {
                        // Dispatch matches on the exact title text, so a renamed title in settings
                        // must be changed both here and in the clickable check above, or the row
                        // stops responding.
                        when (item.title) {
                            "隐私与权限" -> {
                                // This branch reloads every widget-related holder from the privacy
                                // store and the record repository before the show flag is set on
                                // the last step. The dialog therefore opens with current values,
                                // not ones left from an earlier opening.
                                widgetAllowed.value = widgetPrivacy.isAllowed()
                                widgetPreview.value = widgetPrivacy.snapshot()
                                // Only records whose status equals "saved" are offered. For
                                // example, three loaded records with statuses saved, draft and
                                // saved yield two choices.
                                widgetRecords.value = localRecordRepository.load()
                                    .filter { it.status == "saved" }
                                todayWidgetRecordId.value = widgetPrivacy.selectedTodayRecordId()
                                monthWidgetRecordId.value = widgetPrivacy.selectedMonthRecordId()
                                showWidgetPrivacy.value = true
                            }
                            "帮助与求助资源" -> {
                                // Both the editable address and the status line are seeded from
                                // the current endpoint on every tap, which discards any edit left
                                // from a previous opening.
                                serverAddress.value = ServerEndpoint.current()
                                serverStatus.value = "当前使用：${ServerEndpoint.current()}"
                                showHelpResources.value = true
                            }
                            "评价与建议" -> onOpenFeedback()
                            "支持圈" -> onOpenSupportCircle()
                            "数据导出" -> onOpenDataTools()
                            "记忆中心" -> onOpenMemoryCenter()
                            else -> Unit
                        }
                    }
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(SagePale, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The title doubles as the icon's content description for accessibility
                    // services.
                    Image(
                        painter = painterResource(item.iconRes),
                        contentDescription = item.title,
                        modifier = Modifier.size(25.dp)
                    )
                }
                // weight(1f) gives the text column all remaining row width, which keeps the
                // chevron pinned to the row's end.
                Column(
                    modifier = Modifier
                        .padding(start = 14.dp)
                        .weight(1f)
                ) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = item.subtitle,
                        color = InkMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = "›",
                    color = InkMuted,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // With five entries lastIndex is 4, so dividers are drawn only after indices 0 to 3.
            // An empty list draws no rows and no dividers.
            if (index < FakeConfidenceRepository.settings.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = MaterialTheme.colorScheme.outline
                )
            }
        }
    }
}
