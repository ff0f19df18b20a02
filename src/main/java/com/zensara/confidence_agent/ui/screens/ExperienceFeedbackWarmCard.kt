/*
 * Renders one survey question: its title, starred when the question is required, and a limit hint
 * for "multi" questions. "text" questions then get a multi-line text field and every other kind
 * gets chips. Edits from either control go through remembered handler objects that share the
 * answers, error, page and identity holders plus the preferences, so the card keeps no state of
 * its own. When locked is true, both controls are disabled.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.ui.theme.InkMuted

@Composable
internal fun ExperienceFeedbackWarmCard(
    question: SurveyQuestion,
    locked: Boolean,
    questions: List<SurveyQuestion>,
    preferences: SharedPreferences,
    answers: MutableState<Map<String, List<String>>>,
    error: MutableState<String>,
    page: MutableIntState,
    identity: MutableState<Map<String, String>>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(question.title + if (question.required) " *" else "", style = MaterialTheme.typography.titleMedium)
        if (question.kind == "multi") Text("可多选，最多${question.limit}项", color = InkMuted)
        if (question.kind == "text") {
            // A text answer is stored as a one-element list. A missing entry or an empty list
            // shows an empty field.
            val text = answers.value[question.id].orEmpty().firstOrNull().orEmpty()
            OutlinedTextField(
                value = text,
                onValueChange = remember(questions, preferences, question) {
                    ExperienceFeedbackTextChange(question, answers, questions, error, preferences, page, identity)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked,
                singleLine = false,
                minLines = 3,
                maxLines = 6,
                supportingText = { ExperienceFeedbackSupportText(question) },
            )
        } else {
            // For "helpful_features", only offer the features chosen earlier plus "none"/"unknown".
            val options = question.options.filter { option ->
                question.id != "helpful_features" || answers.value["features"].orEmpty().let {
                    // With features = [a], only options a, none and unknown remain. If no features
                    // were chosen, only none and unknown are offered.
                    option.id in it || option.id in listOf("none", "unknown")
                }
            }
            // The chips receive the filtered options, the stored selection and an enabled flag of
            // !locked. Taps go to a remembered ExperienceFeedbackChipSelection keyed like the text
            // handler.
            SurveyChips(options, answers.value[question.id].orEmpty(), !locked, remember(question, questions, preferences) {
                ExperienceFeedbackChipSelection(question, answers, questions, error, preferences, page, identity)
            })
        }
    }
}
