package com.zensara.confidence_agent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.VoicePreferences

// Read and write helpers for the state values that drive the app's screens,
// such as destinations, overlay visibility flags, record requests, and voice preferences.

private fun readCloudAuthorized(cloudAuthorized: State<Boolean>) = cloudAuthorized.value

/**
 * Internal, so other files in this module can read the current destination. Most helpers in this
 * file are private to it.
 */
internal fun readSelectedDestination(selectedDestination: MutableState<AppDestination>) = selectedDestination.value

/**
 * Each helper takes the state holder rather than a copied value, so a write reaches every reader
 * of the shared state and schedules their recomposition. The other writers here follow the same
 * pattern.
 */
internal fun writeSelectedDestination(selectedDestination: MutableState<AppDestination>, destination: AppDestination) {
    selectedDestination.value = destination
}

private fun readCommunityDetailOpen(communityDetailOpen: MutableState<Boolean>) = communityDetailOpen.value

internal fun writeCommunityDetailOpen(communityDetailOpen: MutableState<Boolean>, value: Boolean) {
    communityDetailOpen.value = value
}

private fun readShowCover(showCover: MutableState<Boolean>) = showCover.value

private fun writeShowCover(showCover: MutableState<Boolean>, value: Boolean) {
    showCover.value = value
}

private fun readShowVoiceCall(showVoiceCall: MutableState<Boolean>) = showVoiceCall.value

private fun writeShowVoiceCall(showVoiceCall: MutableState<Boolean>, value: Boolean) {
    showVoiceCall.value = value
}

private fun readShowMemoryCenter(showMemoryCenter: MutableState<Boolean>) = showMemoryCenter.value

private fun writeShowMemoryCenter(showMemoryCenter: MutableState<Boolean>, value: Boolean) {
    showMemoryCenter.value = value
}

private fun readShowSupportCircle(showSupportCircle: MutableState<Boolean>) = showSupportCircle.value

private fun writeShowSupportCircle(showSupportCircle: MutableState<Boolean>, value: Boolean) {
    showSupportCircle.value = value
}

private fun readShowVideoStudio(showVideoStudio: MutableState<Boolean>) = showVideoStudio.value

private fun writeShowVideoStudio(showVideoStudio: MutableState<Boolean>, value: Boolean) {
    showVideoStudio.value = value
}

private fun readShowWeeklyReport(showWeeklyReport: MutableState<Boolean>) = showWeeklyReport.value

private fun writeShowWeeklyReport(showWeeklyReport: MutableState<Boolean>, value: Boolean) {
    showWeeklyReport.value = value
}

private fun readShowExperienceFeedback(showExperienceFeedback: MutableState<Boolean>) =
    showExperienceFeedback.value

private fun writeShowExperienceFeedback(showExperienceFeedback: MutableState<Boolean>, value: Boolean) {
    showExperienceFeedback.value = value
}

private fun readShowDataTools(showDataTools: MutableState<Boolean>) = showDataTools.value

private fun writeShowDataTools(showDataTools: MutableState<Boolean>, value: Boolean) {
    showDataTools.value = value
}

private fun readShowStressAlert(showStressAlert: MutableState<Boolean>) = showStressAlert.value

private fun writeShowStressAlert(showStressAlert: MutableState<Boolean>, value: Boolean) {
    showStressAlert.value = value
}

private fun readShowWellbeing(showWellbeing: MutableState<Boolean>) = showWellbeing.value

private fun writeShowWellbeing(showWellbeing: MutableState<Boolean>, value: Boolean) {
    showWellbeing.value = value
}

private fun readStressAlertId(stressAlertId: MutableState<Long?>) = stressAlertId.value

/**
 * Passing null clears the held id.
 */
private fun writeStressAlertId(stressAlertId: MutableState<Long?>, value: Long?) {
    stressAlertId.value = value
}

private fun readSupportFromMemory(supportFromMemory: MutableState<Boolean>) = supportFromMemory.value

private fun writeSupportFromMemory(supportFromMemory: MutableState<Boolean>, value: Boolean) {
    supportFromMemory.value = value
}

private fun readSupportFromStress(supportFromStress: MutableState<Boolean>) = supportFromStress.value

