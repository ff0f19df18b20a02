/*
 * Builds the Compose UI for a daily stress score: a home card, a full screen with overview and
 * settings views, a four-step self-check, a crisis support page and a page of external service
 * searches. Data comes from WellbeingApiClient calls keyed by a device id from DeviceIdStore. JSON
 * replies are kept in remembered state and read with optJSONObject and nullableScore, so missing
 * fields show as empty values. A 0–100 score is mapped to a colour and label by scoreColor and
 * scoreLabel and drawn by PressureGauge and PressureChart. The card and the screen both open
 * CheckInDialog with a save callback that posts the check-in and then refreshes.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.remote.nullableScore
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.TerracottaPale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Splits the score into bands: null, below 40, 40 to 69, and 70 or more. For example, 39 falls in
 * the first numeric band, 40 in the second and 70 in the last. Negative values land in the lowest
 * band and values above 100 in the highest.
 */
private fun scoreColor(score: Int?): Color = when {
    score == null -> Color(0xFF9CABA9)
    score < 40 -> Color(0xFF518FA5)
    score < 70 -> Color(0xFFBE9656)
    else -> Color(0xFFBE6C65)
}

/**
 * Uses the same cut points as scoreColor, so the label always matches the gauge colour; for
 * example, 55 gives the middle label.
 */
private fun scoreLabel(score: Int?): String = when {
    score == null -> "还没有足够的记录"
    score < 40 -> "此刻较轻松"
    score < 70 -> "有一些负担"
    else -> "给自己多一点照顾"
}

// Thermometer-style gauge: a faint track, an animated fill, a bulb at the bottom and five tick marks.
@Composable
private fun PressureGauge(score: Int?, modifier: Modifier = Modifier) {
    // Animates over 650 ms toward score / 100, so 72 targets 0.72. A null score animates to 0,
    // leaving only the track and bulb. Nothing clamps the target, so a score above 100 would push
    // the fill past the track.
    val progress by animateFloatAsState(
        targetValue = (score ?: 0) / 100f,
        animationSpec = tween(durationMillis = 650),
        label = "pressure"
    )
    val color = scoreColor(score)
    // Screen readers get the score out of 100, or a no-data phrase when the score is null.
    Canvas(modifier = modifier.semantics {
        contentDescription = score?.let { "压力参考值 $it，满分100" } ?: "压力值暂无数据"
    }) {
        // All geometry scales from the canvas width. The stroke is 20% of the width, the track
        // starts one stroke from the top, and the bulb centre sits 1.5 strokes above the bottom so
        // the bulb (radius one stroke) fits. At 42 × 74 units: stroke 8.4, top 8.4, bottom 61.4,
        // and the bulb reaches 69.8.
        val centerX = size.width / 2
        val strokeWidth = size.width * 0.2f
        val top = strokeWidth
        val bottom = size.height - strokeWidth * 1.5f

        // The faint track is 1.1 strokes wide, centred, and spans from top to bottom at 15% alpha.
        drawRoundRect(
            color = color.copy(alpha = 0.15f),
            topLeft = Offset(centerX - strokeWidth * 0.55f, top),
            size = Size(strokeWidth * 1.1f, bottom - top),
            cornerRadius = CornerRadius(strokeWidth)
        )
        // The fill runs over the track length minus one stroke, so a full fill stops below the
        // track's rounded top. With the numbers above and a score of 72: (61.4 − 8.4 − 8.4) × 0.72
        // ≈ 32.1, growing up from the bottom. The 1-unit minimum keeps a sliver visible at zero.
        val fillHeight = (bottom - top - strokeWidth) * progress
        drawRoundRect(
            color = color,
            topLeft = Offset(centerX - strokeWidth * 0.30f, bottom - fillHeight),
            size = Size(strokeWidth * 0.60f, fillHeight.coerceAtLeast(1f)),
            cornerRadius = CornerRadius(strokeWidth)
        )
        // The solid bulb is drawn after the fill, so it covers the fill's lower end.
        drawCircle(
            color = color,
            radius = strokeWidth,
            center = Offset(centerX, bottom)
        )
        // Five ticks at 0, 25, 50, 75 and 100% of the same span the fill uses, so tick 4 lines up
        // with a full fill. They sit just right of the track.
        repeat(5) { index ->
            val y = bottom - (bottom - top - strokeWidth) * index / 4f
            drawLine(
                color = color.copy(alpha = 0.4f),
                start = Offset(centerX + strokeWidth, y),
                end = Offset(centerX + strokeWidth * 1.5f, y),
                strokeWidth = 2.dp.toPx()
            )
        }
    }
}

// State accessor helpers and the back-navigation handler used by the self-check flow.

private fun getCounselingUrl(state: MutableState<String>): String = state.value

