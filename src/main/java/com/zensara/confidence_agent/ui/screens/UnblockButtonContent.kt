/*
 * Closes the block dialog without blocking anyone by clearing the shared blocking target, which
 * BlockButtonContent also clears after a block.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dismiss button of the block dialog. */
internal class UnblockButtonContent(
    private val blocking: MutableState<ReportTarget?>,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                blocking.value = null
            },
        ) {
            Text("取消")
        }
    }
}
