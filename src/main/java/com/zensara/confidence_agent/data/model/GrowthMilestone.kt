/*
 * Pairs a numbered stage and date string with event ids.
 */
package com.zensara.confidence_agent.data.model

data class GrowthMilestone(
    val stage: Int,
    val date: String,
    val eventIds: List<Long>
)
