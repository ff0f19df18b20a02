package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.CheckInResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** 签到确认语展示 6 秒后，若仍是同一条确认语则将其清除。 */
internal suspend fun HomeViewModel.acknowledgeCheckIn(response: CheckInResponse) {
    delay(6_000)
    // Clears only if unchanged; compared by identity, so an identical later acknowledgement keeps
    // its own 6 seconds.
    _uiState.update { state ->
        if (state.checkInAcknowledgement === response.acknowledgement) {
            state.copy(checkInAcknowledgement = null)
        } else {
            state
        }
    }
}
