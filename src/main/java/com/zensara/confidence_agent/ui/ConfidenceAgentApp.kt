/*
 * Decides which single screen the app shows by passing through gates in a fixed order: cloud
 * authorization, a timed cover, onboarding, full-screen overlays, and finally a scaffold with the
 * bottom tab bar. Navigation lives in state holders created inside ConfidenceAgentApp with
 * remember or rememberSaveable. Callbacks handed to the screens flip those flags, and on each
 * recomposition the first gate whose flag is set draws its screen and returns, so nothing below it
 * is composed. The private and internal helpers after the composable read and write those same
 * holders. This lets multi-step handlers, such as onboarding completion, back presses and opening
 * a demo week, update several flags in one call.
 */
package com.zensara.confidence_agent.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.OnboardingStore
import com.zensara.confidence_agent.data.preferences.VoicePreferencesStore
import com.zensara.confidence_agent.data.remote.CloudAccess
import com.zensara.confidence_agent.data.sms.DeviceSmsDispatcher
import com.zensara.confidence_agent.ui.screens.AppCoverScreen
import com.zensara.confidence_agent.ui.screens.CloudAccessScreen
import com.zensara.confidence_agent.ui.screens.CommunityScreen
import com.zensara.confidence_agent.ui.screens.DataToolsScreen
import com.zensara.confidence_agent.ui.screens.ExperienceFeedbackScreen
import com.zensara.confidence_agent.ui.screens.GrowthScreen
import com.zensara.confidence_agent.ui.screens.GrowthViewModel
import com.zensara.confidence_agent.ui.screens.HomeScreen
import com.zensara.confidence_agent.ui.screens.HomeViewModel
import com.zensara.confidence_agent.ui.screens.MemoryCenterScreen
import com.zensara.confidence_agent.ui.screens.OnboardingScreen
import com.zensara.confidence_agent.ui.screens.ProfileScreen
import com.zensara.confidence_agent.ui.screens.RecordScreen
import com.zensara.confidence_agent.ui.screens.StressAlertScreen
import com.zensara.confidence_agent.ui.screens.SupportCircleScreen
import com.zensara.confidence_agent.ui.screens.VideoStudioScreen
import com.zensara.confidence_agent.ui.screens.VoiceCallScreen
import com.zensara.confidence_agent.ui.screens.WeeklyReportScreen
import com.zensara.confidence_agent.ui.screens.WellbeingScreen
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zensara.confidence_agent.data.preferences.VoicePreferences
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.zensara.confidence_agent.ui.screens.GrowthUiState
import com.zensara.confidence_agent.ui.screens.HomeUiState
import java.time.LocalDate

/**
 * These are the bottom bar's entries, drawn left to right in this order, each pairing a
 * destination with its label and icon.
 */
private val tabs = listOf(
    AppTab(AppDestination.HOME, "首页", R.drawable.ic_nav_home),
    AppTab(AppDestination.GROWTH, "成长", R.drawable.ic_nav_growth),
    AppTab(AppDestination.COMMUNITY, "社区", R.drawable.ic_nav_community),
    AppTab(AppDestination.RECORD, "记录", R.drawable.ic_nav_record),
    AppTab(AppDestination.PROFILE, "我的", R.drawable.ic_nav_profile),
)

/**
 * externalDestination is handled once per new value and then reported through
 * onExternalDestinationConsumed. onExitRequest is called only by a second back press on home
 * within two seconds.
 */