private fun writeSupportFromStress(supportFromStress: MutableState<Boolean>, value: Boolean) {
    supportFromStress.value = value
}

private fun readOnboardingFromMemory(onboardingFromMemory: MutableState<Boolean>) = onboardingFromMemory.value

private fun writeOnboardingFromMemory(onboardingFromMemory: MutableState<Boolean>, value: Boolean) {
    onboardingFromMemory.value = value
}

private fun readRecordParent(recordParent: MutableState<AppDestination>) = recordParent.value

/**
 * Internal, like the other record request writers below, so code elsewhere in this module can set
 * the record parent, mode, day and draft.
 */
internal fun writeRecordParent(recordParent: MutableState<AppDestination>, destination: AppDestination) {
    recordParent.value = destination
}

private fun readRecordFromMemory(recordFromMemory: MutableState<Boolean>) = recordFromMemory.value

internal fun writeRecordFromMemory(recordFromMemory: MutableState<Boolean>, value: Boolean) {
    recordFromMemory.value = value
}

private fun readPendingCommunityVideoPath(pendingCommunityVideoPath: MutableState<String?>) =
    pendingCommunityVideoPath.value

/**
 * Passing null clears the pending path.
 */
private fun writePendingCommunityVideoPath(pendingCommunityVideoPath: MutableState<String?>, path: String?) {
    pendingCommunityVideoPath.value = path
}

private fun readSourceMessageId(sourceMessageId: MutableState<Long?>) = sourceMessageId.value

private fun writeSourceMessageId(sourceMessageId: MutableState<Long?>, value: Long?) {
    sourceMessageId.value = value
}

private fun readRequestedRecordMode(requestedRecordMode: MutableState<RecordMode>) = requestedRecordMode.value

internal fun writeRequestedRecordMode(requestedRecordMode: MutableState<RecordMode>, mode: RecordMode) {
    requestedRecordMode.value = mode
}

private fun readRequestedRecordDateEpochDay(requestedRecordDateEpochDay: MutableState<Long?>) =
    requestedRecordDateEpochDay.value

/**
 * Passing null clears the requested day rather than storing a default.
 */
internal fun writeRequestedRecordDateEpochDay(requestedRecordDateEpochDay: MutableState<Long?>, value: Long?) {
    requestedRecordDateEpochDay.value = value
}

private fun readRequestedEditRecord(requestedEditRecord: MutableState<RecordDraft?>) =
    requestedEditRecord.value

/**
 * Passing null drops any draft held for editing.
 */
internal fun writeRequestedEditRecord(requestedEditRecord: MutableState<RecordDraft?>, draft: RecordDraft?) {
    requestedEditRecord.value = draft
}

/**
 * Reading intValue inside a composable subscribes that caller, so a change here recomposes it. The
 * Int is held without boxing, unlike the MutableState holders in this file.
 */
private fun readCameraLaunchToken(cameraLaunchToken: MutableIntState) = cameraLaunchToken.intValue

/**
 * Writing the number the token already holds is not a change, so anything keyed on this token
 * reacts only when the new value differs from the old one.
 */
private fun writeCameraLaunchToken(cameraLaunchToken: MutableIntState, value: Int) {
    cameraLaunchToken.intValue = value
}

private fun readCameraLaunchPending(cameraLaunchPending: MutableState<Boolean>) = cameraLaunchPending.value

private fun writeCameraLaunchPending(cameraLaunchPending: MutableState<Boolean>, value: Boolean) {
    cameraLaunchPending.value = value
}

private fun readVoicePreferences(voicePreferences: MutableState<VoicePreferences>) = voicePreferences.value

/**
 * Only this reassignment of the holder notifies readers, so the whole preferences value is
 * replaced at once.
 */
private fun writeVoicePreferences(
    voicePreferences: MutableState<VoicePreferences>,
    preferences: VoicePreferences
) {
    voicePreferences.value = preferences
}

private fun readShowOnboarding(showOnboarding: MutableState<Boolean>) = showOnboarding.value

private fun writeShowOnboarding(showOnboarding: MutableState<Boolean>, value: Boolean) {
    showOnboarding.value = value
}

private fun readUserProfile(userProfile: MutableState<UserProfile>) = userProfile.value
