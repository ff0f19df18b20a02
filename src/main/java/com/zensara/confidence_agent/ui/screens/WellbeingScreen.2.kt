package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.remote.nullableScore
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DailyWellbeingCard(refreshKey: Any?, onOpen: () -> Unit) {
    val context = LocalContext.current
    val deviceId = remember { DeviceIdStore(context.applicationContext).get() }
    val api = remember { WellbeingApiClient() }
    val scope = rememberCoroutineScope()
    val preferences = remember {
        context.getSharedPreferences("wellbeing_prompt", Context.MODE_PRIVATE)
    }
    var today by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCheckIn by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Marks the current day's prompt as handled and hides the check-in dialog.
    fun postpone() {
        // The prompt is suppressed per date, so a postponed or saved check-in returns on the next
        // day's date.
        preferences.edit().putString("handled_day", today?.optString("date").orEmpty()).apply()
        showCheckIn = false
    }

    // This reruns whenever refreshKey changes; on failure the previous day data stays on screen.
    LaunchedEffect(refreshKey) {
        val loaded = runCatching {
            api.request("today", deviceId)
        }
        loaded.onSuccess { response ->
            today = response.optJSONObject("today")
            error = null
            val day = today?.optString("date").orEmpty()
            // Prompt only when today has no mood recorded and this date was not already postponed
            // or saved.
            if (today?.isNull("mood") == true &&
                preferences.getString("handled_day", "") != day
            ) {
                showCheckIn = true
            }
        }.onFailure {
            // The fallback covers exceptions that carry no message.
            error = it.message ?: "压力卡片暂时无法加载"
        }
    }

    if (showCheckIn) {
        // These are read here so the dialog gets the current values on each recomposition.
        val initial = today
        val busyNow = busy
        val errorNow = error
        val onDismiss = remember(preferences) {
            {
                // This reads the live busy state when called, so a dismiss while a save is in
                // flight is ignored and the dialog stays open.
                if (!busy) postpone()
            }
        }
        val onSave: (Int, Int) -> Unit = remember(scope, preferences) {
            { mood: Int, stress: Int ->
                scope.launch {
                    busy = true
                    runCatching {
                        api.request("checkin", deviceId, "POST", JSONObject().put("mood", mood).put("stress", stress))
                    }.onSuccess { response ->
                        today = response.optJSONObject("today")
                        error = null
                        // A successful save also marks the day handled, so the refresh after it
                        // does not reopen the dialog.
                        postpone()
                    }.onFailure {
                        // On failure the dialog stays open and shows this message, so the user can
                        // retry.
                        error = it.message
                    }
                    busy = false
                }
            }
        }
        CheckInDialog(
            initial = initial,
            busy = busyNow,
            error = errorNow,
            onDismiss = onDismiss,
            onSave = onSave,
        )
    }

    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFFF0F4F0)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The score is null both before loading and when the day has none, and it then shows
            // as a dash.
            val todayScore = today?.let { nullableScore(it, "score") }
            PressureGauge(todayScore, Modifier.size(42.dp, 74.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    "今日压力 · ${todayScore?.toString() ?: "—"}",
                    style = MaterialTheme.typography.titleMedium
                )
                // A load error takes precedence over the score label.
                Text(
                    if (error != null) "暂未连接，点击查看" else scoreLabel(todayScore),
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Text("查看趋势与每日打卡  ›", color = SageDark, style = MaterialTheme.typography.labelMedium)
            }
            Image(
                painter = painterResource(R.drawable.duck_wellbeing_pause),
                contentDescription = null,
                modifier = Modifier.size(70.dp)
            )
        }
    }
}
