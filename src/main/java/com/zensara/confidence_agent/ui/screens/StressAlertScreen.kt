/*
 * The screen loads one stress alert by id and shows its level, trend, factors, evidence,
 * self-check, support suggestion and follow-up from state held across recompositions. Both server
 * requests it makes here go through runAction, which sets the busy flag and clears the error. On
 * success it replaces the shown alert and refills the three editable fields from the response, so
 * the editors show what the server last returned. After the first load, ProactiveCheckInBuilder
 * turns a ready follow-up into a check-in stamped in China time. The last card is drawn by
 * WarmCardContent, which is handed the same state holders and both API clients.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ProactiveCheckIn
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.StressFollowUp
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.TerracottaPale
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The stress alert report: level, trend, factors, evidence, self-check, support and follow-up. */
@Composable
fun StressAlertScreen(
    alertId: Long,
    onClose: () -> Unit,
    onOpenSupportCircle: () -> Unit,
    onAccept: (StressAlertDetail) -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so the device id is read once while this screen stays in composition rather than
    // on every recomposition.
    val deviceId = remember { DeviceIdStore(context).get() }
    val api = remember { StressApiClient() }
    val checkInApi = remember { CheckInApiClient() }
    val scope = rememberCoroutineScope()
    // Stays null until the first detail request succeeds; until then the body shows only the
    // header, the error notice and the spinner.
    val alert = remember { mutableStateOf<StressAlertDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val impact = remember { mutableStateOf("") }
    val coping = remember { mutableStateOf("") }
    val editableMessage = remember { mutableStateOf("") }
    val followUpCheckIn = remember { mutableStateOf<ProactiveCheckIn?>(null) }
    val followUpAcknowledgement = remember { mutableStateOf<String?>(null) }
    // Only the accept button sets this, and nothing on this screen clears it, so the button stays
    // disabled after the first tap.
    val accepted = remember { mutableStateOf(false) }
    // Passed to runAction and WarmCardContent as their way to replace the shown alert.
    val onAlertChanged: (StressAlertDetail?) -> Unit = { alert.value = it }
    // Keyed on alertId, so a new id cancels the running load and starts another one. Running in
    // the effect's scope means leaving the screen cancels the request.
    LaunchedEffect(alertId) {
        // Only this initial load builds the follow-up check-in; a self-check save does not rebuild
        // it.
        runAction(this, loading, error, onAlertChanged, alert, impact, coping, editableMessage, onSuccess = {
            followUpCheckIn.value = ProactiveCheckInBuilder.build(it, scheduledForChinaTime = true)
        }) { api.detail(deviceId, alertId) }
    }
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(Cream).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("返回") }
            Text("压力提醒报告", style = MaterialTheme.typography.titleLarge)
        }
        // Shown above the report even when an alert is present, so a failed later action does not
        // hide what was already loaded.
        error.value?.let { InlineNotice(it, true) }
        val current = alert.value
        // If the first load fails, loading drops to false and only the error notice remains; this
        // screen offers no retry.
        if (current == null) {
            if (loading.value) CircularProgressIndicator(Modifier.size(28.dp), color = SageDark)
            return@Column
        }
        WarmCard {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stressLevelLabel(current.level), color = SageDark, style = MaterialTheme.typography.labelLarge)
                Text(current.title, style = MaterialTheme.typography.titleLarge)
                Text(current.prompt, style = MaterialTheme.typography.bodyLarge)
                // Keeps the first 16 characters of the timestamp and swaps the T for a space. An
                // ISO value with seconds and an offset is cut to the date plus hours and minutes.
                Text(current.createdAt.take(16).replace('T', ' '), color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        WarmCard {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeading("近7天压力变化")
                StressTrendWithAxes(current.trend)
                if (current.factors.isNotEmpty()) {
                    SectionHeading("可能的压力来源")
                    current.factors.forEach { Text("· $it") }
                }
                if (current.evidence.isNotEmpty()) {
                    SectionHeading("记录依据")
                    current.evidence.forEach {
                        // takeLast(5) keeps the month and day of a yyyy-MM-dd date. Only the exact
                        // sourceType "chat" gets the chat label; any other value is shown as a
                        // record.
                        Text("${it.date.takeLast(5)} · ${if (it.sourceType == "chat") "聊天" else "记录"}：${it.excerpt}")
                    }
                }
            }
        }
        WarmCard {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeading("自我检查")
                OutlinedTextField(impact.value, { impact.value = it }, Modifier.fillMaxWidth(), label = { Text("它影响了你的哪些方面？") })
                OutlinedTextField(coping.value, { coping.value = it }, Modifier.fillMaxWidth(), label = { Text("你打算怎样应对？") })
                // Enabled once either field has non-blank text, and disabled while any request
                // through runAction is running.
                Button(
                    onClick = {
                        runAction(scope, loading, error, onAlertChanged, alert, impact, coping, editableMessage) {
                            // When the save succeeds, the response's stored answers replace what
                            // was typed, and the support message is reset as well.
                            api.submitSelfCheck(deviceId, current.id, impact.value, coping.value)
                        }
                    },
                    enabled = !loading.value && (impact.value.isNotBlank() || coping.value.isNotBlank()),
                    shape = appButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                ) { Text("保存自我检查") }
            }
        }
        WarmCard(containerColor = TerracottaPale) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeading("支持建议")
                Text(current.supportCopy)
                Text("可以找 ${current.support.supporterName}：${current.support.reason}")
                // Edits live only in editableMessage, and any successful runAction overwrites them
                // with the server's message.
                OutlinedTextField(editableMessage.value, { editableMessage.value = it }, Modifier.fillMaxWidth(), label = { Text("想对 TA 说的话") })
                Text("小小一步：${current.support.smallStep}")
                Text("更轻的做法：${current.support.lighterOption}", color = InkMuted)
                Text(current.professionalSupportHint, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                if (accepted.value) InlineNotice("已接受这个建议。", false)
                // The callback gets the alert as loaded; the edited message text is not part of
                // what is passed.
                Button(
                    onClick = {
                        onAccept(current)
                        accepted.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value && !accepted.value,
                    shape = appButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                ) { Text("接受建议") }
                OutlinedButton(onClick = onOpenSupportCircle, modifier = Modifier.fillMaxWidth(), shape = appButtonShape) {
                    Text("打开支持圈")
                }
            }
        }
        WarmCard {
            // Receives the shared loading, error and alert holders along with the follow-up state.
            // Whatever it changes through them shows up in the cards above.
            WarmCardContent(
                current, scope, onAlertChanged, onClose, loading, api, deviceId, error, alert,
                impact, coping, editableMessage, followUpCheckIn, followUpAcknowledgement, checkInApi,
            )
        }
    }
}

