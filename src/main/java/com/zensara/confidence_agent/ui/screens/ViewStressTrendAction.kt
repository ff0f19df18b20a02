package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.StressTrendReport
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler typed as a plain () -> Unit. Each invocation calls viewStressTrend with the
 * captured holders, so that function can update the caller's busy, notice and report state.
 */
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
