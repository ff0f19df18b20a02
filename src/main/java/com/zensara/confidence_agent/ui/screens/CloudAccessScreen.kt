/*
 * Shows a connection screen that calls CloudAccess.connect once on first composition and again
 * only when the user taps retry. The busy and error states are set by the local connect function
 * and read by the layout, and together they decide whether the spinner, the error text and the
 * retry button appear.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.remote.CloudAccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 首次打开时连接云端：失败时显示错误并走显式重试，不自动重试。
 */
@Composable
fun CloudAccessScreen() {
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Clears the previous error before launching, so a retry hides the old message and button
    // while busy is true.
    fun connect() {
        busy = true
        error = null
        scope.launch {
            try {
                CloudAccess.connect()
            } catch (e: Exception) {
                // Rethrows cancellation, for example when the screen leaves composition and the
                // scope is cancelled, so it is not shown as an error.
                if (e is CancellationException) throw e
                // Network failures get a fixed message. Other exceptions show their own message,
                // or a generic one when it is null.
                error = if (e is IOException) "暂时无法连接云端，请检查网络后重试"
                else e.message ?: "连接失败，请稍后重试"
            } finally {
                // Runs after success, failure and cancellation alike, so the spinner stops however
                // the attempt ends.
                busy = false
            }
        }
    }

    // 首次进入立即连接一次——没网也只是报错，不自动循环
    LaunchedEffect(Unit) { connect() }

    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("正在连接云端", style = MaterialTheme.typography.headlineMedium)
        Text("首次打开会自动连接，之后即可继续使用。")
        if (busy) {
            CircularProgressIndicator()
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (!busy && error != null) {
            Button(onClick = { connect() }) { Text("重试连接") }
        }
        Text(
            "你提交的对话、记录及媒体会发送到项目云端服务，AI 功能由百炼提供。" +
                "请勿提交他人的隐私信息。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
