/*
 * Turns a tap on a survey chip into that question's new selection list. It applies the
 * single-choice, exclusive-option and maximum-count rules, then passes any accepted list, with the
 * shared survey state, to changeSurveyAnswer.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Implementing (String) -> Unit lets one instance serve directly as a chip click handler. It holds
 * state holders rather than values, so each call reads the current answers.
 */
internal class ExperienceFeedbackChipSelection(
    private val question: SurveyQuestion,
    private val answers: MutableState<Map<String, List<String>>>,
    private val questions: List<SurveyQuestion>,
    private val error: MutableState<String>,
    private val preferences: SharedPreferences,
    private val page: MutableIntState,
    private val identity: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(optionId: String) {
        val current = answers.value[question.id].orEmpty()
        // An exclusive option replaces every other choice; picking a regular one drops any exclusive choice.
        val next = if (optionId in current) {
            // Tapping an option that is already selected removes it, so even a single-choice
            // question can go back to an empty list.
            current - optionId
        } else if (question.kind == "single" || optionId in question.exclusive) {
            listOf(optionId)
        } else {
            current.filterNot { it in question.exclusive } + optionId
        }
        // A single-choice list never holds more than one item, so only other kinds are checked.
        // With limit 3 and [a, b, c] selected, tapping d gives four items: the error is set and
        // nothing is saved.
        if (next.size > question.limit && question.kind != "single") {
            error.value = "这题最多选择${question.limit}项"
            return
        }
        changeSurveyAnswer(
            answers = answers,
            questions = questions,
            error = error,
            preferences = preferences,
            page = page,
            identity = identity,
            question = question,
            selected = next,
        )
    }
}
