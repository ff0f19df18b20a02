package com.zensara.confidence_agent.ui.screens

import android.app.Application
import com.zensara.confidence_agent.data.repository.ChatRepository
import kotlinx.coroutines.flow.update

// Keeps the message-id to image-path map in the state in sync with the chat history.
internal suspend fun GrowthViewModel.loadHistory(application: Application) {
    // Suspends for as long as the history flow emits; each list replaces the whole map and skips
    // messages without an id or image path.
    ChatRepository(application).observeHistory().collect { list ->
        _state.update { it.copy(imagePaths = list.mapNotNull { m -> if (m.id != null && m.imagePath != null) m.id to m.imagePath else null }.toMap()) }
    }
}
