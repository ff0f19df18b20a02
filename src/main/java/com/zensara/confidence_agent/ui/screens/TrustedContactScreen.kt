/*
 * Renders the trusted-contact screen as four pages: overview, settings, notices and editor. The
 * current page is held in a remembered string, and the screen loads the contacts, the notification
 * history and the auto-notify preference from the remote clients. All screen state lives in
 * remembered holders. `perform` runs suspend work only when nothing else is running, and turns any
 * failure into the `error` text. The top-level `reload` fills three holders in sequence, while
 * `maskContactPhone` and `noticeTime` format values for display.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.SupportApiClient
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.sms.DeviceSms
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TrustedContactScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The device id is read once and reused for every request made while this screen stays in
    // composition.
    val device = remember { DeviceIdStore(context.applicationContext).get() }
    val api = remember { WellbeingApiClient() }
    val scope = rememberCoroutineScope()
    // Holds "overview", "settings", "notices" or "editor". Any other value renders the default
    // header with no page body.
    val page = remember { mutableStateOf("overview") }
    val people = remember { mutableStateOf<List<SupportPerson>>(emptyList()) }
    val notices = remember { mutableStateOf(JSONArray()) }
    val preferences = remember { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<SupportPerson?>(null) }
    val showDetails = remember { mutableStateOf(false) }
    // Id of the notice that is currently expanded, or null. TrustedContactNotice reports the new
    // value through its callback.
    val expandedNotice = remember { mutableStateOf<Long?>(null) }

    // Back from a sub-page returns to the overview and clears the error; only back from the
    // overview leaves the screen.
    fun back() {
        if (page.value == "overview") onBack() else {
            page.value = "overview"
            error.value = null
        }
    }

    // Intercepts system back so that sub-pages return to the overview instead of closing the
    // screen.
    BackHandler(onBack = ::back)

    // Binds the top-level reload to this screen's holders so it can be passed to perform as a
    // no-argument function.
    suspend fun reload() = reload(device, api, people, notices, preferences)

    // A call made while busy is dropped, not queued, so repeated refresh taps during a load do
    // nothing. Because runCatching catches the failure, busy is reset whether the work succeeds or
    // fails.
    fun perform(work: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true; error.value = null
        scope.launch {
            // Uses the exception message, or a generic retry text when the exception has none.
            runCatching { work() }.onFailure { error.value = it.message ?: "操作失败，请重试" }
            busy.value = false
        }
    }

    // Keyed on Unit, so the first load runs once, when the screen enters composition.
    LaunchedEffect(Unit) { perform(::reload) }

    // The editor replaces the whole screen, and return skips the rest of the layout. Cancelling
    // just goes back, while saving goes back and also reloads.
    if (page.value == "editor") {
        SupportContactEditor(device, selected.value, { page.value = "overview" }) {
            page.value = "overview"; perform(::reload)
        }
        return
    }

    // optBoolean yields false when the key is missing, so before the first load the empty
    // preferences object reads as disabled.
    val enabled = preferences.value.optBoolean("auto_notify")
    val headerTitle = when (page.value) {
        "settings" -> "自动安全提醒"
        "notices" -> "通知记录"
        else -> "可信联系人"
    }

    // The refresh action is disabled while busy, matching the guard inside perform.
    WellbeingPage(headerTitle, ::back, {
        TextButton(onClick = { perform(::reload) }, enabled = !busy.value) {
            Icon(painterResource(R.drawable.ic_wellbeing_refresh), null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp)); Text("刷新", fontSize = 13.sp)
        }
    }) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        when (page.value) {
            "overview" -> {
                // The empty-state card appears only with no contacts; the entries below it are
                // always shown.
                if (people.value.isEmpty()) WellbeingCard {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_wellbeing_contacts),
                            null,
                            Modifier.size(42.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            "建立你的支持网络",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "添加一位长期联系人，在“自动安全提醒”中完成紧急松弛后的确认即可发送短信通知。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                people.value.forEach { contact ->
                    WellbeingCard(content = TrustedContactCardContent(contact, enabled, busy, selected, page))
                }
                // Clearing selected first means the editor opens with null, that is, for a new
                // contact.
                WellbeingEntry(
                    R.drawable.ic_wellbeing_phone,
                    "添加联系人",
                    "填写手机号与支持场景"
                ) { selected.value = null; page.value = "editor" }
                // The last SMS error is shown only while auto-notify is on.
                if (enabled) DeviceSms.lastError(context)?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                val settingsSummary = if (enabled) "已开启 · 查看规则" else "未开启 · 查看规则"
                WellbeingEntry(
                    R.drawable.ic_wellbeing_shield_check,
                    "自动安全提醒",
                    settingsSummary
                ) { page.value = "settings" }
                // For example, 3 stored notices give the summary "查看最近 3 条记录", and 0 gives "暂无通知".
                val noticeCount = notices.value.length()
                WellbeingEntry(
                    R.drawable.ic_wellbeing_bell,
                    "通知记录",
                    if (noticeCount == 0) "暂无通知" else "查看最近 $noticeCount 条记录"
                ) { page.value = "notices" }
            }

            "settings" -> WellbeingCard {
                // Receives the shared state holders rather than their values, so it can update
                // preferences, notices, error or page for the whole screen.
                settingsCard(
                    enabled,
                    scope,
                    context,
                    showDetails,
                    busy,
                    api,
                    device,
                    people,
                    notices,
                    preferences,
                    error,
                    page
                )
            }

            "notices" -> {
                if (notices.value.length() == 0) WellbeingCard {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_wellbeing_bell),
                            null,
                            Modifier.size(40.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            "暂无通知记录",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "开启自动安全提醒后，紧急松弛之后的每次选择都会保留在这里。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Each item must be a JSON object with a numeric "id"; getJSONObject and getLong
                // throw otherwise.
                for (index in 0 until notices.value.length()) {
                    val notice = notices.value.getJSONObject(index)
                    val noticeId = notice.getLong("id")
                    // optString gives an empty string for a missing status, which falls to the
                    // "尚未完成" label like any unknown value.
                    val status = when (notice.optString("status")) {
                        "queued" -> "等待处理"
                        "phone_claimed" -> "手机正在发送"
                        "phone_sent" -> "短信已发出 · 未确认送达"
                        "phone_delivered" -> "运营商已报告送达 · 不代表已读"
                        "phone_failed" -> "发送失败 · 不会自动重发"
                        "phone_unknown" -> "结果待确认 · 请查看系统短信记录"
                        "phone_queued" -> "等待处理"
                        "phone_sending" -> "手机正在发送"
                        "simulated" -> "模拟完成"
                        "cancelled" -> "已取消"
                        "expired" -> "已过期"
                        else -> "尚未完成"
                    }
                    WellbeingCard { TrustedContactNotice(status, notice, noticeId, expandedNotice.value) { expandedNotice.value = it } }
                }
            }
        }
    }
}

// The support circle the app opens is this screen of trusted contacts.
@Composable
fun SupportCircleScreen(onClose: () -> Unit) = TrustedContactScreen(onBack = onClose)

/**
 * The three requests run one after another. If a later one throws, the holders set before it keep
 * their new values, and the exception reaches perform's error handling.
 */
