/*
 * Holds one feedback entry about a supporter's outcome; the own-effort and support-received texts
 * may be null.
 */
package com.zensara.confidence_agent.data.remote

data class SupportFeedbackRecord(
    val id: Long,
    val supporterName: String,
    val outcome: String,
    val ownEffort: String?,
    val supportReceived: String?,
    val createdAt: String
)
