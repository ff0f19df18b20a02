package com.zensara.confidence_agent.ui

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.OnboardingStore
import com.zensara.confidence_agent.ui.screens.GrowthUiState
import com.zensara.confidence_agent.ui.screens.GrowthViewModel
import com.zensara.confidence_agent.ui.screens.HomeUiState
import com.zensara.confidence_agent.ui.screens.HomeViewModel
import java.time.LocalDate

// State accessors and event handlers used by ConfidenceAgentApp: profile and onboarding updates,
// stress alert, data tools, the exit observer and back press handling.

private fun updateUserProfile(
    userProfile: MutableState<UserProfile?>,
    profile: UserProfile?,
) {
    userProfile.value = profile
}

private fun homeStateValue(homeState: State<HomeUiState>): HomeUiState {
    return homeState.value
}

private fun growthStateValue(growthState: State<GrowthUiState>): GrowthUiState {
    return growthState.value
}

private fun onboardingCompleted(
    onboardingStore: OnboardingStore,
    userProfile: MutableState<UserProfile?>,
    showOnboarding: MutableState<Boolean>,
    onboardingFromMemory: MutableState<Boolean>,
    showMemoryCenter: MutableState<Boolean>,
    profile: UserProfile,
) {
    updateUserProfile(userProfile, profile)
    onboardingStore.saveProfile(profile, true)
    setShowOnboarding(showOnboarding, false)
    // This reads onboardingFromMemory before the next line clears it, so onboarding opened from
    // the memory center returns there. Swapping the two lines would always leave the memory center
    // closed.
    setShowMemoryCenter(showMemoryCenter, onboardingFromMemoryValue(onboardingFromMemory))
    setOnboardingFromMemory(onboardingFromMemory, false)
}

private fun profileUpdated(
    onboardingStore: OnboardingStore,
    userProfile: MutableState<UserProfile?>,
    updated: UserProfile,
) {
    updateUserProfile(userProfile, updated)
    onboardingStore.saveProfile(updated, true, "画像更新")
}

private fun dismissStressAlert(
    homeViewModel: HomeViewModel,
    showStressAlert: MutableState<Boolean>,
) {
    setShowStressAlert(showStressAlert, false)
    homeViewModel.refreshStressAlert()
}

private fun openGrowthWeek(
    growthViewModel: GrowthViewModel,
    showDataTools: MutableState<Boolean>,
    selectedDestination: MutableState<AppDestination>,
    start: LocalDate,
) {
    setShowDataTools(showDataTools, false)
    setSelectedDestination(selectedDestination, AppDestination.GROWTH)
    growthViewModel.openWeek(start)
}

private fun resetOnboarding(
    onboardingStore: OnboardingStore,
    growthViewModel: GrowthViewModel,
    userProfile: MutableState<UserProfile?>,
    showDataTools: MutableState<Boolean>,
    showOnboarding: MutableState<Boolean>,
) {
    // The stored profile is reset before onboarding is shown again, and growth data is
    // force-refreshed so it does not keep the old profile's view.
    onboardingStore.reset()
    updateUserProfile(userProfile, null)
    setShowDataTools(showDataTools, false)
    setShowOnboarding(showOnboarding, true)
    growthViewModel.forceRefresh()
}

private fun lastHomeBackAtValue(lastHomeBackAt: MutableState<Long?>): Long? {
    return lastHomeBackAt.value
}

private fun setLastHomeBackAt(
    lastHomeBackAt: MutableState<Long?>,
    value: Long?,
) {
    lastHomeBackAt.value = value
}

private fun registerExitObserver(
    lifecycleOwner: LifecycleOwner,
    exitToast: Toast,
    lastHomeBackAt: MutableState<Long?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Clearing the pending first press on ON_STOP means a press made before leaving the app never
    // pairs with one made after returning.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            setLastHomeBackAt(lastHomeBackAt, null)
            exitToast.cancel()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Disposal removes the observer and clears the same state, so no stale press or visible toast
    // outlives this effect.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        setLastHomeBackAt(lastHomeBackAt, null)
        exitToast.cancel()
    }
}

private fun handleBackPress(
    exitToast: Toast,
    onExitRequest: () -> Unit,
    selectedDestination: MutableState<AppDestination>,
    recordParent: MutableState<AppDestination?>,
    recordFromMemory: MutableState<Boolean>,
    showMemoryCenter: MutableState<Boolean>,
    requestedEditRecord: MutableState<RecordDraft?>,
    requestedRecordDateEpochDay: MutableState<Long?>,
    communityDetailOpen: MutableState<Boolean>,
    lastHomeBackAt: MutableState<Long?>,
) {
    if (selectedDestinationValue(selectedDestination) == AppDestination.RECORD &&
        recordParentValue(recordParent) != null
    ) {
        // The condition above has already checked that recordParent is non-null, so requireNotNull
        // does not throw here.
        setSelectedDestination(selectedDestination, requireNotNull(recordParentValue(recordParent)))
        // recordFromMemory is read here before it is reset below, which reopens the memory center
        // only when the record screen came from it.
        setShowMemoryCenter(showMemoryCenter, recordFromMemoryValue(recordFromMemory))
        setRecordParent(recordParent, null)
        setRecordFromMemory(recordFromMemory, false)
        setRequestedEditRecord(requestedEditRecord, null)
        setRequestedRecordDateEpochDay(requestedRecordDateEpochDay, null)
    } else if (selectedDestinationValue(selectedDestination) != AppDestination.HOME) {
        setSelectedDestination(selectedDestination, AppDestination.HOME)
        setCommunityDetailOpen(communityDetailOpen, false)
    } else {
        // A second back press on home within two seconds exits the app.
        val now = SystemClock.elapsedRealtime()
        val previous = lastHomeBackAtValue(lastHomeBackAt)
        // SystemClock.elapsedRealtime is monotonic, so changing the wall clock cannot open or
        // close the window. With a first press at 10000 ms, a press at 11500 ms exits (1500 <
        // 2000), while one at 12000 ms only restarts the window.
        if (previous != null && now - previous < 2000L) {
            setLastHomeBackAt(lastHomeBackAt, null)
            exitToast.cancel()
            onExitRequest()
        } else {
            setLastHomeBackAt(lastHomeBackAt, now)
            exitToast.show()
        }
    }
}
