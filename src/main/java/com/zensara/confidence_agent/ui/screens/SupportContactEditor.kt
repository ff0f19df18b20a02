/*
 * Edits or adds one support contact: a name, relationship, mainland phone number, contact type,
 * free-text situations, and an opt-in for SMS alerts. Each field is Compose state seeded from
 * initial, and validity and the save button's enabled state are recomputed from that state on
 * every recomposition. Turning on SMS also requires the SMS service check to succeed, device SMS
 * readiness to be null, and two stacked confirmations. Saving runs on the composition's coroutine
 * scope, and busy disables input and back navigation until it finishes.
 */
package com.zensara.confidence_agent.ui.screens

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.sms.DeviceSms
import kotlinx.coroutines.launch

@Composable
fun SupportContactEditor(device: String, initial: SupportPerson?, onBack: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at 0 when initial is null; after a successful save it holds the id the server
    // returned.
    val id = remember { mutableLongStateOf(initial?.id ?: 0L) }
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val relationship = remember { mutableStateOf(initial?.relationship ?: "") }
    val phone = remember { mutableStateOf(initial?.phone ?: "") }
    val kind = remember { mutableStateOf(initial?.kind ?: "family") }
    // Situations are joined with "、" for editing, and the save splits on "、", ',' or '，', so "深夜,
    // 复诊" is sent as two items.
    val scenarios = remember { mutableStateOf(initial?.scenarios?.joinToString("、") ?: "") }
    val sms = remember { mutableStateOf(false) }; val consent = remember { mutableStateOf(false) }
    // showDetails backs the "已向该联系人说明" checkbox, which gates the final consent checkbox. available
    // turns true only after the preferences fetch succeeds.
    val showDetails = remember { mutableStateOf(false) }; val available = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    // readiness is null when the device can send SMS; otherwise it holds a code such as
    // "sms_permission" that picks the action button's label and target.
    val readiness = remember { mutableStateOf(DeviceSms.readiness(context)) }
    // Readiness is read again after the permission dialog, so granting permission can clear the
    // block without leaving the screen.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { readiness.value = DeviceSms.readiness(context); if (!it) error.value = "未允许短信权限，可以先关闭紧急提醒并保存联系方式。" }
    // Runs once on entry. Any exception, including a missing "preferences" object, leaves
    // available false, which keeps SMS-enabled saves disabled.
    LaunchedEffect(Unit) { runCatching { WellbeingApiClient().request("today", device).getJSONObject("preferences") }.onFailure { error.value = "暂时无法检查短信服务，可先保存联系方式。" }.onSuccess { available.value = true } }
    BackHandler { if (!busy.value) onBack() }
    // Spaces and hyphens are stripped, then a leading +86, so "+86 139-1234-5678" becomes
    // "13912345678". That is 11 digits starting with 1 and then a digit from 3 to 9, so it is
    // valid.
    val normalized = phone.value.replace(Regex("[\\s-]"), "").removePrefix("+86"); val valid = normalized.matches(Regex("1[3-9]\\d{9}"))
    // With SMS off, only the text fields matter. With SMS on, the service check, consent and
    // device readiness must all pass.
    val canSave = !busy.value && name.value.isNotBlank() && relationship.value.isNotBlank() && valid && (!sms.value || (available.value && consent.value && readiness.value == null))
    WellbeingPage(if (initial == null) "添加联系人" else "编辑联系人", { if (!busy.value) onBack() }) { if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Each edit clears consent, so any change to name, relationship, phone, type, situations
        // or the SMS toggle forces the user to confirm again.
        WellbeingCard { OutlinedTextField (name.value, { name.value = it; consent.value = false }, enabled=!busy.value, label={ Text("姓名") }, modifier=Modifier.fillMaxWidth()); OutlinedTextField (relationship.value, { relationship.value = it; consent.value = false }, enabled=!busy.value, label={ Text("关系") }, modifier=Modifier.fillMaxWidth()); OutlinedTextField (phone.value, { phone.value = it; consent.value = false }, enabled=!busy.value, label={ Text("手机号") }, modifier=Modifier.fillMaxWidth()); Text(if (valid) "手机号有效" else "请输入中国大陆 11 位手机号", color = if (valid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
        WellbeingCard { Text("联系人类型"); choices(listOf("family" to "家人", "friend" to "朋友", "clinician" to "医生", "support" to "自定义"), kind.value, { kind.value = it; consent.value = false }, busy.value, "保存前"); Text("可说明什么时候适合联系", fontWeight=FontWeight.SemiBold); OutlinedTextField (scenarios.value, { scenarios.value = it; consent.value = false }, enabled=!busy.value, minLines=3, label={ Text("情况") }, modifier=Modifier.fillMaxWidth(), supportingText={ Text("可写深夜需要陪伴、复诊提醒、睡眠不足或身体不适；不要写诊断结论。") }) }
        WellbeingCard { Text("仅在发现身体不适症状时提醒", fontWeight=FontWeight.SemiBold); ConsentRow("允许紧急提醒", sms.value, { sms.value = it; consent.value = false }, !busy.value); Text("短信固定为“灵魂，有朋自远方来，你的好友可能需要你的帮助”。", color=MaterialTheme.colorScheme.onSurfaceVariant)
            if (initial != null && !sms.value) Text("关闭后智能体不会发送短信；重新开启前需要您再次确认授权。", color=MaterialTheme.colorScheme.onSurfaceVariant)
            // Only "sms_permission" triggers the runtime permission request; every other code
            // opens the system settings intent.
            if (sms.value && readiness.value != null) Button({ if (readiness.value!! == "sms_permission") launcher.launch(Manifest.permission.SEND_SMS) else context.startActivity(DeviceSms.settingsIntent(context)) }, Modifier.fillMaxWidth()) { Text(when(readiness.value){"sms_sdk"->"升级安卓后使用"; "sms_service"->"不支持短信"; "sms_permission"->"授予短信权限"; else->"打开系统短信设置"}) }
            // Unchecking the first box clears consent, and the second box stays disabled until the
            // first is checked.
            ConsentRow("已向该联系人说明", showDetails.value, { showDetails.value = it; consent.value = false }, !busy.value); ConsentRow("我已核对姓名、关系和手机号", consent.value, { consent.value = it }, !busy.value && showDetails.value) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // busy is reset after both success and failure; a failure shows the exception message, or
        // "保存失败" if there is none.
        Button({ busy.value = true; error.value = null; scope.launch { runCatching { val response=WellbeingApiClient().saveSupportPerson(device, id.longValue, name.value.trim(), relationship.value.trim(), normalized, kind.value, scenarios.value.split('、', ',', '，').map(String::trim).filter(String::isNotEmpty), sms.value, consent.value); id.longValue=response.getJSONObject("person").getLong("id") }.onSuccess { onSaved() }.onFailure { error.value = it.message ?: "保存失败" }; busy.value=false } }, Modifier.fillMaxWidth(), enabled=canSave) { if (busy.value) CircularProgressIndicator(Modifier.size(18.dp)); Text(if (busy.value) "保存中..." else "保存") }
    }
}
