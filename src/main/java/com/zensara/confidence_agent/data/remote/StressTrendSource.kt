/*
 * Holds one dated text excerpt with its source type and stress level.
 */
package com.zensara.confidence_agent.data.remote

data class StressTrendSource(
    val date: String,
    val sourceType: String,
    val excerpt: String,
    val level: String
)
