package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

/** Republishes the visible chat timeline whenever a new message list is emitted. */
internal class MessageCollector(
    private val model: HomeViewModel,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // Stored first so the publish call that follows runs with this emission's list in place.
        model.allMessages = value
        model.publishVisibleMessages()
    }
}
