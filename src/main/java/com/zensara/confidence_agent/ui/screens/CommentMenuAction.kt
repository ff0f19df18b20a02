/*
 * Callable that, when invoked, opens the report menu for its comment row by putting a comment
 * target into the shared menu state.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CommentMenuAction(
    private val row: JSONObject,
    private val menu: MutableState<ReportTarget?>,
) : () -> Unit {
    override fun invoke() {
        openMenu()
    }

    private fun openMenu() {
        menu.value = target(row, "comment")
    }
}
