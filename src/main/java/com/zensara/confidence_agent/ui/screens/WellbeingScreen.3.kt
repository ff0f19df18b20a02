package com.zensara.confidence_agent.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import com.zensara.confidence_agent.data.remote.nullableScore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State helpers for the daily wellbeing card and the check-in dialog,
// with the card's postpone and save actions.
private var MutableState<JSONObject?>.dailyWellbeingCardData: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.dailyWellbeingCardError: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dailyWellbeingCardShowCheck: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dailyWellbeingCardBusy: Boolean
    get() = value
    set(value) { this.value = value }

private fun dailyWellbeingCardPostpone(
    prompts: SharedPreferences,
    dataState: MutableState<JSONObject?>,
    showCheckState: MutableState<Boolean>,
) {
    // With no card data loaded this writes null, which SharedPreferences treats as removing
    // "handled_day". apply() writes asynchronously, and the dialog is hidden without waiting for
    // it.
    prompts.edit().putString("handled_day", dataState.value?.optString("date")).apply()
    showCheckState.dailyWellbeingCardShowCheck = false
}

private fun dailyWellbeingCardSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    api: WellbeingApiClient,
    device: String,
    dataState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    prompts: SharedPreferences,
    showCheckState: MutableState<Boolean>,
    mood: Int,
    pressure: Int,
) {
    // Busy is set before the coroutine starts, so a second tap in the same frame already sees it.
    // Nothing here clears it; busyState is handed to dailyWellbeingCardRequest.
    busyState.dailyWellbeingCardBusy = true
    scope.launch {
        dailyWellbeingCardRequest(
            api, device, mood, pressure, dataState, errorState, prompts, showCheckState, busyState,
        )
    }
}

@Composable
private fun CheckInDialog(
    initial: JSONObject?,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (Int, Int) -> Unit,
) {
    // remember has no key, so both scores are seeded from initial only on first composition. A
    // later initial does not reset the user's choice.
    val moodState = remember { mutableStateOf(initial?.nullableScore("mood")) }
    val pressureState = remember { mutableStateOf(initial?.nullableScore("self_score")) }
    val stepState = remember { mutableIntStateOf(0) }
    val faces = listOf(
        R.drawable.ic_wellbeing_angry,
        R.drawable.ic_wellbeing_frown,
        R.drawable.ic_wellbeing_meh,
        R.drawable.ic_wellbeing_smile,
        R.drawable.ic_wellbeing_laugh,
    )
    // One label per face, matched by index; both lists must keep the same length and order.
    val labels = listOf("难受", "低落", "平静", "还好", "开心")
    // With the platform default width off, the Surface below sets its own width as 94% of the
    // window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 680.dp),
            shape = RoundedCornerShape(28.dp),
            color = wellbeingBackground,
        ) {
            CheckInDialogContent(error, busy, onDismiss, stepState, faces, moodState, labels, pressureState, onSave)
        }
    }
}

private var MutableState<Int?>.checkInDialogMood: Int?
    get() = value
    set(value) { this.value = value }

private var MutableState<Int?>.checkInDialogPressure: Int?
    get() = value
    set(value) { this.value = value }

private var MutableIntState.checkInDialogStep: Int
    get() = intValue
    set(value) { intValue = value }
