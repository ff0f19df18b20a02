package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks busy and runs action in scope; the suspend form below reports its failure and clears busy.
 */
internal fun runCommunityAction(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String>, action: suspend () -> Unit) {
    busy.value = true
    scope.launch { runCommunityAction(action, notice, busy) }
}

/**
 * Runs action and reports any failure through notice; busy is cleared however it ends.
 */
internal suspend fun runCommunityAction(action: suspend () -> Unit, notice: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        action()
    } catch (error: CancellationException) {
        // Cancellation must propagate so the coroutine really stops instead of showing a notice.
        throw error
    } catch (error: Exception) {
        notice.value = error.message ?: "连接暂时不可用，请重试；草稿仍在本机"
    } finally {
        busy.value = false
    }
}
