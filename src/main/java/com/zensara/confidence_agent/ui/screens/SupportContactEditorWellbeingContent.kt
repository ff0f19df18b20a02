/*
 * Renders the automatic SMS-notification settings of a support contact editor and saves them to
 * the wellbeing backend. settingsCard creates the switch, consent, availability and readiness
 * state and passes it, with the caller's shared state, to SupportContactEditorWellbeingContent.
 * That content draws the rules, the SMS readiness controls and the consent checkbox. The save
 * button below reads the same state objects the content writes, so its enabled check follows them.
 * Saving posts the choice, reloads contacts, notices and preferences, and on success switches page
 * to "overview".
 */
package com.zensara.confidence_agent.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.sms.DeviceSms
import com.zensara.confidence_agent.ui.theme.InkMuted

/**
 * Keeps no state of its own: each MutableState is owned by settingsCard or its caller, so writes
 * made here, such as clearing consent or refreshing readiness, reach the save button's enabled
 * check.
 */
private class SupportContactEditorWellbeingContent(
    private val initial: SupportPerson?,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val notify: MutableState<Boolean>,
    private val consent: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val showDetails: MutableState<Boolean>,
    private val available: MutableState<Boolean>,
    private val readiness: MutableState<String?>,
) {
    @Composable
    internal fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u7d27\u6025\u65f6\u901a\u77e5\u6b64\u4eba", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Any change of notify also clears consent, so consent given under one setting never
            // carries over. The switch is built with enabled = false, so notify keeps the value
            // settingsCard seeded.
            Switch(notify.value, { notify.value = it; consent.value = false }, enabled = false)
        }
        Text("\u786e\u8ba4\u672c\u4eba\u5f53\u524d\u6709\u8f7b\u751f\u6216\u4f24\u5bb3\u610f\u56fe\u65f6\u81ea\u52a8\u53d1\u77ed\u4fe1\uff1b\u666e\u901a\u538b\u529b\u62b1\u6028\u4e0d\u89e6\u53d1\u3002\u77ed\u4fe1\u5305\u542b\u65f6\u95f4\u3001\u7c7b\u578b\u53ca\u6700\u591a 40 \u5b57\u7684\u76f8\u5173\u539f\u8bdd\u3002", style = MaterialTheme.typography.bodyMedium)
        // Everything below, including the consent checkbox, appears only while notify is true.
        // With notify false the save button needs no consent.
        if (notify.value) {
            // initial is the first contact flagged needsConsentUpdate, or null when no contact is
            // flagged, in which case this note is skipped.
            if (initial?.needsConsentUpdate == true) {
                Text("\u8fd9\u4f4d\u8054\u7cfb\u4eba\u9700\u8981\u786e\u8ba4\u65b0\u7248\u63d0\u9192\u8bf4\u660e\u3002", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
            Text("\u7531\u672c\u673a\u53d1\u9001\uff0c\u6309\u8fd0\u8425\u5546\u8d44\u8d39\u8ba1\u8d39\uff1b\u8bf7\u4fdd\u6301 App \u524d\u53f0\u53ca\u540e\u7aef\u8fde\u63a5\u3002", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            TextButton({ showDetails.value = !showDetails.value }) { DetailsToggleLabel(showDetails) }
            if (showDetails.value) Text("\u5426\u5b9a\u3001\u5f15\u7528\u548c\u73a9\u7b11\u4e0d\u4f1a\u4ec5\u56e0\u51fa\u73b0\u5371\u9669\u8bcd\u800c\u53d1\u9001\u3002\u901a\u77e5\u4e0d\u542b\u6574\u6bb5\u5bf9\u8bdd\u6216\u7167\u7247\uff0c\u4e5f\u4e0d\u4ee3\u8868\u4f24\u5bb3\u5df2\u7ecf\u53d1\u751f\u3002\u540c\u4e00\u8054\u7cfb\u4eba 10 \u5206\u949f\u5185\u6700\u591a\u4e00\u6b21\uff0c\u8fc7\u671f\u6216\u5931\u8d25\u4e0d\u81ea\u52a8\u8865\u53d1\uff1b\u5df2\u53d1\u51fa\u7684\u77ed\u4fe1\u65e0\u6cd5\u64a4\u56de\u3002", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            // This and the next branch are exact opposites: one shows
            // the fallback text, the other the readiness controls.
            if (!available.value) Text("\u5f53\u524d\u65e0\u6cd5\u5f00\u542f\u77ed\u4fe1\uff1b\u53ef\u5173\u95ed\u5f00\u5173\uff0c\u5148\u4fdd\u5b58\u8054\u7cfb\u65b9\u5f0f\u3002", color = InkMuted, style = MaterialTheme.typography.bodySmall)
            if (available.value)
                // A null readiness counts as ready, so the status and button appear only while
                // readiness holds a message. Null is also what the save button requires when
                // notify is on.
                readiness.value?.let { status ->
                    Text(status, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(
                        onClick = {
                            // Ask for the SMS permission first; once granted, refresh the readiness text
                            if (!DeviceSms.hasPermission(context)) {
                                // The launcher's callback in settingsCard re-reads readiness
                                // whether the permission was granted or denied.
                                permission.launch(Manifest.permission.SEND_SMS)
                            } else {
                                // With the permission already held, the status is re-checked
                                // directly, without a system dialog.
                                readiness.value = DeviceSms.readiness(context)
                            }
                        },
                        enabled = !busy.value,
                    ) { SendSmsButtonLabel(context) }
                }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled during a save, so consent cannot change while the request is in flight.
                Checkbox(
                    checked = consent.value,
                    onCheckedChange = { consent.value = it },
                    enabled = !busy.value,
                )
                Text(
                    "\u6211\u5df2\u6210\u5e74\uff0c\u5df2\u6838\u5bf9\u53f7\u7801\u5e76\u53d6\u5f97\u5bf9\u65b9\u63a5\u6536\u540c\u610f\uff0c\u5141\u8bb8\u4ee5\u4e0a\u81ea\u52a8\u63d0\u9192\u53ca\u5fc5\u8981\u539f\u8bdd\u6458\u8981\u3002",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun DetailsToggleLabel(showDetails: MutableState<Boolean>) {
    Text(if (showDetails.value) "收起详细规则" else "查看详细规则")
}

/**
 * Asks DeviceSms at composition time, so the label changes on the next recomposition, such as the
 * one caused by the permission callback updating readiness.
 */
@Composable
private fun SendSmsButtonLabel(context: Context) {
    Text(if (DeviceSms.hasPermission(context)) "重新检查短信状态" else "授予短信权限")
}

/**
 * The automatic safety reminder page of the trusted contacts: the rules above, then saving the
 * choice and reloading the contacts, notices and preferences. Sending from this phone stays
 * unavailable, so the reminder can only be saved off.
 */
@Composable
internal fun ColumnScope.settingsCard(
    enabled: Boolean,
    scope: CoroutineScope,
    context: Context,
    showDetails: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    api: WellbeingApiClient,
    device: String,
    people: MutableState<List<SupportPerson>>,
    notices: MutableState<JSONArray>,
    preferences: MutableState<JSONObject>,
    error: MutableState<String?>,
    page: MutableState<String>,
) {
    // Keyed on enabled, so a new enabled value from the caller resets the switch. consent and the
    // other states are not keyed and survive that change.
    val notify = remember(enabled) { mutableStateOf(enabled) }
    val consent = remember { mutableStateOf(false) }
    // Starts false. While false, the content shows the fallback text, and with notify on the save
    // button stays disabled.
    val available = remember { mutableStateOf(false) }
    // Read once on first composition. Later values come only from the permission callback or the
    // re-check button.
    val readiness = remember { mutableStateOf(DeviceSms.readiness(context)) }
    // The callback ignores the granted flag and recomputes readiness, so the text follows whatever
    // DeviceSms now reports.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { readiness.value = DeviceSms.readiness(context) }
    with(SupportContactEditorWellbeingContent(people.value.firstOrNull { it.needsConsentUpdate }, context, permission, notify, consent, busy, showDetails, available, readiness)) { Content() }
    // Enabled when idle and either notify is off, or consent is checked, available is true and
    // readiness is null. For example, notify false and busy false enables it whatever consent
    // holds.
    Button(
        onClick = {
            busy.value = true; error.value = null
            scope.launch {
                // Request and reload share one runCatching. If reload fails after the settings
                // request succeeded, it is still reported as an error and page stays unchanged.
                runCatching {
                    // Sends notify and consent as they are when the coroutine runs.
                    api.request("settings", device, JSONObject().put("auto_notify", notify.value).put("consent", consent.value))
                    reload(device, api, people, notices, preferences)
                }.onSuccess { page.value = "overview" }.onFailure { error.value = it.message ?: "保存失败，请重试" }
                // Runs after either outcome and re-enables the controls. error holds the exception
                // message, or a fixed fallback when the message is null.
                busy.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && (!notify.value || (consent.value && available.value && readiness.value == null)),
    ) { Text("保存设置") }
}
