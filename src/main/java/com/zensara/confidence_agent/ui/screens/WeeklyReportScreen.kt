package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.model.OriginalRecord
import com.zensara.confidence_agent.data.remote.GrowthEvent
import com.zensara.confidence_agent.data.remote.ReviewSummary
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.time.format.TextStyle
import java.util.Locale

/** The week's review, its days and the records behind it; the growth clip is made from here. */
@Composable
fun WeeklyReportScreen(
    review: ReviewSummary?,
    dayReviews: List<DailyReviewEntry>,
    weekEvents: List<GrowthEvent>,
    onClose: () -> Unit,
    onOpenVideoStudio: () -> Unit,
) {
    BackHandler(onBack = onClose)
    val days = dayReviews.map { it.date }.toSet()
    val originals = weekEvents.filter { it.kind == "record" && it.date in days }.sortedBy { it.occurredAt }.map {
        OriginalRecord(
            date = "${it.date.monthValue}/${it.date.dayOfMonth}",
            weekday = it.date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINA),
            content = it.excerpt.ifBlank { it.title },
        )
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("‹ 返回") }
                Text("成长周报", style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            WarmCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ReviewBody(review, "这一周还没有可回望的内容。")
                    Button(
                        onClick = onOpenVideoStudio,
                        enabled = review?.sourceEventIds?.isNotEmpty() == true,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = appButtonShape,
                        colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                    ) { Text("做一支成长小片") }
                }
            }
        }
        if (dayReviews.any { it.review?.mood != null }) {
            item { MoodStrip(dayReviews.map { DailyMood(it.date, moodBand(it.review?.mood)) }) }
        }
        item { SectionHeading("这一周的每一天") }
        items(dayReviews.filter { it.review != null }, key = { it.date.toEpochDay() }) { entry ->
            WarmCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(dayLabel(entry.date), color = InkMuted)
                    ReviewBody(entry.review, "")
                }
            }
        }
        if (originals.isNotEmpty()) {
            item { SectionHeading("原始记录") }
            items(originals) { original ->
                Column {
                    Text("${original.date} ${original.weekday}", color = InkMuted, style = MaterialTheme.typography.bodySmall)
                    Text(original.content)
                }
            }
        }
    }
}
