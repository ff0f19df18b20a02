/*
 * Runs a paged experience survey whose draft lives in the "experience_feedback_draft" preferences
 * (answers, identity, page and a pending payload), so closing and reopening the screen resumes it.
 * Every answer change goes through changeSurveyAnswer, which drops answers of questions that are
 * no longer visible and writes the draft back. On the last page, with consent given,
 * feedbackPayload builds the JSON text, which is stored as "pending" before submitFeedback sends
 * it. While a payload is pending, the answers stay locked and the main button resends that same
 * text.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Goes out as "survey_version" in every payload.
 */
private const val SURVEY_VERSION = "experience-v1"

/**
 * Shared by "features" and "helpful_features", so both questions use the same option ids;
 * changeSurveyAnswer relies on this when it keeps only helpful features that were also chosen.
 */
private val featureOptions = listOf(
    SurveyOption("chat", "和小鸭聊天"),
    SurveyOption("record", "生活记录"),
    SurveyOption("growth", "成长回望"),
    SurveyOption("community", "社区"),
    SurveyOption("stress", "压力提醒"),
    SurveyOption("wellbeing", "压力温度计"),
)

/**
 * Choice questions pass 0 as the trailing SurveyQuestion argument, while the text question passes
 * 500 there, which is the length ExperienceFeedbackSupportText shows.
 */
private fun choiceQuestion(id: String, title: String, page: Int, kind: String, options: List<SurveyOption>, required: Boolean = true, limit: Int = 1, exclusive: Set<String> = emptySet(), condition: String = "") =
    SurveyQuestion(id, title, page, kind, options, required, limit, exclusive, condition, 0)

/** The survey: kind, page, answer limit, exclusive options and the question a follow-up depends on. */
internal val experienceSurveyQuestions = listOf(
    choiceQuestion("usage_length", "你使用这个应用多久了？", 0, "single", listOf(SurveyOption("under_week", "不到一周"), SurveyOption("one_two_weeks", "一到两周"), SurveyOption("over_two_weeks", "两周以上"))),
    choiceQuestion("features", "你用过哪些功能？", 0, "multi", featureOptions + SurveyOption("none", "都没怎么用"), limit = 4, exclusive = setOf("none")),
    choiceQuestion("helpful_features", "其中哪些对你最有帮助？", 1, "multi", featureOptions + listOf(SurveyOption("none", "都没有"), SurveyOption("unknown", "说不清")), limit = 2, exclusive = setOf("none", "unknown"), condition = "features"),
    choiceQuestion("confidence_change", "使用以来，你对自己的信心有变化吗？", 1, "single", listOf(SurveyOption("better", "更有信心"), SurveyOption("same", "差不多"), SurveyOption("worse", "更没信心"), SurveyOption("unknown", "说不清"))),
    choiceQuestion("recommend", "你愿意把它推荐给朋友吗？", 2, "single", listOf(SurveyOption("yes", "愿意"), SurveyOption("maybe", "也许"), SurveyOption("no", "不愿意"))),
    SurveyQuestion("suggestion", "还有什么想对我们说的？", 2, "text", emptyList(), false, 1, emptySet(), "", 500),
)

/** A question with a condition shows only once that question has an answer other than none/unknown. */
private fun SurveyQuestion.visible(answers: Map<String, List<String>>) =
    condition.isBlank() || answers[condition].orEmpty().any { it != "none" && it != "unknown" }

