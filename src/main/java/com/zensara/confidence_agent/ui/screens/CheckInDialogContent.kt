/*
 * Renders a two-step daily check-in inside a scrollable column: step 0 picks a mood, step 1 picks
 * a pressure level, and the final button passes both to onSave. The step, mood and pressure states
 * are owned by the caller; this composable only reads and writes them. While busy is true, every
 * choice and button is inert, so nothing changes during a save.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark

@Composable
fun CheckInDialogContent(
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    step: MutableIntState,
    faces: List<Int>,
    mood: MutableState<Int?>,
    labels: List<String>,
    pressure: MutableState<Int?>,
    onSave: (Int, Int) -> Unit,
) {
Column(
modifier = Modifier
.verticalScroll(rememberScrollState())
.padding(22.dp),
verticalArrangement = Arrangement.spacedBy(18.dp),
horizontalAlignment = Alignment.Start
) {

Row(
modifier = Modifier.fillMaxWidth(),
horizontalArrangement = Arrangement.SpaceBetween,
verticalAlignment = Alignment.CenterVertically
) {
// The step index is zero-based, so step 0 shows "1 / 2".
Text("每日打卡  ${step.intValue + 1} / 2", color = SageDark, style = MaterialTheme.typography.labelLarge)
TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
}


Text(
if (step.intValue == 0) "今天的你，\n感觉怎样？" else "今天有多大压力？",
style = MaterialTheme.typography.headlineSmall
)


Text(
if (step.intValue == 0) "不用想太久，选最像此刻的感受。" else "心情和压力可以不同，按你的感受来。",
color = InkMuted,
style = MaterialTheme.typography.bodyMedium
)


// This code only ever sets step to 0 or 1, and any value other than 0 takes the pressure branch.
if (step.intValue == 0) {
WellbeingCard {
// Mood stores the face index, 0 (难受) to 4 (开心); labels must hold at least as many entries as
// faces or labels[i] throws.
faces.forEachIndexed { i, face ->
WellbeingChoice(labels[i], mood.value == i, { if (!busy) mood.value = i })
}
}
} else {
// Pressure is stored as i * 25, so the five labels map to 0, 25, 50, 75 and 100. For example, the
// third label (i = 2) stores 50. A preset value that is not one of these highlights no option.
listOf("很轻松", "一点点压力", "有负担，还能应对", "负担比较大", "现在很难承受").forEachIndexed { i, label ->
WellbeingChoice(label, pressure.value == i * 25, { if (!busy) pressure.value = i * 25 })
}
}


// The error shows on either step whenever it is non-null.
if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)


Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
if (step.intValue == 1) {
// Going back keeps the chosen mood and pressure, so returning to step 1 restores the selection.
OutlinedButton(onClick = { step.intValue = 0 }, enabled = !busy) { Text("上一步") }
}
// The final step requires both values, and this guard is what makes the !! in onClick hold.
val enabled = !busy && if (step.intValue == 0) mood.value != null else mood.value != null && pressure.value != null
Button(
onClick = {
if (step.intValue == 0) step.intValue = 1
else onSave(mood.value!!, pressure.value!!)
},
modifier = Modifier.weight(1f),
enabled = enabled
) {
// While busy, a small spinner sits before the label. The button is already disabled at that point.
if (busy) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)) }
Text(if (step.intValue == 0) "下一步" else "完成")
}
}
}
}
