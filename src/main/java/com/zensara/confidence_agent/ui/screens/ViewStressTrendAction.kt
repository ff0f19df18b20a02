/*
 * Loads the seven-day stress trend. ViewStressTrendAction captures every dependency and forwards
 * them to viewStressTrend, so it can be passed wherever a () -> Unit handler is expected.
 * viewStressTrend launches a coroutine that first pulls recent review data into local records,
 * then fetches the trend. It publishes the report, notice and spinner state through the shared
 * holders.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.StressTrendReport
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ViewStressTrendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val preparingStress: MutableState<Boolean>,
    private val stressNotice: MutableState<String?>,
    private val localRecords: LocalRecordRepository,
    private val reviewApi: ReviewApiClient,
    private val deviceId: String,
    private val stressApi: StressApiClient,
    private val stressReport: MutableState<StressTrendReport?>,
) : () -> Unit {
    override fun invoke() {
        viewStressTrend(scope, busy, preparingStress, stressNotice, localRecords, reviewApi, deviceId, stressApi, stressReport)
    }
}

/**
 * The data tools' trend button. busy only disables that button; preparingStress drives its spinner.
 */
internal fun viewStressTrend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    preparingStress: MutableState<Boolean>,
    stressNotice: MutableState<String?>,
    localRecords: LocalRecordRepository,
    reviewApi: ReviewApiClient,
    deviceId: String,
    stressApi: StressApiClient,
    stressReport: MutableState<StressTrendReport?>,
) {
    scope.launch {
        preparingStress.value = true
        // The old notice is cleared at the start so a stale hint or error does not sit beside the
        // new result. The previous report stays until a new one replaces it.
        stressNotice.value = null
        try {
            localRecords.ingestRecentReview(
                apiClient = reviewApi,
                memberId = deviceId.ifBlank { "demo_member" },
                days = 7,
            )
            // This runs only after ingestion returns, so the trend can include the records just
            // ingested. A throw from ingestion skips it.
            val report = stressApi.trend(deviceId)
            stressReport.value = report
            // A report without an alert is still published; the notice only explains that the
            // trend can still be viewed.
            if (report.alert == null) {
                stressNotice.value = "最近 7 天没有足够真实记忆触发提醒，你仍可查看趋势。"
            }
        } catch (exception: RuntimeException) {
            // Only RuntimeException is caught. Its message, or a fallback text when the message is
            // null, becomes the notice, and stressReport keeps its prior value.
            stressNotice.value = exception.message ?: "暂时无法读取压力状态。"
        } finally {
            // finally turns the spinner off after success, after a caught error, and when any
            // other throwable escapes.
            preparingStress.value = false
        }
    }
}
