package com.zensara.confidence_agent.ui.screens

import org.json.JSONObject

/**
 * Opens the report menu for one comment row.
 */
internal class CommentMenuAction(
    private val row: JSONObject,
    private val menu: androidx.compose.runtime.MutableState<ReportTarget?>,
) : Function0<Unit> {
    override fun invoke() {
        openMenu()
    }

    private fun openMenu() {
        menu.value = target(row, "comment")
    }
}
