/*
 * Identifies a report target by kind, id and author, with a mine flag.
 */
package com.zensara.confidence_agent.ui.screens

internal data class ReportTarget(
    val kind: String,
    val id: String,
    val author: String,
    val mine: Boolean,
)
