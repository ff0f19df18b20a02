package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.ui.theme.inkMuted

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared state: days is the selected range, loading disables the range chips, and history is the
 * loaded JSON, null before any load.
 */
private class WellbeingCardContent(
    private val days: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val history: MutableState<JSONObject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon beside the title; Color.Unspecified keeps the drawable's own colours
            // instead of the content tint.
            Icon(
                painter = painterResource(R.drawable.ic_wellbeing_chart_no_axes_combined),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Unspecified,
            )
            Text(
                text = "压力变化",
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The range chips cannot be tapped while loading is true, so the range stays fixed during
        // a load.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Range options in days
            listOf(
                7 to "一周",
                30 to "一月",
                365 to "一年",
            ).forEach { (value, label) ->
                FilterChip(
                    selected = days.value == value,
                    onClick = { days.value = value },
                    enabled = !loading.value,
                    label = {
                        Box(
                            modifier = Modifier.heightIn(min = 24.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Each chip label stays on a single line.
                            Text(
                                text = label,
                                maxLines = 1,
                                softWrap = false,
                                textAlign = TextAlign.Start,
                            )
                        }
                    },
                )
            }
        }

        // A null history or a missing "points" key yields an empty array, so the chart still
        // renders.
        val points = history.value?.optJSONArray("points") ?: JSONArray()
        PressureChart(points)
        // Coverage falls back to 0 when absent; 5 recorded days in a week reads "已记录 5 / 7 天".
        Text(
            text = "已记录 " + (history.value?.optInt("coverage") ?: 0) + " / " +
                days.value + " 天 · 空白表示未记录",
            color = inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
