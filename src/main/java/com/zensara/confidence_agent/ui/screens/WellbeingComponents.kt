package com.zensara.confidence_agent.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.SagePale
import com.zensara.confidence_agent.ui.theme.WarmOutline

// Shared pieces of the wellbeing pages: page frame, cards, entries and choice rows.

val wellbeingBackground = Color(0xFFF4F6F1)

/** The lowest share, in percentage points, the active self-rating keeps in the stress score. */
const val MIN_AGENT_WEIGHT_QUESTION_RATIO = 30

@Composable
fun WellbeingPage(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(wellbeingBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            trailing?.invoke()
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
fun WellbeingCard(containerColor: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = containerColor) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** A tappable row that opens a sub-page; icon 0 shows none. */
@Composable
fun WellbeingEntry(icon: Int, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != 0) WellbeingIcon(icon)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
            Text("›", color = InkMuted, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
fun WellbeingIcon(icon: Int) {
    Box(Modifier.size(40.dp).background(SagePale, CircleShape), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(22.dp), tint = SageDark)
    }
}

@Composable
fun WellbeingChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) SagePale else Color.White,
        border = BorderStroke(1.dp, if (selected) SageDark else WarmOutline),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = null)
            Text(label, Modifier.padding(start = 8.dp))
        }
    }
}

@Composable
fun AnswerRow(label: String, selected: Boolean, onClick: () -> Unit) = WellbeingChoice(label, selected, onClick)

@Composable
fun ConsentRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange, enabled = enabled)
        Text(label, Modifier.weight(1f))
    }
}

/** One chip per (value, label); hint starts the caption under them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun choices(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, busy: Boolean, hint: String) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, enabled = !busy, label = { Text(label) })
        }
    }
    Text("${hint}可以随时更改", color = InkMuted, style = MaterialTheme.typography.bodySmall)
}

// Crisis-support pieces used by WellbeingSupportScreen and WellbeingProfessionalScreen.

/** raw is the dialable number, region e.g. "CN-11". */
data class WellbeingHotline(val label: String, val region: String, val raw: String)

fun interface WellbeingLocationSource {
    fun region(): String?
}

class WellbeingPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("wellbeing_support", Context.MODE_PRIVATE)
    var autoSupportEnabled: Boolean
        get() = prefs.getBoolean("auto_support", false)
        set(value) { prefs.edit().putBoolean("auto_support", value).apply() }
}

/** Opens the dialer and calls onReturn once the user comes back to the app. */
class WellbeingCallManager(private val context: Context) {
    fun openDialerAndWatch(encounterId: String, token: String, label: String, raw: String, onReturn: () -> Unit) {
        var activity: Context? = context
        while (activity !is Activity && activity is ContextWrapper) activity = activity.baseContext
        (activity as? ComponentActivity)?.lifecycle?.addObserver(object : LifecycleEventObserver {
            private var left = false
            override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_STOP) left = true
                if (event == Lifecycle.Event.ON_RESUME && left) { source.lifecycle.removeObserver(this); onReturn() }
            }
        })
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$raw")))
    }
}

@Composable
fun DisableAutoEscalationLabel() {
    Text("关闭自动升级")
}

fun wellbeingManualOptionsMessage(mode: String): String = "当前地区（$mode）暂无在线联系，请使用安全计划或当地服务入口。"

fun wellbeingProviderDevelopmentMessage(): String = "服务提供方正在接入，名称与可用时间以外部来源为准。"
