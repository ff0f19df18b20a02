/*
 * Shows a proactive check-in prompt with follow-up choices and, when one is picked, submits it in
 * a coroutine on the given scope. Every piece of state belongs to the caller through MutableState
 * holders that this code writes: loading gates the choices and is reset in finally, error holds
 * the failure message, and the follow-up's acknowledgement and next check-in are stored. When the
 * follow-up's alert carries a non-blank editable message, its self-check answers are saved, and
 * the saved alert refreshes the alert state, the three editors and the caller through
 * onAlertChanged.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ProactiveCheckIn
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StressAlertColumnContent(
    checkIn: ProactiveCheckIn,
    scope: CoroutineScope,
    current: StressAlertDetail,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    checkInApi: CheckInApiClient,
    deviceId: String,
    followUpAcknowledgement: MutableState<String?>,
    followUpCheckIn: MutableState<ProactiveCheckIn?>,
    api: StressApiClient,
    onAlertChanged: (StressAlertDetail?) -> Unit,
    alert: MutableState<StressAlertDetail?>,
    impact: MutableState<String>,
    coping: MutableState<String>,
    editableMessage: MutableState<String>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(
            text = checkIn.prompt,
            style = MaterialTheme.typography.bodyLarge
        )
        FollowUpChoices(enabled = !loading.value) { choice ->
            loading.value = true
            error.value = null
            scope.launch {
                try {
                    // Any exception here or in the later save lands in error; if the save fails,
                    // the acknowledgement and next check-in are already stored.
                    val followUp = checkInApi.submitFollowUp(deviceId, checkIn, choice)
                    followUpAcknowledgement.value = followUp.acknowledgement
                    followUpCheckIn.value = followUp.nextCheckIn
                    if (followUp.stressAlert.support.editableMessage.isNotBlank()) {
                        // Its self-check is saved under the existing alert's id, and the editors
                        // below take the returned copy, not the unsaved follow-up alert.
                        val savedForFollowUp = api.submitSelfCheck(
                            deviceId, current.id, followUp.stressAlert.selfCheckImpact.orEmpty(), followUp.stressAlert.selfCheckCoping.orEmpty(),
                        )
                        onAlertChanged(savedForFollowUp)
                        alert.value = savedForFollowUp
                        impact.value = savedForFollowUp.selfCheckImpact.orEmpty()
                        coping.value = savedForFollowUp.selfCheckCoping.orEmpty()
                        editableMessage.value = savedForFollowUp.support.editableMessage
                    }
                } catch (exception: Exception) {
                    // A null message falls back to fixed text, so error is not left null after a
                    // failure.
                    error.value = exception.message ?: "Unexpected error"
                } finally {
                    loading.value = false
                }
            }
        }
    }
}
