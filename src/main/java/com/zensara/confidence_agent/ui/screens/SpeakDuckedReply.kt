package com.zensara.confidence_agent.ui.screens

// speakReply is the screen's local speaker, which already holds the player, TTS engine,
// voice preferences, TTS readiness state and view model.
internal suspend fun speakDuckedReply(
    reply: String,
    state: HomeUiState,
    speakReply: suspend (text: String, utteranceId: String) -> Unit,
) {
    // Tied to the voice turn: turn 7 gives "duck-replay-7", so repeats of a turn share one id.
    val replyId = "duck-replay-${state.voiceTurnId}"
    speakReply(reply, replyId)
}