internal suspend fun reload(
    device: String,
    api: WellbeingApiClient,
    people: MutableState<List<SupportPerson>>,
    notices: MutableState<JSONArray>,
    preferences: MutableState<JSONObject>,
) {
    people.value = SupportApiClient().people(device)
    // A response without "items" yields an empty list, not a failure.
    notices.value = api.request("notifications", device).optJSONArray("items") ?: JSONArray()
    // Unlike "items", "preferences" is required: getJSONObject throws when it is missing.
    preferences.value = api.request("today", device).getJSONObject("preferences")
}

/**
 * An 11-character number such as 13812345678 keeps its first 3 and last 4 characters, giving
 * 138****5678. Longer input keeps everything before its last 8 characters, so the number of hidden
 * digits stays at 4.
 */
fun maskContactPhone(phone: String): String = if (phone.length >= 11) {
    phone.dropLast(8) + "****" + phone.takeLast(4)
} else "请补充手机号"

// Timestamps without a zone offset are read as UTC; unparsable ones fall back to the raw text.
fun noticeTime(raw: String): String = runCatching {
    // Text ending in "Z" or an offset such as "+08:00" is kept as is; otherwise "Z" is appended so
    // it parses as UTC. It is then shown as month, day and time in the device's time zone.
    val normalized = if (raw.endsWith("Z") || Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(raw)) raw else "${raw}Z"
    DateTimeFormatter.ofPattern("MM 月 dd 日  HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(normalized))
}.getOrElse { raw.take(19).replace("T", " ") }
