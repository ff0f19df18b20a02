/*
 * Renders the follow-up part of a stress-alert card, where the user can schedule a follow-up,
 * refresh the active alert once one exists, answer a generated check-in and dismiss the alert. All
 * state lives in MutableState holders owned by the caller, so every write here is shared with the
 * caller and with StressAlertColumnContent. Requests run in the caller's coroutine scope. Each
 * button is disabled while loading is true, which keeps requests from this section to one at a
 * time.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ProactiveCheckIn
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.SagePale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * current is the snapshot being drawn, while alert is a holder this code writes. The two can
 * differ until the caller recomposes with a new current after onAlertChanged.
 */
@Composable
internal fun ColumnScope.WarmCardContent(
    current: StressAlertDetail,
    scope: CoroutineScope,
    onAlertChanged: (StressAlertDetail?) -> Unit,
    onBack: () -> Unit,
    loading: MutableState<Boolean>,
    api: StressApiClient,
    deviceId: String,
    error: MutableState<String?>,
    alert: MutableState<StressAlertDetail?>,
    impact: MutableState<String>,
    coping: MutableState<String>,
    editableMessage: MutableState<String>,
    followUpCheckIn: MutableState<ProactiveCheckIn?>,
    followUpAcknowledgement: MutableState<String?>,
    checkInApi: CheckInApiClient,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeading("后续回访")
        // This is read from the current snapshot, so the section switches from the schedule button
        // to the refresh button only when the caller passes an alert whose followUp is set.
        val followUp = current.followUp
        if (followUp == null) {
            // Scheduling goes through runAction with the shared state holders, and the trailing
            // lambda supplies only the request itself.
            Button(
                enabled = !loading.value, onClick = {
                    runAction(
                        scope,
                        loading,
                        error,
                        onAlertChanged,
                        alert,
                        impact,
                        coping,
                        editableMessage,
                    ) {
                        // The request uses current.id, so it schedules for the alert on screen
                        // even if the alert holder has since been refreshed.
                        api.scheduleFollowUp(deviceId, current.id)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = appButtonShape,
                colors = ButtonDefaults.buttonColors(containerColor = SageDark),
            ) {
                Text("安排回访")
            }
        } else {
            Text("已安排明天回访。", color = SageDark)
            OutlinedButton(
                onClick = {
                    // Ignore taps while another request is still running
                    if (!loading.value) {
                        // Setting loading before the launch disables all three buttons on the next
                        // recomposition. The check above covers taps that arrive before that
                        // happens.
                        loading.value = true
                        error.value = null
                        scope.launch {
                            try {
                                // A null result leaves every holder unchanged, so the refresh only
                                // clears loading.
                                val latest = api.active(deviceId)
                                if (latest != null) {
                                    alert.value = latest
                                    onAlertChanged(latest)
                                    // Self-check answers the server has not filled in become empty
                                    // strings, so the text holders never hold null.
                                    impact.value = latest.selfCheckImpact ?: ""
                                    coping.value = latest.selfCheckCoping ?: ""
                                    editableMessage.value = latest.support.editableMessage
                                    followUpCheckIn.value = ProactiveCheckInBuilder.build(
                                        latest,
                                        scheduledForChinaTime = true,
                                    )
                                    // The reply is cleared so that a reply to an earlier check-in
                                    // is not shown under the newly built one.
                                    followUpAcknowledgement.value = null
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that a cancelled scope stops the
                                // coroutine instead of showing up as an error message.
                                throw e
                            } catch (e: Exception) {
                                // This fallback text is used when the exception carries no
                                // message.
                                error.value = e.message ?: "刷新失败。"
                            } finally {
                                // The finally block clears loading after success, failure and
                                // cancellation alike, so the buttons are enabled again.
                                loading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                shape = appButtonShape,
            ) {
                FollowUpButtonContent(followUp = followUp)
            }
        }

        // Within this section, only the refresh above fills followUpCheckIn, so the panel appears
        // only after a successful refresh.
        followUpCheckIn.value?.let { checkIn ->
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = SagePale,
            ) {
                StressAlertColumnContent(
                    checkIn = checkIn,
                    scope = scope,
                    current = current,
                    loading = loading,
                    error = error,
                    checkInApi = checkInApi,
                    deviceId = deviceId,
                    followUpAcknowledgement = followUpAcknowledgement,
                    followUpCheckIn = followUpCheckIn,
                    api = api,
                    onAlertChanged = onAlertChanged,
                    alert = alert,
                    impact = impact,
                    coping = coping,
                    editableMessage = editableMessage,
                )
            }
        }

        // A reply, once set, stays visible until a later refresh clears it.
        followUpAcknowledgement.value?.let { reply ->
            InlineNotice(reply, false)
        }

        // On success the dismiss first clears the alert for the caller through
        // onAlertChanged(null) and then navigates back.
        TextButton(
            onClick = {
                runAction(
                    scope,
                    loading,
                    error,
                    onAlertChanged,
                    alert,
                    impact,
                    coping,
                    editableMessage,
                    action = {
                        dismissAlert(api, deviceId, current)
                    },
                    onSuccess = {
                        onAlertChanged(null)
                        onBack()
                    },
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) {
            ThankYouText()
        }
    }
}
