/*
 * Sends a mood and pressure check-in through the API client, then updates shared Compose state
 * holders. A successful request hides the check-in and reloads screen data through setter lambdas
 * that write into those holders. A failed request stores its message in the error state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zensara.confidence_agent.data.remote.WellbeingApiClient

import org.json.JSONObject

private class WellbeingCheckInSubmit(
    private val api: WellbeingApiClient,
    private val device: String,
    private val mood: Int,
    private val pressure: Int,
    private val showCheck: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val days: MutableIntState,
    private val data: MutableState<JSONObject?>,
    private val history: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val threshold: MutableFloatState,
    private val weight: MutableFloatState,
    private val busy: MutableState<Boolean>,
) {
    suspend fun submit() {
        val result = runCatching {
            api.request(
                "check-in",
                device,
                "POST",
                JSONObject().put("mood", mood).put("pressure", pressure),
            )
        }
        // Only the request itself is guarded; the reload runs after a successful check-in
        result.onSuccess {
            showCheck.value = false
            // The days value is read here, so the reload uses whatever window is selected when the
            // request succeeds.
            reload({ loading.value = it }, api, device, days.intValue, { data.value = it }, { history.value = it }, { error.value = it }, { threshold.floatValue = it }, { weight.floatValue = it })
        }
        val e = result.exceptionOrNull()
        // A null exception message sets error to null.
        if (e != null) error.value = e.message
        // Reset after both the success and failure paths.
        busy.value = false
    }
}
