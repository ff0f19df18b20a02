/*
 * Combines an overall stress level with dated trend points, source excerpts, counts and days
 * observed; the alert may be null.
 */
package com.zensara.confidence_agent.data.remote

data class StressTrendReport(
    val level: String,
    val trend: List<StressTrendPoint>,
    val sources: List<StressTrendSource>,
    val recordCount: Int,
    val messageCount: Int,
    val observedDays: Int,
    val alert: StressAlertDetail?
)
