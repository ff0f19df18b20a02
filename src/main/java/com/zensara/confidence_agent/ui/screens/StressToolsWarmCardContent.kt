/*
 * Draws the body of the export and delete card: an optional notice, a spinner while busy, a row of
 * two export buttons and a clear-history button. Both export clicks pass the shared holders to
 * exportData and differ only in the final flag. The delete button only raises
 * showDeleteConfirmation, so confirming and deleting happen wherever that flag is observed. Every
 * button is disabled while busy is true.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.repository.DataManagementRepository
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.SageDark
import kotlinx.coroutines.CoroutineScope

/**
 * WarmCard content of the export and delete card, called from the card's ColumnScope. All state
 * lives in the caller's MutableState holders, and this class reads and writes them directly.
 */
internal class StressToolsWarmCardContent(
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: DataManagementRepository,
    private val context: Context,
    private val deviceId: String,
    private val showDeleteConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // spacedBy puts 11 dp only between children that are present, so a missing notice or
        // spinner leaves no empty gap.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            // The notice is shown only when it is non-null, so setting it back to null hides it on
            // the next recomposition.
            notice.value?.let { Text(it, color = SageDark) }
            // busy.value is read here and in each enabled argument, so one change to the flag
            // updates the spinner and all three buttons together.
            if (busy.value) CircularProgressIndicator(Modifier.size(24.dp), color = SageDark)
            // Both buttons use weight 1f, so they split the width left after the 10 dp gap
            // equally. basicMarquee with maxLines 1 scrolls a long label instead of wrapping it,
            // which keeps the fixed 50 dp height.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    { exportData(scope, busy, notice, repository, deviceId, context, true) },
                    Modifier.weight(1f).height(50.dp),
                    enabled = !busy.value,
                    shape = appButtonShape,
                ) { Text("导出日期范围", Modifier.basicMarquee(), maxLines = 1) }
                // This is the same exportData call as the outlined button, except that the last
                // argument is false.
                Button(
                    { exportData(scope, busy, notice, repository, deviceId, context, false) },
                    Modifier.weight(1f).height(50.dp),
                    enabled = !busy.value,
                    shape = appButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                ) { Text("导出全部历史", Modifier.basicMarquee(), maxLines = 1) }
            }
            // This only sets the confirmation flag; nothing is deleted in this class.
            TextButton({ showDeleteConfirmation.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text("清空当前设备历史")
            }
        }
    }
}
