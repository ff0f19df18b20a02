package com.zensara.confidence_agent.data.model

/** A community post as written on this device, with its optional local picture and video. */
data class CommunityPost(
    val title: String,
    val content: String,
    val imagePath: String? = null,
    val videoPath: String? = null,
)