@Composable
fun ExperienceFeedbackScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("experience_feedback_draft", Context.MODE_PRIVATE) }
    val questions = experienceSurveyQuestions
    // Restores the draft's answers; with no saved string this is an empty map, and each stored
    // value must be a JSON array of strings.
    val answers = remember { mutableStateOf(readMap(preferences.getString("answers", null)) { it.toStringList() }) }
    val identity = remember { mutableStateOf(readMap(preferences.getString("identity", null)) { it as String }) }
    // Restores the saved page, which movePage and changeSurveyAnswer keep current.
    val page = remember { mutableIntStateOf(preferences.getInt("page", 0)) }
    val error = remember { mutableStateOf("") }
    // Consent is not part of the draft, so it must be ticked again after the screen is reopened.
    val consent = remember { mutableStateOf(false) }
    val receivedAt = remember { mutableStateOf<String?>(null) }
    // A payload that was built but not confirmed survives in the draft, so reopening the screen
    // offers "重新提交" instead of fresh editing.
    val pending = remember { mutableStateOf(preferences.getString("pending", null)) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A pending payload is sent as it is, so the answers stay locked until it is through or dropped.
    val locked = busy.value || pending.value != null || receivedAt.value != null
    // With questions on pages 0, 1 and 2 this is 2, so the header reads "第 1 / 3 页" on the first
    // page.
    val lastPage = questions.maxOf { it.page }
    // For example, "helpful_features" on page 1 appears only once "features" holds an answer other
    // than none or unknown.
    val shown = questions.filter { it.page == page.intValue && it.visible(answers.value) }
    // Sets busy before the coroutine starts so that a second tap cannot launch a parallel send;
    // submitFeedback hands busy back through the last lambda.
    val submit: (String) -> Unit = { payload ->
        busy.value = true
        errorMessage.value = null
        scope.launch { submitFeedback(payload, preferences, receivedAt, pending, errorMessage) { busy.value = it } }
    }
    BackHandler(onBack = onClose)
    LazyColumn(
        Modifier.fillMaxSize().background(Cream).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("返回") }
                Text("体验反馈", style = MaterialTheme.typography.titleLarge)
            }
            // Pages are stored zero-based and shown one-based.
            Text("第 ${page.intValue + 1} / ${lastPage + 1} 页 · 带 * 为必答", color = InkMuted)
        }
        // Keys by question id, so cards keep their identity when a conditional question appears or
        // disappears.
        items(shown, key = { it.id }) { question ->
            WarmCard { ExperienceFeedbackWarmCard(question, locked, questions, preferences, answers, error, page, identity) }
        }
        // The consent item exists only on the last page, which is also the only page where the
        // consent check below is reached.
        if (page.intValue == lastPage) ConsentItem(locked, consent)
        item {
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            receivedAt.value?.let { Text("已提交，服务器记录时间：$it", color = SageDark) }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (page.intValue > 0) {
                    OutlinedButton({ movePage(page, page.intValue - 1, preferences, error) }, Modifier.weight(1f), enabled = !busy.value, shape = appButtonShape) {
                        Text("上一页")
                    }
                }
                // This is the first visible required question whose answer list is empty or all
                // blank; an empty list left by the helpful-features filter counts as unanswered.
                val missing = shown.firstOrNull { it.required && answers.value[it.id].orEmpty().none { a -> a.isNotBlank() } }
                val pendingPayload = pending.value
                Button(
                    onClick = {
                        when {
                            // The pending payload is checked first, so a retry resends exactly the
                            // stored text and skips validation and the consent check.
                            pendingPayload != null -> submit(pendingPayload)
                            missing != null -> error.value = "请先回答：${missing.title}"
                            page.intValue < lastPage -> movePage(page, page.intValue + 1, preferences, error)
                            !consent.value -> error.value = "请先勾选同意发送本次回答"
                            else -> {
                                // The payload is written to preferences before it is sent, so a
                                // failed send or leaving the screen keeps it for "重新提交".
                                val payload = feedbackPayload(context, questions, answers.value, identity.value)
                                preferences.edit().putString("pending", payload).apply()
                                pending.value = payload
                                submit(payload)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && receivedAt.value == null,
                    shape = appButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = SageDark),
                ) {
                    // The label follows the same order as the click branches: resend, then next
                    // page, then submit.
                    Text(
                        when {
                            pendingPayload != null -> "重新提交"
                            page.intValue < lastPage -> "下一页"
                            else -> "提交"
                        },
                    )
                }
            }
        }
        ClearAndBackItem(preferences, onClose, busy)
    }
}

/**
 * Persists the page at once, so reopening the screen returns to it, and clears any validation
 * message from the page being left.
 */
private fun movePage(page: MutableIntState, to: Int, preferences: SharedPreferences, error: MutableState<String>) {
    page.intValue = to
    error.value = ""
    preferences.edit().putInt("page", to).apply()
}

/**
 * Parses a stored JSON object and converts each value with [value]; a null text gives an empty
 * map, and text that is not a JSON object makes the JSONObject constructor throw.
 */
private fun <T> readMap(text: String?, value: (Any) -> T): Map<String, T> =
    text?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith { value(json.get(it)) } }.orEmpty()

/**
 * Casts to JSONArray, so it fits only values that were saved as arrays, as changeSurveyAnswer
 * does.
 */
