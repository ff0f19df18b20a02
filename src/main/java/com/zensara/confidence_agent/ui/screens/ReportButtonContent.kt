/*
 * Submits a report on the target through the community API and closes the report dialog once the
 * request returns. ReportButtonContent only passes its MutableState fields to sendReport, which
 * builds the JSON body and runs it through runCommunityAction with the shared busy and notice
 * states.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The reason and detail are read from their states at click time, so the body holds what the
 * dialog shows when the button is pressed.
 */
private fun sendReport(api: CommunityApiClient, target: ReportTarget, reportReason: MutableState<String>, reportText: MutableState<String>, reporting: MutableState<ReportTarget?>, notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) {
    // The dialog closes and the notice is set only if the POST returns without throwing.
    runCommunityAction(scope, busy, notice) { api.request("POST", "/reports", JSONObject().put("kind", target.kind).put("target_id", target.id).put("reason", reportReason.value).put("detail", reportText.value)); reporting.value = null; notice.value = "举报已收到，谢谢你的反馈" }
}

/** Confirm button of the report dialog: submits the report and closes the dialog. */
internal class ReportButtonContent(
    private val scope: CoroutineScope,
    private val target: ReportTarget,
    private val busyState: MutableState<Boolean>,
    private val api: CommunityApiClient,
    private val reportReasonState: MutableState<String>,
    private val reportTextState: MutableState<String>,
    private val reportingState: MutableState<ReportTarget?>,
    private val noticeState: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // Disabled while busyState is true, so a second report cannot be started.
        TextButton(
            onClick = {
                sendReport(api, target, reportReasonState, reportTextState, reportingState, noticeState, scope, busyState)
            },
            enabled = !busyState.value,
        ) {
            Text("提交")
        }
    }
}
