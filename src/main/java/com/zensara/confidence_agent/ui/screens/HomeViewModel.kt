/*
 * Holds the home screen's state in one MutableStateFlow: chat messages, the input being typed, the
 * message being sent, check-ins, support suggestions and feedback, the stress alert and voice-call
 * turns. The init block starts three coroutines: one collects the repository's history, one loads
 * a pending check-in and one reads the stress alert. Check-in replies, support requests, feedback
 * and voice turns follow one pattern. Each sets a loading or busy flag at once, launches a
 * coroutine, and on a failure caught by runCatching clears the flag and writes a message for the
 * user. The full history is kept in allMessages, and publishVisibleMessages derives the shown list
 * from it.
 */
package com.zensara.confidence_agent.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zensara.confidence_agent.data.model.ChatMessage
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.CheckInApiClient
import com.zensara.confidence_agent.data.remote.ProactiveCheckIn
import com.zensara.confidence_agent.data.remote.StressAlertDetail
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.SupportFeedbackRecord
import com.zensara.confidence_agent.data.repository.ChatEvidence
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.SupportSuggestion
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class HomeUiState(
    val messages: List<ChatMessage> = emptyList(),
    val pendingMessage: String = "",
    val pendingImage: PendingChatImage? = null,
    val sendingMessage: String? = null,
    val isSending: Boolean = false,
    val requestError: String? = null,
    val usingMockResponse: Boolean = false,
    val lastEvidence: List<ChatEvidence> = emptyList(),
    val proactiveCheckIn: ProactiveCheckIn? = null,
    val checkInLoading: Boolean = false,
    val checkInAcknowledgement: String? = null,
    val supportSuggestion: SupportSuggestion? = null,
    val supportLoading: Boolean = false,
    val supportStep: Int = 0,
    val supportFeedback: SupportFeedbackRecord? = null,
    val stressAlert: StressAlertDetail? = null,
    val voiceTurnId: Int = 0,
    val voiceTranscript: String? = null,
    val voiceReply: String? = null,
    val voiceBusy: Boolean = false,
    val voiceError: String? = null,
)

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    internal val repository = ChatRepository(application)
    private val checkInApi = CheckInApiClient()
    private val stressApi = StressApiClient()
    private val deviceId = DeviceIdStore(application).get()

    /** The whole history as last emitted; the shown list is derived from it. */
    internal var allMessages: List<ChatMessage> = emptyList()

    init {
        // Collected for the ViewModel's whole life, with the collector given this ViewModel.
        viewModelScope.launch { repository.observeHistory().collect(MessageCollector(this@HomeViewModel)) }
        viewModelScope.launch { loadCheckIn() }
        viewModelScope.launch { pollStressAlert() }
    }

    /** Shows every message that has something to show (text or a locally kept image). */
    internal fun publishVisibleMessages() {
        // An image-only message stays; a message with blank text and no image path is hidden.
        val visible = allMessages.filter { it.text.isNotBlank() || it.imagePath != null }
        _uiState.update { it.copy(messages = visible) }
    }

    fun updatePendingMessage(text: String) = _uiState.update { it.copy(pendingMessage = text) }

    fun choosePendingImage(image: PendingChatImage?) = _uiState.update { it.copy(pendingImage = image) }

    /** Sends the typed text, or the picked image with the text as its prompt. */
    fun send() {
        val current = _uiState.value
        val message = current.pendingMessage.trim()
        val image = current.pendingImage
        // Blocks a second send while one is running, and blocks a send with neither text nor
        // image.
        if (current.isSending || (message.isBlank() && image == null)) return
        // An image without text gets a default prompt; the raw, possibly blank text is passed on
        // separately.
        val prompt = message.ifBlank { "帮我看看这张图片" }
        // Input and image are cleared at once, and the prompt shows as the sending bubble until
        // the send finishes.
        _uiState.update {
            it.copy(
                sendingMessage = prompt,
                pendingMessage = "",
                pendingImage = null,
                isSending = true,
                requestError = null,
            )
        }
        viewModelScope.launch { sendMessage(message, prompt, image) }
    }

    /** Reloads the latest messages; [force] loads the whole history (for an older cited message). */
    fun refreshHistory(force: Boolean = false) {
        // A failure is swallowed and leaves the current messages as they are.
        viewModelScope.launch { runCatching { repository.refresh(all = force) } }
    }

    fun dismissEvidence() = _uiState.update { it.copy(lastEvidence = emptyList()) }

    private suspend fun loadCheckIn() {
        // A failed read leaves the shown check-in unchanged.
        runCatching { checkInApi.pending(deviceId) }.onSuccess { checkIn ->
            _uiState.update { it.copy(proactiveCheckIn = checkIn) }
        }
    }

    /** A reply that scheduled a check-in makes the home card fetch it. */
    fun handleCheckInScheduling(scheduled: Boolean) {
        if (scheduled) viewModelScope.launch { loadCheckIn() }
    }

    fun respondToCheckIn(choice: String) {
        // Without a pending check-in nothing is sent.
        val checkIn = _uiState.value.proactiveCheckIn ?: return
        _uiState.update { it.copy(checkInLoading = true) }
        viewModelScope.launch {
            runCatching { checkInApi.submitFollowUp(deviceId, checkIn, choice) }
                .onSuccess { response ->
                    _uiState.update {
                        // The answered check-in is replaced by the next one from the response, and
                        // its acknowledgement is shown.
                        it.copy(
                            proactiveCheckIn = response.nextCheckIn,
                            checkInLoading = false,
                            checkInAcknowledgement = response.acknowledgement,
                            requestError = null,
                        )
                    }
                    acknowledgeCheckIn(response)
                }
                .onFailure { _uiState.update { it.copy(checkInLoading = false, requestError = "回复没有发出去，请稍后再试。") } }
        }
    }

    fun requestSupport(text: String, messageId: Long?) {
        if (text.isBlank()) return
        // The old suggestion, step and feedback are cleared before the request, so the home card
        // hides until the new suggestion arrives.
        _uiState.update { it.copy(supportLoading = true, supportSuggestion = null, supportStep = 0, supportFeedback = null) }
        viewModelScope.launch {
            runCatching { repository.requestSupport(text, messageId) }
                .onSuccess { suggestion -> _uiState.update { it.copy(supportLoading = false, supportSuggestion = suggestion) } }
                .onFailure { _uiState.update { it.copy(supportLoading = false, requestError = "暂时想不出建议，请稍后再试。") } }
        }
    }

    /** Moves the suggestion on to its next small step, back to the first after the last. */
    fun nextStep() = _uiState.update { state ->
        val count = state.supportSuggestion?.steps?.size ?: 0
        // For example, with 3 steps, step 2 wraps to 0; a suggestion with no steps leaves the
        // index as it is.
        if (count == 0) state else state.copy(supportStep = (state.supportStep + 1) % count)
    }

    fun submitSupportFeedback(outcome: String, ownEffort: String, supportReceived: String) {
        // The feedback is tied to the suggestion shown when this is called.
        val suggestion = _uiState.value.supportSuggestion ?: return
        _uiState.update { it.copy(supportLoading = true) }
        viewModelScope.launch {
            runCatching {
                // Optional answers are trimmed, and blank ones are sent as null.
                repository.submitSupportFeedback(suggestion, outcome, ownEffort.trim().ifBlank { null }, supportReceived.trim().ifBlank { null })
            }
                .onSuccess { record -> _uiState.update { it.copy(supportLoading = false, supportFeedback = record) } }
                .onFailure { _uiState.update { it.copy(supportLoading = false, requestError = "反馈没有保存，请稍后再试。") } }
        }
    }

    /** Reads the device's latest stress alert; a failed read keeps the one shown. */
    suspend fun pollStressAlert() {
        // On success the fetched alert replaces the one shown.
        runCatching { stressApi.active(deviceId) }.onSuccess { alert ->
            _uiState.update { it.copy(stressAlert = alert) }
        }
    }

    fun refreshStressAlert() {
        viewModelScope.launch { pollStressAlert() }
    }

    fun markStressReportViewed(alert: StressAlertDetail) {
        // The result is ignored and no state changes.
        viewModelScope.launch { runCatching { stressApi.updateAlertAction(deviceId, alert.id, "viewed") } }
    }

    fun acceptStressAlert(alert: StressAlertDetail) {
        viewModelScope.launch {
            runCatching { stressApi.updateAlertAction(deviceId, alert.id, "accepted") }
            // Re-reads the alert even when the update failed.
            pollStressAlert()
        }
    }

    /** One voice-call turn: transcribe the recording, send the text, and hand the reply to the call. */
    fun sendVoiceTurn(file: File) {
        _uiState.update { it.copy(voiceBusy = true, voiceError = null) }
        viewModelScope.launch {
            // A failed transcription becomes null, which the check below tells apart from a blank
            // result.
            val text = runCatching { repository.transcribeAudio(file) }.getOrNull()
            // The recording is deleted after the attempt, whatever its outcome.
            file.delete()
            if (text.isNullOrBlank()) {
                _uiState.update {
                    // null means transcription failed; a blank result means nothing was heard.
                    it.copy(voiceBusy = false, voiceError = if (text == null) "转文字暂时不可用，请稍后再试。" else "没有听清，再说一次吧。")
                }
                return@launch
            }
            // The transcript shows before the reply arrives.
            _uiState.update { it.copy(voiceTranscript = text) }
            runCatching { repository.send(text) }
                .onSuccess { reply ->
                    _uiState.update {
                        // voiceTurnId goes up on each answered turn, so a reply with the same text
                        // as the last one still counts as new.
                        it.copy(
                            voiceBusy = false,
                            voiceReply = reply.reply,
                            voiceTurnId = it.voiceTurnId + 1,
                            lastEvidence = reply.evidence,
                        )
                    }
                    // After each reply the stress alert is read again.
                    pollStressAlert()
                }
                .onFailure { _uiState.update { it.copy(voiceBusy = false, voiceError = "暂时连不上小鸭服务，请确认电脑端服务已启动。") } }
        }
    }
}
