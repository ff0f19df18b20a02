package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun back(onBack: () -> Unit, page: String, setPage: (String) -> Unit, setError: (String?) -> Unit) {
    // Only the overview page leaves the screen; any other page returns to the overview and clears
    // its error.
    if (page == "overview") onBack() else { setPage("overview"); setError(null) }
}

// Loads today's data and the history, then applies the stored preferences.
private suspend fun reload(
    setLoading: (Boolean) -> Unit,
    use: WellbeingApiClient,
    user: String,
    days: Int,
    setData: (JSONObject?) -> Unit,
    setHistory: (JSONObject?) -> Unit,
    setError: (String?) -> Unit,
    setReminderThreshold: (Float) -> Unit,
    setSelfWeight: (Float) -> Unit
) {
    setLoading(true)
    // Both requests share one runCatching, so if either fails neither setter runs and the earlier
    // data and history stay shown.
    runCatching {
        val today = use.request("today", user)
        val history = use.request("history?days=$days", user)
        today to history
    }.onSuccess { (today, history) ->
        setData(today)
        setHistory(history)
        setError(null)
        // optInt gives 70 when the key is absent or not a number.
        setReminderThreshold.invoke(today.getJSONObject("preferences").optInt("reminder_threshold", 70).toFloat())
        setSelfWeight.invoke(today.getJSONObject("preferences").optInt("self_weight", 70).toFloat())
    }.onFailure { error ->
        setError(error.message)
    }
    setLoading(false)
}

private fun openSupportCircle(onSupportCircle: () -> Unit, setPage: (String) -> Unit) {
    // The page is reset first, so coming back shows the overview.
    setPage("overview")
    onSupportCircle()
}

private fun submitCheck(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    use: WellbeingApiClient,
    user: String,
    setShowCheck: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    days: Int,
    setData: (JSONObject?) -> Unit,
    setHistory: (JSONObject?) -> Unit,
    setError: (String?) -> Unit,
    setReminderThreshold: (Float) -> Unit,
    setSelfWeight: (Float) -> Unit,
    mood: Int,
    pressure: Int
) {
    setBusy(true)
    scope.launch {
        runCatching {
            use.request(
                path = "checkin",
                user = user,
                method = "POST",
                body = JSONObject()
                    .put("mood", mood)
                    .put("pressure", pressure)
            )
        }.onSuccess {
            setShowCheck(false)
            reload(setLoading, use, user, days, setData, setHistory, setError, setReminderThreshold, setSelfWeight)
        }.onFailure { error ->
            setError(error.message)
        }
        // Busy is cleared only after the refresh from reload finishes, so it covers both calls.
        setBusy(false)
    }
}
