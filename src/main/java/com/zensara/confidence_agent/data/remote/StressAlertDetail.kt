/*
 * Immutable holder for one stress alert's full detail, grouping its trend points, evidence and
 * support data.
 */
package com.zensara.confidence_agent.data.remote

/**
 * Only the two self-check texts and followUp may be null; every other field, including the three
 * lists, is required.
 */
data class StressAlertDetail(
    val id: Long,
    val level: String,
    val status: String,
    val title: String,
    val prompt: String,
    val trend: List<StressTrendPoint>,
    val factors: List<String>,
    val evidence: List<StressEvidence>,
    val selfCheckImpact: String?,
    val selfCheckCoping: String?,
    val support: StressSupport,
    val supportCopy: String,
    val professionalSupportHint: String,
    val followUp: StressFollowUp?,
    val createdAt: String,
)
