package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.ui.theme.inkMuted
import com.zensara.confidence_agent.ui.theme.sageDark
import com.zensara.confidence_agent.ui.theme.terracottaPale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun WellbeingSelfCheck(
    device: String,
    api: WellbeingApiClient,
    onDismiss: () -> Unit,
    onSupport: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // There is one slot per rated question, for steps 0–2. The safety answer lives in danger
    // instead. A null slot means unanswered and keeps the next button disabled.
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
    // Back is ignored while submitting, so the step and feedback view can't change under an
    // in-flight request.
    BackHandler { if (!busy) back() }
    WellbeingPage("生活影响自查", { if (!busy) back() }) {
        if (feedback == null) {
            Text("给自己一点时间", style = MaterialTheme.typography.headlineSmall)
            Text("回想最近一周，按实际感受选择。", color = inkMuted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("${step + 1} / 4", color = sageDark, style = MaterialTheme.typography.labelLarge)
                Text("约 1 分钟", color = inkMuted, style = MaterialTheme.typography.labelMedium)
            }
            // step is 0-based over four steps. For example, step 2 shows "3 / 4" and fills to
            // 0.75.
            LinearProgressIndicator({ (step + 1) / 4f }, Modifier.fillMaxWidth())
            WellbeingCard {
                if (step < 3) {
                    Text(listOf("睡眠、饮食或休息受到持续影响吗？", "日常活动、学习或工作变得更困难了吗？", "独处时需要呼吸练习、轻音乐或安全计划吗？")[step])
                    // The row index is the stored score: 0, 1 or 2 for rising impact. The list is
                    // copied before writing so the state gets a new value and recomposes.
                    listOf("不影响", "有些影响", "影响明显").forEachIndexed { value, label ->
                        AnswerRow(label, answers[step] == value) { if (!busy) answers = answers.toMutableList().also { it[step] = value } }
                    }
                } else {
                    Text("是否已经到了安全风险？")
                    AnswerRow("否", danger == false) { if (!busy) danger = false }
                    AnswerRow("是", danger == true) { if (!busy) danger = true }
                }
            }
            if (danger == true) WellbeingCard(containerColor = terracottaPale) {
                Text("请立即联系当地紧急服务。", style = MaterialTheme.typography.titleSmall)
                Text("如果你暂时不安全，请先联系当地急救电话或可信任的成年人。", color = inkMuted)
                Button(onSupport, Modifier.fillMaxWidth()) { Text("限时获得危机支持") }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (step > 0) OutlinedButton({ step -= 1 }, enabled = !busy) { Text("返回") }
                Button(
                    {
                        // Steps 0–2 only advance, and submission only happens from step 3. The
                        // enabled rule below means all three answers and danger are non-null by
                        // then.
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
                                    // Levels that assessment doesn't know fall back to its generic
                                    // text.
                                    feedback = assessment(parsed.optString("assessment_level"))
                                }.onFailure { error = message(it) }
                                // runCatching absorbs any failure, so busy is always cleared after
                                // the request ends.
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
            Text("日常自查，不是诊断或标准化心理测验。", color = inkMuted, style = MaterialTheme.typography.bodySmall)
        } else {
            WellbeingCard {
                // Only reached in the branch where feedback is non-null.
                Text(feedback!!, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                Text("日常参考，不是诊断或标准化心理测验。", color = inkMuted, style = MaterialTheme.typography.bodySmall)
            }
            WellbeingEntry(R.drawable.ic_wellbeing_users, "找一个人聊聊", "去支持圈联系可信的人") { onSupport() }
            counselingUrl?.let {
                WellbeingEntry(R.drawable.ic_wellbeing_heart_handshake, "专业咨询", "打开预约入口") {
                    runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(it))) }
                        .onFailure { error = "暂时无法打开预约页，请稍后再试。" }
                }
            } ?: WellbeingCard { Text("专业可信服务入口正在准备，请稍后再试。") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onDismiss, Modifier.fillMaxWidth()) { Text("查看选择去向") }
        }
    }
}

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
    // The stored preference is read once as the initial value. Later changes go through the
    // buttons below, which keep both in step.
    var enabled by remember { mutableStateOf(prefs.autoSupportEnabled) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var encounter by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Only the first hotline decides the mode. For example, a region of "CN-11" gives CN, while an
    // empty list or any region without "CN-" gives INTL.
    val mode = if ("CN-" in hotlines.firstOrNull()?.region.orEmpty()) "CN" else "INTL"
    // While busy, leaving also confirms the return for the open encounter before dismissing.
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
                        val id = parsed.optString("encounter_id"); val token = parsed.optString("user_token")
                        // The encounter is stored before the dialer opens, so a back press while
                        // busy can still confirm the return for this call.
                        encounter = id to token
                        WellbeingCallManager(context).openDialerAndWatch(id, token, line.label, line.raw) {
                            scope.launch {
                                // A failed return confirmation yields null, which skips the
                                // satisfaction step. Satisfaction is only requested when the
                                // server marks it eligible, and its own failure is ignored.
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
        if (!enabled) {
            Button({
                    // The callback fires only when switching on, never when switching off.
                    enabled = true; prefs.autoSupportEnabled = true; onAutoEscalationEnabled()
                }, Modifier.fillMaxWidth()) { Text("打开自动升级") }
        }
        Button({ enabled = false; prefs.autoSupportEnabled = false }, Modifier.fillMaxWidth(), enabled = enabled) {
            wellbeingLambda9()
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * This runs on its own IO scope, not the composition's, so the return confirmation keeps going
 * after the screen leaves. onDismiss runs after the attempt whether the request failed or there
 * was no encounter.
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
        Text("我们只按返回的针对性搜索查询打开外部服务。名称、联系方式、可用时间和是否可靠以外部来源为准。", color = inkMuted)
        // Each entry holds a title, a capability and a request type, which are passed to
        // searchUrl.
        listOf(
            Triple("就近可信服务", "frontline_services", "HEALTH_DEPARTMENT"),
            Triple("平台已验证优惠合作", "firm_deals", "CONFIRMED_BENEFIT")
        ).forEach { (title, capability, request) ->
            WellbeingCard {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Button({
                        scope.launch {
                            runCatching {
                                // If no app can open the URL, startActivity throws, and that
                                // failure is shown as the error text.
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(api.searchUrl(region, capability, null, request).toString())))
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
                                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(api.searchUrl(line.region, "verified_help_line", null, "launch_support", line.raw).toString())))
                            }.onFailure { error = message(it) }
                        }
                    }, Modifier.fillMaxWidth()) { Text("打开外部查询") }
            }
        }
        Button({
                scope.launch {
                    runCatching {
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(api.searchUrl("GLOBAL", "bookable_counseling", null, "launch_support").toString())))
                    }.onFailure { error = message(it) }
                }
            }, Modifier.fillMaxWidth()) { Text("去外部查询专业咨询") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Uses fixed text when the throwable carries no message.
 */
private fun message(error: Throwable) =
    error.message ?: "Please try again when the encrypted connection is available."

/**
 * Any level not listed gets the generic text.
 */
private fun assessment(level: String) = when (level) {
    "LOW" -> "你可以先记录今天能完成的一件小事。"
    "MODERATE" -> "可以先试用呼吸、远离人群或安排一次可信支持。"
    "HIGH" -> "下一步更适合的是专业支持或读名服务。"
    "URGENT_SAFETY" -> "请立即联系当地紧急服务。"
    else -> "反馈已生成。"
}
