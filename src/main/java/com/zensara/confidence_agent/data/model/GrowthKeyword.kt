/*
 * Pairs a keyword label with a list of event ids.
 */
package com.zensara.confidence_agent.data.model

data class GrowthKeyword(
    val label: String,
    val eventIds: List<Long>
)
