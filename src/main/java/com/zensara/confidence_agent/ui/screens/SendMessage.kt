/*
 * Sends through the repository, writes the result or an error into the UI state, and starts
 * follow-up work only after a successful send.
 */
package com.zensara.confidence_agent.ui.screens

import kotlinx.coroutines.flow.update

/** 无图片时直接发送文本；有图片时连同提示语一起上传。失败时恢复输入内容和图片。 */
internal suspend fun HomeViewModel.sendMessage(
    message: String,
    prompt: String,
    image: PendingChatImage?,
) {
    // Any exception from either send lands in onFailure instead of propagating.
    runCatching {
        if (image == null) repository.send(message) else repository.sendImage(
            text = prompt,
            fileName = image.fileName,
            mimeType = image.mimeType,
            bytes = image.bytes,
        )
    }.onSuccess { response ->
        _uiState.update {
            it.copy(
                sendingMessage = null,
                isSending = false,
                usingMockResponse = response.isMock,
                lastEvidence = response.evidence,
            )
        }
        handleCheckInScheduling(response.checkInScheduled)
        pollStressAlert()
        // Support is requested with the prompt rather than the message text, tied to the returned
        // user message id.
        requestSupport(prompt, response.userMessageId)
    }.onFailure {
        // Putting the message and image back as pending lets the user retry without retyping or
        // reselecting.
        _uiState.update {
            it.copy(
                sendingMessage = null,
                pendingMessage = message,
                isSending = false,
                requestError = "暂时连不上小鸭服务，请确认电脑端服务已启动。",
                pendingImage = image,
            )
        }
    }
}
