package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.remote.nullableScore
import com.zensara.confidence_agent.ui.theme.inkMuted
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun WellbeingScreen(
    onBack: () -> Unit,
    onSupportCircle: () -> Unit,
) {
    val context = LocalContext.current
    // These remember calls sit above the early returns for the sub-pages, so opening contacts or
    // the self-check keeps the loaded data, drafts and day range.
    val deviceId = remember { DeviceIdStore(context.applicationContext).get() }
    val api = remember { WellbeingApiClient() }
    val scope = rememberCoroutineScope()

    val data = remember { mutableStateOf<JSONObject?>(null) }
    val week = remember { mutableStateOf<JSONObject?>(null) }
    val days = remember { mutableIntStateOf(7) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf("overview") }
    val showCheck = remember { mutableStateOf(false) }
    // Both drafts start at 70, the same default used when preferences are missing.
    val thresholdDraft = remember { mutableFloatStateOf(70f) }
    val weightDraft = remember { mutableFloatStateOf(70f) }
    val settingsSaved = remember { mutableStateOf(false) }
    val showExplain = remember { mutableStateOf(false) }

    // Both outcomes replace the previous result. A failure clears data and week, so an error is
    // never shown next to figures from an earlier load.
    suspend fun reload() {
        loading.value = true
        error.value = null
        api.fetchScreen(deviceId, days.intValue).fold(
            onSuccess = { root ->
                data.value = root
                week.value = root.optJSONObject("week")
                val prefs = root.optJSONObject("preferences")
                thresholdDraft.floatValue = prefs?.optInt("reminder_threshold", 70)?.toFloat() ?: 70f
                weightDraft.floatValue = prefs?.optInt("weight_question_ratio", 70)?.toFloat() ?: 70f
            },
            onFailure = {
                error.value = "压力温度加载失败"
                data.value = null
                week.value = null
            },
        )
        loading.value = false
    }

    // Sub-pages return to the overview first; only the overview leaves the screen.
    fun back() {
        if (page.value == "overview") {
            onBack()
        } else {
            page.value = "overview"
            // The error is shared across pages, so it is cleared when leaving a sub-page.
            // Otherwise a settings error would appear on the overview.
            error.value = null
        }
    }

    // System back goes through the same back(), so it also returns to the overview before it
    // leaves the screen.
    BackHandler { back() }
    // Keyed on days, so this loads once on first composition and again whenever the day range
    // changes. A new key cancels any reload still running.
    LaunchedEffect(days.intValue) { reload() }

    if (page.value == "contacts") {
        // Returning here means the overview and its dialog are not composed under the sub-page.
        TrustedContactScreen(onBack = { page.value = "overview" })
        return
    }
    if (page.value == "selfcheck") {
        WellbeingSelfCheck(
            deviceId = deviceId,
            api = api,
            onDone = { page.value = "overview" },
            onNeedCircle = {
                page.value = "overview"
                onSupportCircle()
            },
        )
        return
    }

    val payload = data.value
    val today = payload?.optJSONObject("today")
    // The score is null when there is no today object, and that counts as "no score" below.
    val score = today?.let { nullableScore(it, "score") }

    if (showCheck.value) {
        CheckInDialog(
            context = today,
            loading = busy.value,
            error = error.value,
            onDismiss = { if (!busy.value) showCheck.value = false },
            onConfirm = { feeling, energy ->
                scope.launch {
                    // busy stays true until reload has finished, because reload is awaited inside
                    // onSuccess. This keeps the controls disabled across both calls.
                    busy.value = true
                    error.value = null
                    api.postCheck(deviceId, feeling, energy).fold(
                        onSuccess = {
                            showCheck.value = false
                            reload()
                        },
                        onFailure = { error.value = "保存失败，请稍后再试" },
                    )
                    busy.value = false
                }
            },
        )
    }

    WellbeingPage(
        title = if (page.value == "settings") "压力偏好" else "压力温度",
        onBack = ::back,
        trailing = {
            if (page.value == "overview") {
                TextButton(
                    onClick = { scope.launch { reload() } },
                    enabled = !loading.value && !busy.value,
                ) { Text("刷新") }
            }
        },
    ) {
                if (loading.value || busy.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }

                if (page.value == "settings") {
                    WellbeingCard {
                        Text(
                            "达到此分数会尝试轻提醒；没有分数不会打扰你。",
                            color = inkMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text("提醒线：${thresholdDraft.floatValue.toInt()}", fontWeight = FontWeight.SemiBold)
                        Slider(
                            value = thresholdDraft.floatValue,
                            onValueChange = { thresholdDraft.floatValue = it },
                            valueRange = 50f..90f,
                            steps = 0,
                            enabled = !loading.value && !busy.value,
                        )
                        Text(
                            "主动自评占比：${weightDraft.floatValue.toInt()}%（自主自评占比要求最低 ${MIN_AGENT_WEIGHT_QUESTION_RATIO} 个百分点）",
                            fontWeight = FontWeight.SemiBold,
                        )
                        Slider(
                            value = weightDraft.floatValue,
                            onValueChange = { weightDraft.floatValue = it },
                            valueRange = MIN_AGENT_WEIGHT_QUESTION_RATIO.toFloat()..100f,
                            steps = 0,
                            enabled = !loading.value && !busy.value,
                        )
                        Text(
                            "主动自评占比越高，压力值越看重你今天的勾选反馈（但至少保留 ${MIN_AGENT_WEIGHT_QUESTION_RATIO} 个百分点的自主自评）；压力值仍由后台按对应比例融合公式自动计算，你只能调整权重。",
                            color = inkMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(
                            onClick = {
                                scope.launch {
                                    // Cleared first, so a failed retry does not leave an earlier
                                    // "saved" note showing.
                                    settingsSaved.value = false
                                    busy.value = true
                                    // With steps = 0 the sliders are continuous, and toInt
                                    // truncates. For example, 72.9 is sent as 72.
                                    val threshold = thresholdDraft.floatValue.toInt()
                                    val weight = weightDraft.floatValue.toInt()
                                    api.saveSettings(deviceId, threshold, weight).fold(
                                        onSuccess = {
                                            settingsSaved.value = true
                                            reload()
                                        },
                                        onFailure = { error.value = "保存失败，请稍后再试" },
                                    )
                                    busy.value = false
                                }
                            },
                            enabled = !loading.value && !busy.value,
                        ) { Text("保存偏好") }
                        if (settingsSaved.value) {
                            // This shows the draft. After a successful save, the reload sets the
                            // draft from the server, so it matches what was stored until the
                            // slider moves again.
                            Text("已保存：提醒线 ${thresholdDraft.floatValue.toInt()}", color = inkMuted)
                        }
                    }
                    WellbeingCard {
                        TextButton(
                            onClick = { showExplain.value = !showExplain.value },
                        ) { Text(if (showExplain.value) "收起融合说明" else "查看融合说明") }
                        if (showExplain.value) {
                            Text("主动自评（对你的回答）+ 非主动自评（成长任务等）= 压力值；", color = inkMuted)
                            Text("主动自评过少时，勾选的分量会被限制，避免全靠系统猜。", color = inkMuted)
                            Text("九宫格已取消，请用「生活影响自查」。", color = inkMuted)
                        }
                    }
                } else {
                    WellbeingCard {
                        resultCardContent(
                        today,
                        score,
                        loading,
                        busy,
                        data,
                        showCheck,
                    )
                    }
                    WellbeingCard {
                        daysCardContent(
                        days,
                        loading,
                        week,
                    )
                    }
                    WellbeingEntry(
                        icon = R.drawable.ic_wellbeing_notebook_pen,
                        title = "生活影响自查",
                        subtitle = when {
                            // The line is read from the loaded preferences, not from the draft, so
                            // moving the slider without saving does not change this subtitle. A
                            // null score always gets the generic text.
                            score != null && score >= (data.value?.optJSONObject("preferences")?.optInt("reminder_threshold", 70) ?: 70) -> "今天负担较重，看看生活受到哪些影响"
                            else -> "4 个小问题，了解最近的自己"
                        },
                        onClick = { page.value = "selfcheck" },
                    )
                    WellbeingEntry(
                        icon = R.drawable.ic_wellbeing_users,
                        title = "可信联系人",
                        subtitle = "绑定与安全提醒",
                        onClick = { page.value = "contacts" },
                    )
                    WellbeingEntry(
                        icon = R.drawable.ic_wellbeing_sliders_horizontal,
                        title = "压力偏好",
                        subtitle = "调整提醒线和自评占比",
                        onClick = { page.value = "settings" },
                    )
                    Text(
                        "仅作日常自我记录，不是医学诊断。",
                        color = inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
    }
}