private fun setCounselingUrl(state: MutableState<String>, value: String) { state.value = value }

private fun getAnswers(state: MutableState<List<Int>>): List<Int> = state.value

private fun setAnswers(state: MutableState<List<Int>>, list: List<Int>) { state.value = list }

private fun getDanger(state: MutableState<Boolean>): Boolean = state.value

private fun setDanger(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStep(state: MutableIntState): Int = state.intValue

private fun setStep(state: MutableIntState, value: Int) { state.intValue = value }

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getFeedback(state: MutableState<String?>): String? = state.value

private fun setFeedback(state: MutableState<String?>, value: String?) { state.value = value }

private fun getError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

// Closes the feedback view first, then steps back through the questions, and finally dismisses.
private fun handleBack(onDismiss: () -> Unit, feedback: MutableState<String?>, step: MutableIntState) {
    when {
        getFeedback(feedback) != null -> setFeedback(feedback, null)
        getStep(step) > 0 -> setStep(step, getStep(step) - 1)
        else -> onDismiss()
    }
}

/**
 * Loads today's entry each time refreshKey changes and shows the score on a tappable card. It
 * opens CheckInDialog at most once per server date when no mood is recorded yet.
 */
@Composable
fun DailyWellbeingCard(refreshKey: Any?, onOpen: () -> Unit) {
    val context = LocalContext.current
    // The device id and client are remembered, so recomposition does not rebuild them. The store
    // is given the application context, not the composable's own context.
    val deviceId = remember { DeviceIdStore(context.applicationContext).get() }
    val api = remember { WellbeingApiClient() }
    val scope = rememberCoroutineScope()
    // This private file holds "handled_day", the date whose check-in prompt was already saved or
    // dismissed.
    val preferences = remember {
        context.getSharedPreferences("wellbeing_prompt", Context.MODE_PRIVATE)
    }
    var today by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCheckIn by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Marks the current day's prompt as handled and hides the check-in dialog.
    fun postpone() {
        // Records today's date, or an empty string when today is null or has no date, so the
        // prompt is not reopened for that day.
        preferences.edit().putString("handled_day", today?.optString("date").orEmpty()).apply()
        showCheckIn = false
    }

    // Reruns whenever refreshKey changes. On failure, the previous today value is kept and only
    // the error text is set.
    LaunchedEffect(refreshKey) {
        val loaded = runCatching {
            api.request("today", deviceId)
        }
        loaded.onSuccess { response ->
            today = response.optJSONObject("today")
            error = null
            val day = today?.optString("date").orEmpty()
            // org.json's isNull is true both when mood is absent and when it is JSON null. The
            // prompt opens only if, in addition, the stored handled_day differs from today's date,
            // so once a day is handled, the prompt waits for the next server date.
            if (today?.isNull("mood") == true &&
                preferences.getString("handled_day", "") != day
            ) {
                showCheckIn = true
            }
        }.onFailure {
            error = it.message ?: "压力卡片暂时无法加载"
        }
    }

    if (showCheckIn) {
        // A dismissal is ignored while a save is running. Otherwise it counts as handling today's
        // prompt, so closing the dialog also silences it for the rest of that date.
        val onDismiss = remember(preferences) {
            {
                if (!busy) postpone()
            }
        }
        // The save sets busy, posts mood and stress, and on success replaces today and postpones,
        // which closes the dialog. On failure the dialog stays open with the error. busy is
        // cleared after either outcome. The lambda reads the delegated state when it runs, so it
        // sees current values.
        val onSave: (Int, Int) -> Unit = remember(scope, preferences) {
            { mood: Int, stress: Int ->
                scope.launch {
                    busy = true
                    runCatching {
                        api.request("checkin", deviceId, "POST", JSONObject().put("mood", mood).put("stress", stress))
                    }.onSuccess { response ->
                        today = response.optJSONObject("today")
                        error = null
                        postpone()
                    }.onFailure {
                        error = it.message
                    }
                    busy = false
                }
            }
        }
        CheckInDialog(
            initial = today,
            busy = busy,
            error = error,
            onDismiss = onDismiss,
            onSave = onSave,
        )
    }

    // The whole card is the click target for onOpen.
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
            // A missing score leaves the gauge empty and shows a dash in the title.
            val todayScore = today?.nullableScore("score")
            PressureGauge(todayScore, Modifier.size(42.dp, 74.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    "今日压力 · ${todayScore?.toString() ?: "—"}",
                    style = MaterialTheme.typography.titleMedium
                )
                // A load error replaces the score label with a tap-to-view prompt.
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

// State helpers for the daily wellbeing card and the check-in dialog,
// with the card's postpone and save actions.
private var MutableState<JSONObject?>.dailyWellbeingCardData: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.dailyWellbeingCardError: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dailyWellbeingCardShowCheck: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dailyWellbeingCardBusy: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Works like the card's local postpone but on state holders. If the date is null,
 * SharedPreferences treats putString with null as removing the key, so handled_day is cleared
 * rather than set.
 */
private fun dailyWellbeingCardPostpone(
    prompts: SharedPreferences,
    dataState: MutableState<JSONObject?>,
    showCheckState: MutableState<Boolean>,
) {
    prompts.edit().putString("handled_day", dataState.value?.optString("date")).apply()
    showCheckState.dailyWellbeingCardShowCheck = false
}

private fun dailyWellbeingCardSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    api: WellbeingApiClient,
    device: String,
    dataState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    prompts: SharedPreferences,
    showCheckState: MutableState<Boolean>,
    mood: Int,
    pressure: Int,
) {
    // busy is set before the coroutine starts, so the dialog disables its buttons at once.
    // dailyWellbeingCardRequest clears it when the request finishes.
    busyState.dailyWellbeingCardBusy = true
    scope.launch {
        dailyWellbeingCardRequest(
            api, device, mood, pressure, dataState, errorState, prompts, showCheckState, busyState,
        )
    }
}

/**
 * Draft mood, pressure and step live in remember without keys. A new initial object while the
 * dialog is open therefore does not reset the user's choices. Pressure is seeded from the
 * "self_score" field. faces and labels are paired by index, five each, and all rendering happens
 * in CheckInDialogContent.
 */
@Composable
private fun CheckInDialog(
    initial: JSONObject?,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (Int, Int) -> Unit,
) {
    val moodState = remember { mutableStateOf(initial?.nullableScore("mood")) }
    val pressureState = remember { mutableStateOf(initial?.nullableScore("self_score")) }
    val stepState = remember { mutableIntStateOf(0) }
    val faces = listOf(
        R.drawable.ic_wellbeing_angry,
        R.drawable.ic_wellbeing_frown,
        R.drawable.ic_wellbeing_meh,
        R.drawable.ic_wellbeing_smile,
        R.drawable.ic_wellbeing_laugh,
    )
    val labels = listOf("难受", "低落", "平静", "还好", "开心")
    // With usePlatformDefaultWidth off, the 94% width applies. Outside taps and back presses go to
    // onDismiss, which each caller guards with its own busy flag.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 680.dp),
            shape = RoundedCornerShape(28.dp),
            color = wellbeingBackground,
        ) {
            CheckInDialogContent(busy, error, onDismiss, stepState, faces, moodState, labels, pressureState, onSave)
        }
    }
}