/**
 * Maps the server's level codes to labels. Any other code, including an empty one, falls through
 * to the no-data label.
 */
private fun stressLevelLabel(level: String) = when (level) {
    "high" -> "压力较高"
    "watch" -> "需要留意"
    "steady" -> "平稳"
    else -> "暂无数据"
}

/**
 * Runs one alert request with the busy flag and error notice. The returned alert replaces the
 * shown one and refills the editors before onSuccess runs.
 */
internal fun runAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    onAlertChanged: (StressAlertDetail?) -> Unit,
    alert: MutableState<StressAlertDetail?>,
    impact: MutableState<String>,
    coping: MutableState<String>,
    editableMessage: MutableState<String>,
    onSuccess: (StressAlertDetail) -> Unit = {},
    action: suspend () -> StressAlertDetail,
) {
    // Set before launching, so the buttons disable and the old error clears in the same frame as
    // the tap.
    loading.value = true
    error.value = null
    // For the initial load this is the LaunchedEffect scope; for the save button it is the
    // screen's composition scope.
    scope.launch {
        try {
            val result = action()
            // The editors are refilled before onAlertChanged and onSuccess run. Null self-check
            // answers become empty fields, which keeps the save button disabled until something is
            // typed.
            alert.value = result
            impact.value = result.selfCheckImpact.orEmpty()
            coping.value = result.selfCheckCoping.orEmpty()
            editableMessage.value = result.support.editableMessage
            onAlertChanged(result)
            onSuccess(result)
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so it must be caught first.
            // Rethrowing it keeps a cancelled load from showing up as an error notice.
            throw e
        } catch (e: Exception) {
            // An exception without a message gets the generic failure text.
            error.value = e.message ?: "操作失败，请稍后再试。"
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays stuck
            // on.
            loading.value = false
        }
    }
}

/** Turns an alert's follow-up into the check-in the follow-up choices answer. */
internal object ProactiveCheckInBuilder {
    /**
     * A follow-up is asked only once the server marks it ready. The check-in is stamped with the
     * time it is asked, in China time when scheduledForChinaTime, else in the device's zone.
     */
    fun build(alert: StressAlertDetail, scheduledForChinaTime: Boolean): ProactiveCheckIn? =
        alert.followUp?.takeIf { it.ready }?.let {
            // A fixed Asia/Shanghai zone makes the stamp carry a +08:00 offset whatever the
            // device's own zone is.
            val zone = if (scheduledForChinaTime) ZoneId.of("Asia/Shanghai") else ZoneId.systemDefault()
            // The arguments are the follow-up id, its prompt, the ISO-8601 timestamp text with
            // offset, and the id of the alert it belongs to.
            ProactiveCheckIn(it.id, it.prompt, OffsetDateTime.now(zone).toString(), alert.id)
        }
}

/** The three answers to a follow-up check-in. */
@Composable
internal fun FollowUpChoices(enabled: Boolean, onChoice: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The first string of each pair is the id passed to onChoice, and the second is the label
        // shown. Equal weights split the row into three same-width buttons.
        listOf("improved" to "好些了", "talk" to "想聊聊", "not_now" to "先不聊").forEach { (id, label) ->
            OutlinedButton(onClick = { onChoice(id) }, modifier = Modifier.weight(1f), enabled = enabled, shape = appButtonShape) {
                Text(label, maxLines = 1)
            }
        }
    }
}

/**
 * The label depends only on whether the follow-up is marked ready.
 */
@Composable
internal fun FollowUpButtonContent(followUp: StressFollowUp) {
    Text(if (followUp.ready) "回访已到，刷新查看" else "刷新最新提醒")
}

@Composable
internal fun InlineNotice(text: String, isError: Boolean) {
    // isError picks the theme's error color; otherwise the text uses SageDark.
    Text(
        text,
        color = if (isError) MaterialTheme.colorScheme.error else SageDark,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A fixed muted line with no action attached.
 */
@Composable
internal fun ThankYouText() {
    Text("谢谢，我现在还好", color = InkMuted)
}
