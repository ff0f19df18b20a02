/*
 * Captures a profile with its keywords, stage and source event ids.
 */
package com.zensara.confidence_agent.data.model

data class ProfileSnapshot(
    val createdAt: Long,
    val profile: UserProfile,
    val keywords: List<GrowthKeyword>,
    val stage: Int,
    val sourceEventIds: List<Long>,
    val reason: String
)
