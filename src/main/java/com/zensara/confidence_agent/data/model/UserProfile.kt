package com.zensara.confidence_agent.data.model

/**
 * What the user told onboarding and the memory center. Every field starts unknown.
 */
data class UserProfile(
    val preferredName: ProfileValue = ProfileValue(),
    val gender: ProfileValue = ProfileValue(),
    val ageRange: ProfileValue = ProfileValue(),
    val lifeStage: ProfileValue = ProfileValue(),
    val currentContext: ProfileValue = ProfileValue(),
    val mainChallenge: ProfileValue = ProfileValue(),
    val preferredSupportStyle: ProfileValue = ProfileValue(),
) {
    /** Label and value of each field the user actually answered, in screen order. */
    fun displayItems(): List<Pair<String, String>> = listOf(
        "称呼" to preferredName,
        "孩子性别" to gender,
        "孩子年龄" to ageRange,
        "人生阶段" to lifeStage,
        "最近在忙" to currentContext,
        "最难的事" to mainChallenge,
        "喜欢的陪伴" to preferredSupportStyle,
    ).filter { (_, item) -> item.value.isNotBlank() && item.value != "unknown" && item.value != "prefer_not_to_say" }
        .map { (label, item) -> label to item.value }
}
