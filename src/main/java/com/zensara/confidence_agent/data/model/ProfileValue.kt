/*
 * A value string with certainty, defaulting to "unknown" and 0.0.
 */
package com.zensara.confidence_agent.data.model

data class ProfileValue(
    val value: String = "unknown",
    val certainty: Double = 0.0
)