@Composable
fun ConfidenceAgentApp(
    externalDestination: ExternalDestination? = null,
    onExternalDestinationConsumed: () -> Unit = {},
    onExitRequest: () -> Unit = {},
) {
    // Collected as state, so a change in authorization recomposes this function. Until it is true,
    // nothing below is created, including the view models and stores.
    val cloudAuthorized by CloudAccess.authorized.collectAsState()
    if (!cloudAuthorized) {
        CloudAccessScreen()
        return
    }
    val context = LocalContext.current
    DeviceSmsDispatcher()
    // Destination and overlay flags use rememberSaveable, so they survive activity recreation.
    // Several are kept as holders (the ...State vals) so the helpers at the end can be given the
    // holder itself.
    val selectedDestinationState = rememberSaveable { mutableStateOf(AppDestination.HOME) }
    var selectedDestination by selectedDestinationState
    val communityDetailOpenState = rememberSaveable { mutableStateOf(false) }
    var communityDetailOpen by communityDetailOpenState
    // Saveable, so once the timer clears it the cover is not shown again after a configuration
    // change.
    var showCover by rememberSaveable { mutableStateOf(true) }
    var showVoiceCall by rememberSaveable { mutableStateOf(false) }
    val showMemoryCenterState = rememberSaveable { mutableStateOf(false) }
    var showMemoryCenter by showMemoryCenterState
    var showSupportCircle by rememberSaveable { mutableStateOf(false) }
    var showVideoStudio by rememberSaveable { mutableStateOf(false) }
    var showWeeklyReport by rememberSaveable { mutableStateOf(false) }
    var showExperienceFeedback by rememberSaveable { mutableStateOf(false) }
    val showDataToolsState = rememberSaveable { mutableStateOf(false) }
    var showDataTools by showDataToolsState
    val showStressAlertState = rememberSaveable { mutableStateOf(false) }
    var showStressAlert by showStressAlertState
    var showWellbeing by rememberSaveable { mutableStateOf(false) }
    // The stress alert overlay is drawn only while this is non-null, even if showStressAlert is
    // true.
    var stressAlertId by rememberSaveable { mutableStateOf<Long?>(null) }
    // These two flags record where the support circle was opened from, so its onClose can reopen
    // the memory center or the stress alert.
    var supportFromMemory by rememberSaveable { mutableStateOf(false) }
    var supportFromStress by rememberSaveable { mutableStateOf(false) }
    val onboardingFromMemoryState = rememberSaveable { mutableStateOf(false) }
    var onboardingFromMemory by onboardingFromMemoryState
    // Non-null only when Record was opened for a specific entry or day. Back then returns to this
    // destination instead of going home.
    val recordParentState = rememberSaveable { mutableStateOf<AppDestination?>(null) }
    var recordParent by recordParentState
    val recordFromMemoryState = rememberSaveable { mutableStateOf(false) }
    var recordFromMemory by recordFromMemoryState
    // Set when a video is created and handed to the community screen, which clears it through
    // onVideoConsumed.
    var pendingCommunityVideoPath by rememberSaveable { mutableStateOf<String?>(null) }
    // A chat message for home to show, set from the memory center or growth. It is cleared once
    // home reports it consumed.
    var sourceMessageId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Held with remember rather than rememberSaveable, so after activity recreation it goes back
    // to TEXT even while the saved destination stays on RECORD.
    var requestedRecordMode by remember { mutableStateOf(RecordMode.TEXT) }
    val requestedRecordDateEpochDayState = rememberSaveable { mutableStateOf<Long?>(null) }
    var requestedRecordDateEpochDay by requestedRecordDateEpochDayState
    // Also plain remember, so a draft opened for editing is not kept across activity recreation.
    val requestedEditRecordState = remember { mutableStateOf<RecordDraft?>(null) }
    var requestedEditRecord by requestedEditRecordState
    // Bumped for each external camera request, so two camera requests in a row still give
    // RecordScreen a new value, for example 1 and then 2.
    var cameraLaunchToken by remember { mutableIntStateOf(0) }
    // Gates the token: while this is false, RecordScreen gets 0, so a token left from an earlier
    // request does not count as a new request.
    var cameraLaunchPending by remember { mutableStateOf(false) }
    val voicePreferencesStore = remember { VoicePreferencesStore(context.applicationContext) }
    var voicePreferences by remember { mutableStateOf(voicePreferencesStore.load()) }
    val onboardingStore = remember { OnboardingStore(context.applicationContext) }
    // Read from the store when first remembered. The onboarding helpers below write both the store
    // and this holder so the two stay in step.
    val showOnboardingState = remember { mutableStateOf(onboardingStore.shouldShow()) }
    var showOnboarding by showOnboardingState
    // Nullable. OnboardingScreen starts from an empty UserProfile() whenever this is null.
    val userProfileState = remember { mutableStateOf(onboardingStore.loadProfile()) }
    var userProfile by userProfileState
    // The values "unknown" and "prefer_not_to_say" and blank names count as no name. These, a null
    // profile and a missing preferred name all take the fixed fallback.
    val displayName = userProfile
        ?.preferredName
        ?.value
        ?.takeIf { it != "unknown" && it != "prefer_not_to_say" && it.isNotBlank() }
        ?: "你"
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so these survive
    // recomposition and are shared by every screen they are passed to.
    val homeViewModel: HomeViewModel = viewModel()
    val growthViewModel: GrowthViewModel = viewModel()
    val homeState by homeViewModel.uiState.collectAsState()
    val growthState by growthViewModel.state.collectAsState()

    // Keyed on Unit, so it starts once when it enters composition. It sits above the cover gate so
    // the timer is already running while the cover is drawn.
    LaunchedEffect(Unit) {
        delay(1800)
        showCover = false
    }

    if (showCover) {
        AppCoverScreen()
        return
    }

    if (showOnboarding) {
        // Enabled only when onboarding was opened from the memory center. On first run, back is
        // not handled here.
        BackHandler(enabled = onboardingFromMemory) {
            showOnboarding = false
            onboardingFromMemory = false
            showMemoryCenter = true
        }
        // onSkip reads onboardingFromMemory before clearing it, so skipping returns to the memory
        // center only when onboarding came from there. onboardingCompleted keeps the same order.
        OnboardingScreen(
            initialProfile = userProfile ?: UserProfile(),
            onProfileChanged = {
                onboardingCompleted(onboardingStore, userProfileState, showOnboardingState, onboardingFromMemoryState, showMemoryCenterState, it)
            },
            onSkip = {
                onboardingStore.skip()
                showOnboarding = false
                showMemoryCenter = onboardingFromMemory
                onboardingFromMemory = false
            },
        )
        return
    }

    // An external request closes every overlay and jumps straight to the requested tab.
    LaunchedEffect(externalDestination) {
        // This effect sits after the cover and onboarding returns, so it only enters composition
        // once both are gone. A request that arrives during them waits, unconsumed, until then.
        val destination = externalDestination
        if (destination != null) {
            showMemoryCenter = false
            showSupportCircle = false
            showWellbeing = false
            showWeeklyReport = false
            showVideoStudio = false
            showExperienceFeedback = false
            showDataTools = false
            showVoiceCall = false
            showStressAlert = false
            supportFromMemory = false
            supportFromStress = false
            // recordParent is cleared too, so back from an externally opened Record tab goes home
            // rather than to an earlier parent.
            selectedDestination = destination.destination
            recordParent = null
            recordFromMemory = false
            communityDetailOpen = false
            requestedRecordMode = destination.recordMode
            requestedRecordDateEpochDay = null
            requestedEditRecord = null
            // The token changes only for camera requests, for example 0 to 1. Pending then follows
            // the request, so a later request without the camera sets pending to false and
            // RecordScreen gets 0.
            if (destination.openCamera) {
                cameraLaunchToken += 1
            }
            cameraLaunchPending = destination.openCamera
            // Reported only after every flag above has been written.
            onExternalDestinationConsumed()
        }
    }

    // Overlays are checked in this order, and each one returns early. When two flags are true the
    // earlier gate wins, and clearing it reveals the later one.
    if (showMemoryCenter) {
        // onLoadPrompt reloads the stored profile and reopens onboarding marked as coming from
        // here, so finishing or backing out lands here again. onOpenRecord saves the tab
        // underneath as the parent, so back from Record returns to it and reopens this overlay.
        MemoryCenterScreen(
            initialProfile = userProfile,
            onClose = { showMemoryCenter = false },
            onLoadPrompt = {
                userProfile = onboardingStore.loadProfile()
                onboardingFromMemory = true
                showMemoryCenter = false
                showOnboarding = true
            },
            onOpenConversationSource = { messageId ->
                sourceMessageId = messageId
                selectedDestination = AppDestination.HOME
                showMemoryCenter = false
            },
            onProfileChanged = { profile -> profileUpdated(onboardingStore, userProfileState, profile) },
            onOpenSupportCircle = {
                supportFromMemory = true
                showMemoryCenter = false
                showSupportCircle = true
            },
            onOpenRecord = { record ->
                recordParent = selectedDestination
                recordFromMemory = true
                requestedRecordMode = record.mode
                requestedRecordDateEpochDay = Instant.ofEpochMilli(record.createdAt)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .toEpochDay()
                requestedEditRecord = record
                selectedDestination = AppDestination.RECORD
                showMemoryCenter = false
            },
        )
        return
    }

    // On close from the memory center, supportFromMemory reopens it. Coming from the stress alert,
    // supportFromStress wins and the alert reopens. From any other caller both flags are false, so
    // only this overlay closes and any flag still set below shows its screen.
    if (showSupportCircle) {
        SupportCircleScreen(
            onClose = {
                showSupportCircle = false
                showMemoryCenter = supportFromMemory && !supportFromStress
                showStressAlert = supportFromStress
                supportFromMemory = false
                supportFromStress = false
            }
        )
        return
    }

    // Opening the support circle from here leaves showWellbeing true. The support circle gate
    // above wins, and closing it brings this screen back.
    if (showWellbeing) {
        WellbeingScreen(
            onClose = { showWellbeing = false },
            onOpenSupportCircle = { showSupportCircle = true },
        )
        return
    }

    // This gate needs both the flag and an id. requireNotNull is used because a delegated local
    // var cannot be smart-cast after the null check.
    if (showStressAlert && stressAlertId != null) {
        StressAlertScreen(
            alertId = requireNotNull(stressAlertId),
            onClose = {
                homeViewModel.refreshHistory()
                dismissStressAlert(homeViewModel, showStressAlertState)
            },
            onOpenSupportCircle = {
                supportFromStress = true
                showStressAlert = false
                showSupportCircle = true
            },
            onAccept = homeViewModel::acceptStressAlert,
        )
        return
    }

    if (showVideoStudio) {
        // Combines the weekly review's source ids with each daily review's. As a set, shared ids
        // appear once: {1, 2} and {2, 3} give {1, 2, 3}, and only events with those ids are passed
        // on.
        val sourceIds = buildSet {
            addAll(growthState.review?.sourceEventIds.orEmpty())
            growthState.dailyReviews.forEach { entry ->
                addAll(entry.review?.sourceEventIds.orEmpty())
            }
        }
        // onVideoCreated closes the studio and the weekly report beneath it, closes community
        // detail and switches tab, so the community screen picks up the new file's path.
        VideoStudioScreen(
            reviewEvents = growthState.events.filter { it.id in sourceIds },
            sourceEventIds = sourceIds,
            recordIds = growthState.recordIds,
            onClose = { showVideoStudio = false },
            onVideoCreated = { file ->
                pendingCommunityVideoPath = file.absolutePath
                showVideoStudio = false
                showWeeklyReport = false
                communityDetailOpen = false
                selectedDestination = AppDestination.COMMUNITY
            },
        )
        return
    }

    // Opening the video studio leaves showWeeklyReport true, so closing the studio comes back to
    // this report.
    if (showWeeklyReport) {
        WeeklyReportScreen(
            review = growthState.review,
            dayReviews = growthState.dailyReviews,
            weekEvents = growthState.events,
            onClose = { showWeeklyReport = false },
            onOpenVideoStudio = { showVideoStudio = true },
        )
        return
    }

    if (showExperienceFeedback) {
        ExperienceFeedbackScreen(onClose = { showExperienceFeedback = false })
        return
    }

    // onOpenReport shows the stress alert, whose gate is above this one, so closing the alert
    // returns here. The exam-week demo hands its start day to openGrowthWeek once the data exists.
    if (showDataTools) {
        DataToolsScreen(
            state = growthState,
            onCreateExamWeekDemo = {
                growthViewModel.createExamWeekDemoData { start ->
                    openGrowthWeek(growthViewModel, showDataToolsState, selectedDestinationState, start)
                }
            },
            onCreateExampleDemo = growthViewModel::createDemoData,
            onClearDemo = growthViewModel::clearDemoData,
            onOpenReport = { selected ->
                homeViewModel.markStressReportViewed(selected)
                stressAlertId = selected.id
                showStressAlert = true
            },
            onRestartOnboarding = {
                resetOnboarding(onboardingStore, growthViewModel, userProfileState, showDataToolsState, showOnboardingState)
            },
            onClose = { showDataTools = false },
        )
        return
    }

    // The last overlay. It shares homeViewModel and homeState with the home tab.
    if (showVoiceCall) {
        VoiceCallScreen(
            state = homeState,
            viewModel = homeViewModel,
            preferences = voicePreferences,
            onClose = { showVoiceCall = false },
        )
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on selectedDestination, so switching tabs makes a fresh holder with no pending press.
    // After leaving home and coming back, two new presses are needed to exit.
    val lastHomeBackAtState = remember(selectedDestination) { mutableStateOf<Long?>(null) }
    // Made once and reused, so show and cancel always act on the same toast.
    val exitToast = remember { Toast.makeText(context, "再按一次返回键退出应用", Toast.LENGTH_SHORT) }
    // When either key changes, the old observer is removed and the pending press cleared before
    // the new one is added.
    DisposableEffect(lifecycleOwner, selectedDestination) {
        registerExitObserver(lifecycleOwner, exitToast, lastHomeBackAtState, this)
    }
    // Composed only when no cover, onboarding or overlay returned earlier, so it handles back for
    // the tab screens alone.
    BackHandler {
        handleBackPress(
            exitToast, onExitRequest, selectedDestinationState, recordParentState, recordFromMemoryState,
            showMemoryCenterState, requestedEditRecordState, requestedRecordDateEpochDayState,
            communityDetailOpenState, lastHomeBackAtState,
        )
    }
    // The bottom bar is left out while community detail is open. paddingValues is passed to every
    // tab so content clears the bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (!communityDetailOpen) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 10.dp,
                ) {
                    NavigationBar(
                        modifier = Modifier.fillMaxWidth().height(72.dp),
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ) {
                        tabs.forEach { tab ->
                            val selected = selectedDestination == tab.destination
                            val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                            NavigationBarItem(
                                selected = selected,
                                onClick = {
                                    if (!selected) {
                                        // Moving to another tab drops any pending record request,
                                        // so Record opened from the bar starts as a new text
                                        // record. Re-tapping the current tab keeps the request.
                                        recordParent = null
                                        recordFromMemory = false
                                        requestedRecordMode = RecordMode.TEXT
                                        requestedRecordDateEpochDay = null
                                        requestedEditRecord = null
                                    }
                                    selectedDestination = tab.destination
                                    if (selected && tab.destination != AppDestination.RECORD) {
                                        // Reached on a re-tap of any tab except Record. It closes
                                        // community detail, which also brings the bottom bar back.
                                        communityDetailOpen = false
                                    }
                                },
                                label = { Text(tab.label, color = color) },
                                icon = {
                                    Icon(
                                        painter = painterResource(tab.icon),
                                        contentDescription = tab.label,
                                        tint = color,
                                        modifier = Modifier.size(26.dp),
                                    )
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.primary,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    indicatorColor = MaterialTheme.colorScheme.surface,
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (selectedDestination) {
                // In onOpenRecord, a null record from recordForEdit changes nothing, and the app
                // stays on home.
                AppDestination.HOME -> HomeScreen(
                    contentPadding = paddingValues,
                    viewModel = homeViewModel,
                    userName = displayName,
                    onAskVoice = { showVoiceCall = true },
                    onOpenStressReport = { selectedReportId ->
                        stressAlertId = selectedReportId
                        showStressAlert = true
                    },
                    onOpenWellbeing = { showWellbeing = true },
                    onOpenRecord = { recordId ->
                        growthViewModel.recordForEdit(recordId) { record ->
                            if (record != null) {
                                recordParent = AppDestination.HOME
                                recordFromMemory = false
                                requestedRecordMode = record.mode
                                /**
                                 * The day is taken in the device's time zone. createdAt 0 gives
                                 * epoch day 0 at UTC+8 but -1 at UTC-5, because there it is still
                                 * 1969-12-31.
                                 */
                                requestedRecordDateEpochDay = Instant.ofEpochMilli(record.createdAt).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
                                requestedEditRecord = record
                                selectedDestination = AppDestination.RECORD
                            }
                        }
                    },
                    sourceMessageId = sourceMessageId,
                    onSourceMessageConsumed = { sourceMessageId = null },
                )

                // onOpenRecord starts a new text record on the chosen day with no draft.
                // onOpenRecordEntry opens an existing entry for editing. Both set Growth as the
                // parent for back.
                AppDestination.GROWTH -> GrowthScreen(
                    contentPadding = paddingValues,
                    onOpenConversationSource = { id ->
                        sourceMessageId = id
                        selectedDestination = AppDestination.HOME
                    },
                    onOpenSupportCircle = { showSupportCircle = true },
                    viewModel = growthViewModel,
                    onOpenWeeklyReport = { showWeeklyReport = true },
                    onOpenRecord = { date ->
                        recordParent = AppDestination.GROWTH
                        recordFromMemory = false
                        requestedRecordMode = RecordMode.TEXT
                        requestedRecordDateEpochDay = date.toEpochDay()
                        requestedEditRecord = null
                        selectedDestination = AppDestination.RECORD
                    },
                    onOpenRecordEntry = { record ->
                        recordParent = AppDestination.GROWTH
                        recordFromMemory = false
                        requestedRecordMode = record.mode
                        requestedRecordDateEpochDay = Instant.ofEpochMilli(record.createdAt).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
                        requestedEditRecord = record
                        selectedDestination = AppDestination.RECORD
                    },
                )

                // onDetailVisibilityChanged drives communityDetailOpen, which hides or shows the
                // bottom bar.
                AppDestination.COMMUNITY -> CommunityScreen(
                    contentPadding = paddingValues,
                    userName = displayName,
                    onDetailVisibilityChanged = { communityDetailOpen = it },
                    pendingVideoPath = pendingCommunityVideoPath,
                    onVideoConsumed = { pendingCommunityVideoPath = null },
                )

                // The token is passed only while a camera request is pending.
                // onCameraLaunchTaskDone clears that, so later recompositions pass 0.
                AppDestination.RECORD -> RecordScreen(
                    contentPadding = paddingValues,
                    initialMode = requestedRecordMode,
                    cameraLaunchToken = if (cameraLaunchPending) cameraLaunchToken else 0,
                    initialDateEpochDay = requestedRecordDateEpochDay,
                    editingRecord = requestedEditRecord,
                    onCameraLaunchTaskDone = { cameraLaunchPending = false },
                )

                // onOpenMemoryCenter reloads the profile from the store first, so the memory
                // center opens with the latest saved profile.
                AppDestination.PROFILE -> ProfileScreen(
                    contentPadding = paddingValues,
                    preferredName = displayName,
                    voicePreferences = voicePreferences,
                    onVoicePreferencesChanged = {
                        voicePreferences = it
                        voicePreferencesStore.save(it)
                    },
                    onOpenMemoryCenter = {
                        userProfile = onboardingStore.loadProfile()
                        showMemoryCenter = true
                    },
                    onOpenSupportCircle = { showSupportCircle = true },
                    onOpenDataTools = { showDataTools = true },
                    onOpenExperienceFeedback = { showExperienceFeedback = true },
                    onForceRefresh = {
                        homeViewModel.refreshHistory()
                        if (selectedDestination == AppDestination.GROWTH) growthViewModel.forceRefresh()
                    },
                )
            }
        }
    }
}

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

private fun readRecordParent(recordParent: MutableState<AppDestination?>) = recordParent.value

/**
 * Internal, like the other record request writers below, so code elsewhere in this module can set
 * the record parent, mode, day and draft.
 */
internal fun writeRecordParent(recordParent: MutableState<AppDestination?>, destination: AppDestination?) {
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

// State accessors and event handlers used by ConfidenceAgentApp: profile and onboarding updates,
// stress alert, data tools, the exit observer and back press handling.

private fun updateUserProfile(
    userProfile: MutableState<UserProfile?>,
    profile: UserProfile?,
) {
    // Null clears the in-memory profile, as resetOnboarding does, and OnboardingScreen then starts
    // from an empty UserProfile().
    userProfile.value = profile
}

private fun homeStateValue(homeState: State<HomeUiState>): HomeUiState {
    return homeState.value
}

private fun growthStateValue(growthState: State<GrowthUiState>): GrowthUiState {
    return growthState.value
}

/**
 * Called from OnboardingScreen's onProfileChanged. It sets the shown profile, persists it, hides
 * onboarding, and then settles whether the memory center reopens.
 */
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
    writeShowOnboarding(showOnboarding, false)
    // This reads onboardingFromMemory before the next line clears it, so onboarding opened from
    // the memory center returns there. Swapping the two lines would always leave the memory center
    // closed.
    writeShowMemoryCenter(showMemoryCenter, readOnboardingFromMemory(onboardingFromMemory))
    writeOnboardingFromMemory(onboardingFromMemory, false)
}

/**
 * Updates the shown and stored profile without touching any overlay or onboarding flag, so the
 * memory center stays open.
 */
private fun profileUpdated(
    onboardingStore: OnboardingStore,
    userProfile: MutableState<UserProfile?>,
    updated: UserProfile,
) {
    updateUserProfile(userProfile, updated)
    onboardingStore.saveProfile(updated, true, "画像更新")
}

/**
 * stressAlertId is left as it is; hiding the flag alone is enough for the stress alert gate to be
 * skipped.
 */
private fun dismissStressAlert(
    homeViewModel: HomeViewModel,
    showStressAlert: MutableState<Boolean>,
) {
    writeShowStressAlert(showStressAlert, false)
    homeViewModel.refreshStressAlert()
}

/**
 * Run from the exam-week demo callback. It closes data tools and switches to Growth before asking
 * the view model to open the week that begins at start.
 */
private fun openGrowthWeek(
    growthViewModel: GrowthViewModel,
    showDataTools: MutableState<Boolean>,
    selectedDestination: MutableState<AppDestination>,
    start: LocalDate,
) {
    writeShowDataTools(showDataTools, false)
    writeSelectedDestination(selectedDestination, AppDestination.GROWTH)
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
    // A null profile makes the next OnboardingScreen start from an empty UserProfile().
    updateUserProfile(userProfile, null)
    writeShowDataTools(showDataTools, false)
    writeShowOnboarding(showOnboarding, true)
    growthViewModel.forceRefresh()
}

/**
 * Null means no first press on home is pending.
 */
private fun lastHomeBackAtValue(lastHomeBackAt: MutableState<Long?>): Long? {
    return lastHomeBackAt.value
}

private fun setLastHomeBackAt(
    lastHomeBackAt: MutableState<Long?>,
    value: Long?,
) {
    lastHomeBackAt.value = value
}

/**
 * Returns the dispose result so the DisposableEffect at the call site can hand it straight back.
 */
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
    // Added to the owner's lifecycle. onDispose below is the only place it is removed.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Disposal removes the observer and clears the same state, so no stale press or visible toast
    // outlives this effect.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        setLastHomeBackAt(lastHomeBackAt, null)
        exitToast.cancel()
    }
}

/**
 * Handles three cases in order: leave a Record screen that has a parent, move any other tab to
 * home, or on home count presses toward exit.
 */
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
    // Record with a null parent skips this branch and falls to the next one, which goes home.
    if (readSelectedDestination(selectedDestination) == AppDestination.RECORD &&
        readRecordParent(recordParent) != null
    ) {
        // The condition above has already checked that recordParent is non-null, so requireNotNull
        // does not throw here.
        writeSelectedDestination(selectedDestination, requireNotNull(readRecordParent(recordParent)))
        // recordFromMemory is read here before it is reset below, which reopens the memory center
        // only when the record screen came from it.
        writeShowMemoryCenter(showMemoryCenter, readRecordFromMemory(recordFromMemory))
        // Clearing the parent, origin and request makes the next visit to Record from the bar
        // start blank.
        writeRecordParent(recordParent, null)
        writeRecordFromMemory(recordFromMemory, false)
        writeRequestedEditRecord(requestedEditRecord, null)
        writeRequestedRecordDateEpochDay(requestedRecordDateEpochDay, null)
    } else if (readSelectedDestination(selectedDestination) != AppDestination.HOME) {
        // Community detail is closed as well, so the bottom bar shows again on home.
        writeSelectedDestination(selectedDestination, AppDestination.HOME)
        writeCommunityDetailOpen(communityDetailOpen, false)
    } else {
        // A second back press on home within two seconds exits the app.
        val now = SystemClock.elapsedRealtime()
        val previous = lastHomeBackAtValue(lastHomeBackAt)
        // SystemClock.elapsedRealtime is monotonic, so changing the wall clock cannot open or
        // close the window. With a first press at 10000 ms, a press at 11500 ms exits (1500 <
        // 2000), while one at 12000 ms only restarts the window.
        if (previous != null && now - previous < 2000L) {
            // The pending press is cleared before exit is requested, so if the app stays open the
            // next press starts a new window.
            setLastHomeBackAt(lastHomeBackAt, null)
            exitToast.cancel()
            onExitRequest()
        } else {
            // Saves this press as the first of a pair and shows the hint toast. A press after the
            // window has passed lands here again and restarts it.
            setLastHomeBackAt(lastHomeBackAt, now)
            exitToast.show()
        }
    }
}
