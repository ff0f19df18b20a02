/*
 * Supplies two Compose card bodies as ColumnScope content. TrustedContactCardContent returns a
 * lambda showing one contact with a masked phone, an edit button and a status line, and that
 * button writes the selected person and the page name into caller-owned state.
 * WellbeingCardContent reads caller-owned state for the chosen range, a loading flag and a history
 * JSON object. Its range chips write only the day count, while the chart and coverage text are
 * drawn from whatever history currently holds.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import org.json.JSONArray
import org.json.JSONObject

/**
 * The status text is picked in priority order, so needsConsentUpdate beats the emergency flags.
 * For example, emergencyEnabled true, enabled false and needsConsentUpdate false gives the paused
 * message.
 */
@Suppress("FunctionName")
internal fun TrustedContactCardContent(
    person: SupportPerson,
    enabled: Boolean,
    busy: MutableState<Boolean>,
    selected: MutableState<SupportPerson?>,
    page: MutableState<String>,
): @Composable ColumnScope.() -> Unit =
    {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WellbeingIcon(R.drawable.ic_wellbeing_heart_handshake)
            // weight(1f) gives the text column all space left after the icon and button, which
            // keeps the button at the row's end.
            Column(Modifier.weight(1f)) {
                Text("${person.name} · ${person.relationship}", style = MaterialTheme.typography.titleMedium)
                // The raw phone number is never rendered here, only its masked form.
                Text(maskContactPhone(person.phone), color = InkMuted)
            }
            // remember(person) keeps one click lambda across recompositions and rebuilds it when
            // the person changes, so the captured contact stays current. The button is disabled
            // while busy is true.
            TextButton(onClick = remember(person) {
                {
                    selected.value = person
                    page.value = "editor"
                }
            }, enabled = !busy.value) { Text("编辑") }
        }
        Text(
            if (person.needsConsentUpdate) {
                "请编辑并确认新版提醒说明"
            } else if (person.emergencyEnabled && enabled) {
                "紧急提醒已授权 · 按支持场景匹配"
            } else if (person.emergencyEnabled) {
                "紧急提醒已暂停"
            } else {
                "仅保存联系方式"
            },
            color = SageDark,
            style = MaterialTheme.typography.labelMedium,
        )
    }

/**
 * Holds state owned by the caller and writes back only to days.
 */
internal class WellbeingCardContent(
    private val days: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val history: MutableState<JSONObject?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's
     * content, for example via with(card) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified keeps the drawable's own colours, and a null description treats
            // the icon as decorative next to the title.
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

        // A chip shows as selected when days equals its value, and tapping it stores that value.
        // For example, days = 30 highlights the middle chip. All chips are disabled while loading
        // is true.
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
                            // The single line and the disabled wrapping stop short labels from
                            // breaking inside the narrow chips.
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

        // If history is null, or "points" is missing or not an array, an empty JSONArray is used,
        // so PressureChart always gets an array.
        val points = history.value?.optJSONArray("points") ?: JSONArray()
        PressureChart(points)
        // Coverage falls back to 0 when history is null or the key is absent. The denominator is
        // the selected range, not the points count, so coverage 5 with days 7 reads "已记录 5 / 7 天".
        Text(
            text = "已记录 " + (history.value?.optInt("coverage") ?: 0) + " / " +
                days.value + " 天 · 空白表示未记录",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
