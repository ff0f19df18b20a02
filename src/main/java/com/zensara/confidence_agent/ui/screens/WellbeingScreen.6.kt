package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.remote.nullableScore
import com.zensara.confidence_agent.ui.theme.inkMuted
import org.json.JSONArray

// Draws the pressure points as a trend line with score-coloured circles on a canvas,
// and shows the start and end dates under the chart.
@Composable
private fun PressureChart(points: JSONArray) {
    val values = (0 until points.length()).map { index ->
        points.getJSONObject(index).nullableScore("score")
    }
    Row(verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.height(160.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            listOf("100", "50", "0").forEach { label ->
                Text(label, style = MaterialTheme.typography.labelSmall, color = inkMuted)
            }
        }
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(160.dp)
                .padding(start = 10.dp, top = 6.dp, bottom = 6.dp)
                .semantics {
                    // Only non-null scores are read aloud. With none, the fallback message is
                    // used.
                    contentDescription = values
                        .mapIndexedNotNull { index, score ->
                            score?.let { "${points.getJSONObject(index).optString("date")}，压力$it" }
                        }
                        .joinToString("；")
                        .ifBlank { "暂无压力趋势数据" }
                }
        ) {
            // These grid lines sit at the 100, 50 and 0 labels.
            listOf(0f, 0.5f, 1f).forEach { ratio ->
                drawLine(
                    color = Color(0xFFE3E7E1),
                    start = Offset(0f, size.height * ratio),
                    end = Offset(size.width, size.height * ratio),
                    strokeWidth = 1.dp.toPx()
                )
            }
            var previous: Offset? = null
            values.forEachIndexed { index, score ->
                if (score == null) { previous = null; return@forEachIndexed }
                // X spreads points evenly by index and y puts 100 at the top. With 5 points, index
                // 2 lands at half the width, and a score of 75 sits a quarter of the way down.
                // coerceAtLeast(1) stops a single point from dividing by zero.
                val point = Offset(
                    size.width * index / (values.size - 1).coerceAtLeast(1),
                    size.height * (1 - score / 100f)
                )
                previous?.let {
                    drawLine(Color(0xFF6B968E), it, point, 2.dp.toPx())
                }
                // Past 30 points the dots shrink so they don't overlap.
                drawCircle(scoreColor(score), if (values.size > 30) 2.dp.toPx() else 4.dp.toPx(), point)
                previous = point
            }
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        // optJSONObject returns null for an index out of range, so an empty array shows blank
        // dates instead of throwing.
        Text(points.optJSONObject(0)?.optString("date").orEmpty(), style = MaterialTheme.typography.labelSmall)
        Text(points.optJSONObject(points.length() - 1)?.optString("date").orEmpty(), style = MaterialTheme.typography.labelSmall)
    }
}
