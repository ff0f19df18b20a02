package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// State accessor helpers and the back-navigation handler used by the self-check flow.

private fun getCounselingUrl(state: MutableState<String>): String = state.value

private fun setCounselingUrl(state: MutableState<String>, s: String) { state.value = s }

private fun getAnswers(state: MutableState<List<Int>>): List<Int> = state.value

private fun setAnswers(state: MutableState<List<Int>>, list: List<Int>) { state.value = list }

private fun getDanger(state: MutableState<Boolean>): Boolean = state.value

private fun setDanger(state: MutableState<Boolean>, b: Boolean) { state.value = b }

/**
 * Reads intValue, the unboxed accessor of MutableIntState.
 */
private fun getStep(state: MutableIntState): Int = state.intValue

private fun setStep(state: MutableIntState, i: Int) { state.intValue = i }

private fun getBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun getFeedback(state: MutableState<String?>): String? = state.value

private fun setFeedback(state: MutableState<String?>, s: String?) { state.value = s }

private fun getError(state: MutableState<String?>): String? = state.value

private fun setError(state: MutableState<String?>, s: String?) { state.value = s }

// Closes the feedback view first, then steps back through the questions, and finally dismisses.
private fun handleBack(onDismiss: () -> Unit, feedback: MutableState<String?>, step: MutableIntState) {
    when {
        // While feedback is showing, back only clears it and leaves the step unchanged, so the
        // user returns to the question they were on.
        getFeedback(feedback) != null -> setFeedback(feedback, null)
        // Decrements only when above zero, so the step never goes negative; at step zero the next
        // back dismisses instead.
        getStep(step) > 0 -> setStep(step, getStep(step) - 1)
        else -> onDismiss()
    }
}
