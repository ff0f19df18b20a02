package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark

/**
 * Returns the card body as a ColumnScope lambda for the caller's Column. In the status line a
 * pending consent update wins over every other state. With emergencyEnabled, it reads authorised
 * only when enabled is also true, and paused otherwise.
 */
@Suppress("FunctionName")
internal fun WellbeingCardContent(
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
            Column(Modifier.weight(1f)) {
                Text("${person.name} · ${person.relationship}", style = MaterialTheme.typography.titleMedium)
                // The phone is always shown through maskContactPhone, never as the raw value.
                Text(maskContactPhone(person.phone), color = InkMuted)
            }
            // Keyed on person, so the handler is rebuilt only when this card's person changes.
            // Editing is blocked while busy is true.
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
