package com.zensara.confidence_agent.data.model

/** One line of the home chat; id is null until the server has stored it. */
data class ChatMessage(
    val id: Long? = null,
    val text: String,
    val fromUser: Boolean,
    val imagePath: String? = null,
)