private fun Any.toStringList(): List<String> = (this as JSONArray).let { array -> List(array.length()) { array.getString(it) } }

/** Only the answers of questions still shown go out, with the survey and app versions and the draft's identity. */
private fun feedbackPayload(context: Context, questions: List<SurveyQuestion>, answers: Map<String, List<String>>, identity: Map<String, String>): String {
    // Blank entries are removed and questions left with nothing are omitted, so
    // {"features":["chat"],"suggestion":[""]} sends only features.
    val sent = JSONObject()
    questions.filter { it.visible(answers) }.forEach { q ->
        answers[q.id]?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let { sent.put(q.id, JSONArray(it)) }
    }
    // If no answer was ever changed, identity is empty and draft_id and started_at go out as empty
    // strings; app_version is empty when the package lookup fails or has no version name.
    return JSONObject()
        .put("survey_version", SURVEY_VERSION)
        .put("app_version", runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "")
        .put("draft_id", identity["draft_id"] ?: "")
        .put("started_at", identity["started_at"] ?: "")
        .put("consent", true)
        .put("answers", sent)
        .toString()
}

/**
 * Stores one question's new answer in the draft. Answers to questions whose condition no longer
 * holds are dropped, and the helpful features keep only features still chosen.
 */
internal fun changeSurveyAnswer(
    answers: MutableState<Map<String, List<String>>>,
    questions: List<SurveyQuestion>,
    error: MutableState<String>,
    preferences: SharedPreferences,
    page: MutableIntState,
    identity: MutableState<Map<String, String>>,
    question: SurveyQuestion,
    selected: List<String>,
) {
    // Merges the new answer first, then prunes against the merged map; choosing ["none"] for
    // features hides helpful_features, so that question's answer is removed here.
    val next = (answers.value + (question.id to selected)).toMutableMap()
    questions.filterNot { it.visible(next) }.forEach { next.remove(it.id) }
    // For example, features ["chat","record"] with helpful ["chat","growth"] leaves helpful
    // ["chat"]; none and unknown are always kept.
    next["helpful_features"]?.let { helpful ->
        next["helpful_features"] = helpful.filter { it in next["features"].orEmpty() || it == "none" || it == "unknown" }
    }
    answers.value = next
    error.value = ""
    // The identity is made only on the first change, so draft_id and started_at stay the same for
    // the whole draft.
    if (identity.value.isEmpty()) {
        identity.value = mapOf("draft_id" to UUID.randomUUID().toString(), "started_at" to OffsetDateTime.now().toString())
    }
    // Writes answers, identity and page in one edit, so the stored draft matches the state just
    // set.
    preferences.edit()
        .putString("answers", JSONObject(next.mapValues { JSONArray(it.value) }).toString())
        .putString("identity", JSONObject(identity.value).toString())
        .putInt("page", page.intValue)
        .apply()
}

/** A text answer is kept as one element, cut at the question's length; an empty field clears it. */
internal class ExperienceFeedbackTextChange(
    private val question: SurveyQuestion,
    private val answers: MutableState<Map<String, List<String>>>,
    private val questions: List<SurveyQuestion>,
    private val error: MutableState<String>,
    private val preferences: SharedPreferences,
    private val page: MutableIntState,
    private val identity: MutableState<Map<String, String>>,
) : (String) -> Unit {
    /**
     * An empty field stores an empty list; for example, 600 typed characters are kept as the first
     * 500 when maxLength is 500.
     */
    override fun invoke(text: String) {
        val selected = if (text.isEmpty()) emptyList() else listOf(text.take(question.maxLength))
        changeSurveyAnswer(answers, questions, error, preferences, page, identity, question, selected)
    }
}

@Composable
internal fun ExperienceFeedbackSupportText(question: SurveyQuestion) {
    // The optional suggestion question reads "选答，最多500字".
    Text((if (question.required) "必答，" else "选答，") + "最多${question.maxLength}字", color = InkMuted)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SurveyChips(options: List<SurveyOption>, selected: List<String>, enabled: Boolean, onSelect: (String) -> Unit) {
    // Applies no answer limit or exclusive rule itself; each tap only reports the option's id to
    // onSelect, and selection is the option id appearing in [selected].
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option.id in selected,
                onClick = { onSelect(option.id) },
                label = { Text(option.label) },
                enabled = enabled,
            )
        }
    }
}