private var MutableState<Int?>.checkInDialogMood: Int?
    get() = value
    set(value) { this.value = value }

private var MutableState<Int?>.checkInDialogPressure: Int?
    get() = value
    set(value) { this.value = value }

private var MutableIntState.checkInDialogStep: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * A string page state routes between "overview", "settings", "contacts" and "selfcheck". The
 * contacts and self-check views replace the whole screen by returning early, and each returns by
 * setting the page back to "overview".
 */
@Composable
fun WellbeingScreen(
    onClose: () -> Unit,
    onOpenSupportCircle: () -> Unit,
) {
    val context = LocalContext.current
    val deviceId = remember { DeviceIdStore(context.applicationContext).get() }
    val api = remember { WellbeingApiClient() }
    val scope = rememberCoroutineScope()

    val data = remember { mutableStateOf<JSONObject?>(null) }
    val week = remember { mutableStateOf<JSONObject?>(null) }
    // The history window is 7 days by default. The LaunchedEffect below is keyed on this value, so
    // any change to days triggers a reload.
    val days = remember { mutableIntStateOf(7) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf("overview") }
    val showCheck = remember { mutableStateOf(false) }
    // Both slider drafts start at 70 until reload copies the stored preferences in.
    val thresholdDraft = remember { mutableFloatStateOf(70f) }
    val weightDraft = remember { mutableFloatStateOf(70f) }
    val settingsSaved = remember { mutableStateOf(false) }
    val showExplain = remember { mutableStateOf(false) }

    // fetchScreen returns a Result. On success, data, week and both drafts are replaced, and a
    // missing preferences object or field falls back to 70. On failure, data and week are cleared,
    // so the overview shows its empty state. loading is cleared after either branch. Every reload
    // overwrites unsaved slider drafts.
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
            onClose()
        } else {
            page.value = "overview"
            error.value = null
        }
    }

    BackHandler { back() }
    LaunchedEffect(days.intValue) { reload() }

    if (page.value == "contacts") {
        TrustedContactScreen(onBack = { page.value = "overview" })
        return
    }
    if (page.value == "selfcheck") {
        WellbeingSelfCheck(
            device = deviceId,
            api = api,
            onDismiss = { page.value = "overview" },
            onSupport = {
                page.value = "overview"
                onOpenSupportCircle()
            },
        )
        return
    }

    val payload = data.value
    val today = payload?.optJSONObject("today")
    val score = today?.nullableScore("score")

    // A successful save closes the dialog and then awaits reload, so busy, and with it the
    // progress bar, stays on until fresh data has arrived. A failed save keeps the dialog open
    // with the error.
    if (showCheck.value) {
        CheckInDialog(
            initial = today,
            busy = busy.value,
            error = error.value,
            onDismiss = { if (!busy.value) showCheck.value = false },
            onSave = { mood, pressure ->
                scope.launch {
                    busy.value = true
                    error.value = null
                    api.postCheck(deviceId, mood, pressure).fold(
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

    // The title switches only for settings. The refresh action appears only on the overview and is
    // disabled while loading or saving, so reloads don't overlap.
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
                            color = InkMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text("提醒线：${thresholdDraft.floatValue.toInt()}", fontWeight = FontWeight.SemiBold)
                        // The threshold slider is continuous from 50 to 90, and its text truncates
                        // with toInt; for example, 72.8 shows and saves as 72.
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
                        // The lower bound comes from MIN_AGENT_WEIGHT_QUESTION_RATIO, so the
                        // self-assessment weight cannot be dragged below that minimum.
                        Slider(
                            value = weightDraft.floatValue,
                            onValueChange = { weightDraft.floatValue = it },
                            valueRange = MIN_AGENT_WEIGHT_QUESTION_RATIO.toFloat()..100f,
                            steps = 0,
                            enabled = !loading.value && !busy.value,
                        )
                        Text(
                            "主动自评占比越高，压力值越看重你今天的勾选反馈（但至少保留 ${MIN_AGENT_WEIGHT_QUESTION_RATIO} 个百分点的自主自评）；压力值仍由后台按对应比例融合公式自动计算，你只能调整权重。",
                            color = InkMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // settingsSaved is cleared first, so an old confirmation doesn't linger
                        // during a new save. The values are truncated when the button is clicked.
                        // On success, reload rewrites the drafts from the server, so the
                        // confirmation line shows the stored threshold.
                        Button(
                            onClick = {
                                scope.launch {
                                    settingsSaved.value = false
                                    busy.value = true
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
                            Text("已保存：提醒线 ${thresholdDraft.floatValue.toInt()}", color = InkMuted)
                        }
                    }
                    WellbeingCard {
                        TextButton(
                            onClick = { showExplain.value = !showExplain.value },
                        ) { Text(if (showExplain.value) "收起融合说明" else "查看融合说明") }
                        if (showExplain.value) {
                            Text("主动自评（对你的回答）+ 非主动自评（成长任务等）= 压力值；", color = InkMuted)
                            Text("主动自评过少时，勾选的分量会被限制，避免全靠系统猜。", color = InkMuted)
                            Text("九宫格已取消，请用「生活影响自查」。", color = InkMuted)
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
                        with(WellbeingCardContent(
                        days,
                        loading,
                        week,
                    )) { Content() }
                    }
                    WellbeingEntry(
                        icon = R.drawable.ic_wellbeing_notebook_pen,
                        title = "生活影响自查",
                        subtitle = when {
                            // Uses the same threshold rule as resultCardContent (default 70). A
                            // score of 72 against 70 picks the heavier subtitle, while a null
                            // score always gets the default one.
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
                        color = InkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
    }
}

/**
 * Same rule as the screen's local back, with the page and error passed as values and setters.
 */
private fun back(onBack: () -> Unit, page: String, setPage: (String) -> Unit, setError: (String?) -> Unit) {
    if (page == "overview") onBack() else { setPage("overview"); setError(null) }
}

// Loads today's data and the history, then applies the stored preferences.
internal suspend fun reload(
    setLoading: (Boolean) -> Unit,
    api: WellbeingApiClient,
    user: String,
    days: Int,
    setData: (JSONObject?) -> Unit,
    setHistory: (JSONObject?) -> Unit,
    setError: (String?) -> Unit,
    setReminderThreshold: (Float) -> Unit,
    setSelfWeight: (Float) -> Unit
) {
    // Both requests run inside one runCatching, so a failed history call discards the today reply
    // too and no state is set. On failure, only the error changes and earlier data stays visible.
    // The slider values are read from the today reply's preferences, with a default of 70.
    setLoading(true)
    runCatching {
        val today = api.request("today", user)
        val history = api.request("history?days=$days", user)
        today to history
    }.onSuccess { (today, history) ->
        setData(today)
        setHistory(history)
        setError(null)
        setReminderThreshold(today.getJSONObject("preferences").optInt("reminder_threshold", 70).toFloat())
        setSelfWeight(today.getJSONObject("preferences").optInt("self_weight", 70).toFloat())
    }.onFailure { error ->
        setError(error.message)
    }
    setLoading(false)
}

/**
 * Resets the page before calling out, so returning lands on the overview.
 */
private fun openSupportCircle(onSupportCircle: () -> Unit, setPage: (String) -> Unit) {
    setPage("overview")
    onSupportCircle()
}

private fun submitCheck(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    api: WellbeingApiClient,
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
    // busy is set before launching. On success, the dialog is hidden and reload runs with the same
    // setters, and busy is cleared only after reload finishes.
    setBusy(true)
    scope.launch {
        runCatching {
            api.request(
                path = "checkin",
                user = user,
                method = "POST",
                body = JSONObject()
                    .put("mood", mood)
                    .put("pressure", pressure)
            )
        }.onSuccess {
            setShowCheck(false)
            reload(setLoading, api, user, days, setData, setHistory, setError, setReminderThreshold, setSelfWeight)
        }.onFailure { error ->
            setError(error.message)
        }
        setBusy(false)
    }
}

// Draws the pressure points as a trend line with score-coloured circles on a canvas,
// and shows the start and end dates under the chart.
@Composable
internal fun PressureChart(points: JSONArray) {
    // One entry per point, with null where a point has no usable score, so gaps stay at their
    // index.
    val values = (0 until points.length()).map { index ->
        points.getJSONObject(index).nullableScore("score")
    }
    Row(verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.height(160.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween over the canvas's 160 dp height puts 100, 50 and 0 beside the top,
            // middle and bottom grid lines.
            listOf("100", "50", "0").forEach { label ->
                Text(label, style = MaterialTheme.typography.labelSmall, color = InkMuted)
            }
        }
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(160.dp)
                .padding(start = 10.dp, top = 6.dp, bottom = 6.dp)
                .semantics {
                    // Lists each dated score, skips null points, and falls back to a no-data
                    // phrase when nothing remains.
                    contentDescription = values
                        .mapIndexedNotNull { index, score ->
                            score?.let { "${points.getJSONObject(index).optString("date")}，压力$it" }
                        }
                        .joinToString("；")
                        .ifBlank { "暂无压力趋势数据" }
                }
        ) {
            listOf(0f, 0.5f, 1f).forEach { ratio ->
                drawLine(
                    color = Color(0xFFE3E7E1),
                    start = Offset(0f, size.height * ratio),
                    end = Offset(size.width, size.height * ratio),
                    strokeWidth = 1.dp.toPx()
                )
            }
            // previous is reset on a null score, so a gap breaks the line instead of bridging it.
            // x is width × index / (count − 1), and coerceAtLeast(1) keeps a single point from
            // dividing by zero (it lands at x 0). With 8 points, index 7 sits at the full width,
            // and a score of 25 sits at 75% of the height.
            var previous: Offset? = null
            values.forEachIndexed { index, score ->
                if (score == null) { previous = null; return@forEachIndexed }
                val point = Offset(
                    size.width * index / (values.size - 1).coerceAtLeast(1),
                    size.height * (1 - score / 100f)
                )
                previous?.let {
                    drawLine(Color(0xFF6B968E), it, point, 2.dp.toPx())
                }
                // Dots shrink to 2 dp when there are more than 30 points, so long ranges stay
                // readable.
                drawCircle(scoreColor(score), if (values.size > 30) 2.dp.toPx() else 4.dp.toPx(), point)
                previous = point
            }
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        // optJSONObject returns null for an out-of-range index, so an empty array shows blank
        // first and last dates.
        Text(points.optJSONObject(0)?.optString("date").orEmpty(), style = MaterialTheme.typography.labelSmall)
        Text(points.optJSONObject(points.length() - 1)?.optString("date").orEmpty(), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun WellbeingSelfCheck(
    device: String,
    api: WellbeingApiClient,
    onDismiss: () -> Unit,
    onSupport: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Steps 0–2 store a choice of 0, 1 or 2 in answers; step 3 sets danger. A null answer means
    // that question hasn't been answered yet, which keeps Next disabled.
    var answers by remember { mutableStateOf(listOf<Int?>(null, null, null)) }
    var step by remember { mutableIntStateOf(0) }
    var danger by remember { mutableStateOf<Boolean?>(null) }
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    var counselingUrl by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { api.request("resources", device) }.getOrNull()
            ?.let { counselingUrl = it.optString("counseling_url").takeIf { u -> u.startsWith("https://") } }
    }
    // Leaves the feedback view, goes back one question, or closes the check.
    fun back() { if (feedback != null) feedback = null else if (step > 0) step -= 1 else onDismiss() }
    // Back presses do nothing while a submission is running.
    BackHandler { if (!busy) back() }
    WellbeingPage("生活影响自查", { if (!busy) back() }) {
        if (feedback == null) {
            Text("给自己一点时间", style = MaterialTheme.typography.headlineSmall)
            Text("回想最近一周，按实际感受选择。", color = InkMuted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("${step + 1} / 4", color = SageDark, style = MaterialTheme.typography.labelLarge)
                Text("约 1 分钟", color = InkMuted, style = MaterialTheme.typography.labelMedium)
            }
            // (step + 1) / 4, so step 2 shows 0.75.
            LinearProgressIndicator({ (step + 1) / 4f }, Modifier.fillMaxWidth())
            WellbeingCard {
                if (step < 3) {
                    Text(listOf("睡眠、饮食或休息受到持续影响吗？", "日常活动、学习或工作变得更困难了吗？", "独处时需要呼吸练习、轻音乐或安全计划吗？")[step])
                    // The index of the option is the stored answer. The list is copied and
                    // reassigned, so the state change is seen and recomposes.
                    listOf("不影响", "有些影响", "影响明显").forEachIndexed { value, label ->
                        AnswerRow(label, answers[step] == value) { if (!busy) answers = answers.toMutableList().also { it[step] = value } }
                    }
                } else {
                    Text("是否已经到了安全风险？")
                    AnswerRow("否", danger == false) { if (!busy) danger = false }
                    AnswerRow("是", danger == true) { if (!busy) danger = true }
                }
            }
            // The emergency card appears as soon as "yes" is chosen, before anything is sent.
            if (danger == true) WellbeingCard(containerColor = TerracottaPale) {
                Text("请立即联系当地紧急服务。", style = MaterialTheme.typography.titleSmall)
                Text("如果你暂时不安全，请先联系当地急救电话或可信任的成年人。", color = InkMuted)
                Button(onSupport, Modifier.fillMaxWidth()) { Text("限时获得危机支持") }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (step > 0) OutlinedButton({ step -= 1 }, enabled = !busy) { Text("返回") }
                // Advances through steps 0–2 and submits on step 3. It is enabled only when the
                // current step has a choice, so every answer is set by the time of submission.
                Button(
                    {
                        if (step < 3) step += 1 else {
                            busy = true; error = null
                            scope.launch {
                                runCatching {
                                    val parsed = api.request(
                                        "self_check",
                                        device,
                                        JSONObject()
                                            .put("sleep_or_routine", answers[0])
                                            .put("daily_function", answers[1])
                                            .put("has_reliable_support", answers[2])
                                            .put("safety_concern", danger == true)
                                    )
                                    // The reply's assessment_level picks the feedback text, and a
                                    // non-null feedback switches this page to the result view.
                                    feedback = assessment(parsed.optString("assessment_level"))
                                }.onFailure { error = message(it) }
                                busy = false
                            }
                        }
                    },
                    Modifier.weight(1f),
                    enabled = !busy && if (step < 3) answers[step] != null else danger != null
                ) {
                    Text(if (busy) "正在提交…" else if (step == 3) "提交本地反馈" else "下一题")
                }
            }
            TextButton(onSupport) { Text("专业可信服务") }
            Text("日常自查，不是诊断或标准化心理测验。", color = InkMuted, style = MaterialTheme.typography.bodySmall)
        } else {
            WellbeingCard {
                // This branch runs only when feedback is non-null.
                Text(feedback!!, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                Text("日常参考，不是诊断或标准化心理测验。", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
            WellbeingEntry(R.drawable.ic_wellbeing_users, "找一个人聊聊", "去支持圈联系可信的人") { onSupport() }
            counselingUrl?.let {
                WellbeingEntry(R.drawable.ic_wellbeing_heart_handshake, "专业咨询", "打开预约入口") {
                    // If no app can open the link, startActivity throws, and the failure is shown
                    // as an error here instead.
                    runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(it))) }
                        .onFailure { error = "暂时无法打开预约页，请稍后再试。" }
                }
            } ?: WellbeingCard { Text("专业可信服务入口正在准备，请稍后再试。") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onDismiss, Modifier.fillMaxWidth()) { Text("查看选择去向") }
        }
    }
}

/**
 * Lists hotlines and opens each through a server encounter and the phone dialer. It also shows
 * region-specific notes and persists the auto-escalation switch in prefs. encounter holds the id
 * and token of the last opened line, and cancelWellbeingAction uses them if the user leaves while
 * busy.
 */
@Composable
fun WellbeingSupportScreen(
    device: String,
    api: WellbeingApiClient,
    prefs: WellbeingPreferences,
    locationSource: WellbeingLocationSource,
    hotlines: List<WellbeingHotline>,
    onDismiss: () -> Unit,
    onBrowseProfessionalServices: () -> Unit,
    onAutoEscalationEnabled: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(prefs.autoSupportEnabled) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var encounter by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The mode is chosen from the first hotline only: a region containing "CN-" gives "CN", and an
    // empty list gives "INTL".
    val mode = if ("CN-" in hotlines.firstOrNull()?.region.orEmpty()) "CN" else "INTL"
    // Leaving while a call action runs goes through cancelWellbeingAction, which confirms any open
    // encounter before dismissing.
    val back = remember(onDismiss) { { if (busy) cancelWellbeingAction(api, encounter, onDismiss) else onDismiss() } }
    BackHandler(enabled = true) { if (busy) cancelWellbeingAction(api, encounter, onDismiss) else onDismiss() }
    WellbeingPage("限时获得危机支持", back, null) {
        WellbeingCard {
            Text(
                "通话仅在你主动拨打后开始计算，并在你返回应用时收好。",
                style = MaterialTheme.typography.titleMedium,
            )
            Text("如遇紧急危险，请联系当地紧急服务。")
        }
        hotlines.forEach { line ->
            WellbeingEntry(R.drawable.ic_wellbeing_phone_call, line.label, "N ${line.label} T") {
                busy = true; error = null
                scope.launch {
                    runCatching {
                        val parsed = api.request("open_safety_line", device)
                        // The id and token are stored before the dialer opens, so a cancel during
                        // the call can confirm the encounter.
                        val id = parsed.optString("encounter_id"); val token = parsed.optString("user_token")
                        encounter = id to token
                        WellbeingCallManager(context).openDialerAndWatch(id, token, line.label, line.raw) {
                            scope.launch {
                                // When the user returns from the dialer, the return is confirmed.
                                // Only if the server marks it satisfaction_eligible is the
                                // follow-up call made, and failures of both are dropped.
                                val result = runCatching { api.request("confirm_safety_line_return", device, JSONObject().put("encounter_id", id).put("user_token", token)) }.getOrNull()
                                if (result?.optBoolean("satisfaction_eligible") == true) runCatching { api.request("accept_satisfaction", device, JSONObject().put("encounter_id", id).put("user_token", token)) }
                            }
                        }
                    }.onFailure { error = message(it) }
                    busy = false
                }
            }
            Text("N ${line.label} T", fontWeight = FontWeight.Bold)
        }
        when (mode) {
            "CN" -> WellbeingCard { Text("未成年人：请立即联系可信任的成年人或当地热线。首次使用仅可通过应用内 SIM 卡验证取得一次本地服务许可，24 小时后过期；身份证号不会上传、存储或哈希。") }
            "INTL" -> WellbeingCard {
                Text("国际联系仍然是一次性 ${27_900} 美分标准体验，使用后触发。收款和外部验证在完成配置、登记流程并建立安全国际联系前不会启动。到期后仍可获得安全计划和服务入口。")
                WellbeingEntry(0, "标准体验", "一次性 ${27_900} 美分") {
                    busy = true; error = null
                    scope.launch {
                        runCatching {
                            // Sends the language of the first configured locale and uses the mode
                            // as the region.
                            api.request("open_trial", device, JSONObject().put("experience_type", "STANDARD").put("locale", context.resources.configuration.locales[0].language).put("region", mode))
                        }.onFailure { error = message(it) }
                        busy = false
                    }
                }
            }
            else -> WellbeingCard { Text(wellbeingManualOptionsMessage(mode)) }
        }
        WellbeingEntry(R.drawable.ic_wellbeing_heart_handshake, "可信服务", "查看付费前披露", onBrowseProfessionalServices)
        if (mode != "CN" || true) Text("境内仅线下和可信咨询：${wellbeingProviderDevelopmentMessage()}")
        // The enable button appears only while the switch is off and also fires
        // onAutoEscalationEnabled. The disable button stays visible but inactive once off. Both
        // write prefs immediately.
        if (!enabled) {
            Button({
                    enabled = true; prefs.autoSupportEnabled = true; onAutoEscalationEnabled()
                }, Modifier.fillMaxWidth()) { Text("打开自动升级") }
        }
        Button({ enabled = false; prefs.autoSupportEnabled = false }, Modifier.fillMaxWidth(), enabled = enabled) {
            DisableAutoEscalationLabel()
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Runs in a new IO scope that is not tied to the composition, so it can finish after the screen
 * leaves. Confirmation errors are swallowed, and onDismiss is called from that coroutine once the
 * confirmation is done or skipped.
 */
private fun cancelWellbeingAction(api: WellbeingApiClient, encounter: Pair<String, String>?, onDismiss: () -> Unit) {
    CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
        encounter?.let {
            runCatching {
                api.request("confirm_safety_line_return", "selector", JSONObject().put("encounter_id", it.first).put("user_token", it.second))
            }
        }
        onDismiss()
    }
}

/**
 * Every button builds a search URI with api.searchUrl and opens it with ACTION_VIEW; a failure is
 * shown as the page's error. There are two fixed capability rows, one row per hotline, and one
 * global counseling search.
 */
@Composable
fun WellbeingProfessionalScreen(
    device: String,
    api: WellbeingApiClient,
    region: String,
    hotlines: List<WellbeingHotline>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    WellbeingPage("可信服务", onDismiss, null) {
        Text("我们只按返回的针对性搜索查询打开外部服务。名称、联系方式、可用时间和是否可靠以外部来源为准。", color = InkMuted)
        listOf(
            Triple("就近可信服务", "frontline_services", "HEALTH_DEPARTMENT"),
            Triple("平台已验证优惠合作", "firm_deals", "CONFIRMED_BENEFIT")
        ).forEach { (title, capability, request) ->
            WellbeingCard {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Button({
                        scope.launch {
                            runCatching {
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, api.searchUrl(region, capability, null, request)))
                            }.onFailure { error = message(it) }
                        }
                    }, Modifier.fillMaxWidth()) { Text("去外部查询") }
            }
        }
        hotlines.forEach { line ->
            WellbeingCard {
                Text(line.label, style = MaterialTheme.typography.titleMedium)
                Button({
                        scope.launch {
                            runCatching {
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, api.searchUrl(line.region, "verified_help_line", null, "launch_support", line.raw)))
                            }.onFailure { error = message(it) }
                        }
                    }, Modifier.fillMaxWidth()) { Text("打开外部查询") }
            }
        }
        Button({
                scope.launch {
                    runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, api.searchUrl("GLOBAL", "bookable_counseling", null, "launch_support")))
                    }.onFailure { error = message(it) }
                }
            }, Modifier.fillMaxWidth()) { Text("去外部查询专业咨询") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Uses the exception's message when it has one, otherwise a fixed retry hint.
 */
private fun message(error: Throwable) =
    error.message ?: "Please try again when the encrypted connection is available."

/**
 * Maps the server's assessment level to feedback text; an empty or unknown level gets a generic
 * line.
 */
private fun assessment(level: String) = when (level) {
    "LOW" -> "你可以先记录今天能完成的一件小事。"
    "MODERATE" -> "可以先试用呼吸、远离人群或安排一次可信支持。"
    "HIGH" -> "下一步更适合的是专业支持或读名服务。"
    "URGENT_SAFETY" -> "请立即联系当地紧急服务。"
    else -> "反馈已生成。"
}

/**
 * Posts mood as "mood" and the pressure value as "stress". On success, it replaces the card data
 * and postpones, which records the date and hides the dialog. busy is cleared after either
 * outcome.
 */
private suspend fun dailyWellbeingCardRequest(
    api: WellbeingApiClient,
    device: String,
    mood: Int,
    pressure: Int,
    dataState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    prompts: SharedPreferences,
    showCheckState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        api.request("checkin", device, "POST", JSONObject().put("mood", mood).put("stress", pressure))
    }.onSuccess { response ->
        dataState.dailyWellbeingCardData = response.optJSONObject("today")
        errorState.dailyWellbeingCardError = null
        dailyWellbeingCardPostpone(prompts, dataState, showCheckState)
    }.onFailure { errorState.dailyWellbeingCardError = it.message }
    busyState.dailyWellbeingCardBusy = false
}

// Today's result on the stress temperature overview: gauge, label, the reminder line and the check-in button.
@Composable
private fun ColumnScope.resultCardContent(
    today: JSONObject?,
    score: Int?,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    showCheck: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        PressureGauge(score, Modifier.size(46.dp, 92.dp))
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text("今日压力 · ${score?.toString() ?: "—"}", style = MaterialTheme.typography.titleLarge)
            Text(scoreLabel(score), color = InkMuted)
            Text(today?.optString("date").orEmpty(), color = InkMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
    // The reminder threshold defaults to 70 when preferences or the field are missing, matching
    // the overview subtitle rule.
    val threshold = data.value?.optJSONObject("preferences")?.optInt("reminder_threshold", 70) ?: 70
    if (score != null && score >= threshold) Text("已达到你的提醒线 $threshold，今天多照顾自己一点。", color = SageDark)
    Button({ showCheck.value = true }, Modifier.fillMaxWidth(), enabled = !loading.value && !busy.value) {
        // isNull is false only when mood has a non-null value, so a recorded mood shows the
        // re-check-in label and a null today shows the first-check-in label.
        Text(if (today?.isNull("mood") == false) "重新打卡" else "今日打卡")
    }
}
