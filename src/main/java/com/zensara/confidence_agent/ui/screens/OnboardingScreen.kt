/*
 * Runs a two-step onboarding screen that gathers a new user's profile answers and returns an
 * updated UserProfile. choice() turns each stored ProfileValue into editable text. That text lives
 * in saveable state while the user taps tag chips or types a name. chosenValue() turns it back
 * when the finish button is pressed. Step 0 asks life stage and gender, plus optional age and
 * name; step 1 asks context, challenge and support style. A multi-answer group is held as one
 * string joined with 、, and TagChoices splits and rejoins it on every tap.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.model.ProfileValue
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.theme.ConfidenceAgentTheme
import com.zensara.confidence_agent.ui.theme.Cream
import com.zensara.confidence_agent.ui.theme.InkMuted
import com.zensara.confidence_agent.ui.theme.SageDark
import com.zensara.confidence_agent.ui.theme.WarmOutline

/**
 * Holds the UI text for each title, hint and button, and the fixed option list each tag group
 * shows. Both choice() and chosenValue() compare against PRIVATE_CHOICE, so that label and the
 * stored private marker stay linked.
 */
private object OnboardingCopy {
    const val EYEBROW = "第一次见面"
    const val TITLE = "鸭力Go"
    const val SKIP = "跳过"
    const val PRIVATE_CHOICE = "暂不透露"

    const val IDENTITY_TITLE = "孩子出生了吗？"
    const val IDENTITY_HINT = "不用细选，当下能帮的是什么都记下"

    const val GENDER_TITLE = "孩子的性别？"
    const val GENDER_HINT = "不方便可以跳过"

    const val MORE_TITLE = "再补充一点信息吗？"
    const val MORE_HINT = "可选，方便我更适合地和你对话"

    const val AGE_TITLE = "孩子多大了？"
    const val AGE_HINT = "大概就行，后面也能改"

    const val NAME_TITLE = "想怎么被称呼？"
    const val NAME_HINT = "可写昵称或自定义称呼"

    const val CONTEXT_TITLE = "最近最忙的是什么？"
    const val CONTEXT_HINT = "这样更容易记住你的现状"

    const val CHALLENGE_TITLE = "现在最需要帮你减轻的压力？"
    const val CHALLENGE_HINT = "以后更容易想起来最难的那件事"

    const val SUPPORT_TITLE = "你更希望怎样被陪伴？"
    const val SUPPORT_HINT = "以后更贴合你的支持方式"
    const val PRIVACY_NOTE = "所有选项都可跳过，之后可在记忆中心修改"
    const val BACK = "上一步"
    const val NEXT = "下一步"
    const val FINISH = "完成，进入首页"

    val IDENTITY_OPTIONS = listOf("未生育", "孕期", "正在备孕", "试管", "刚生完宝宝", "孩子上幼儿园", "孩子上小学", "二胎及以上", "丧亲之痛", "不想生")
    val CONTEXT_OPTIONS = listOf("双宝妈妈", "备孕", "怀孕/过渡期", "过渡期", "刚生完", "护士宝妈", "求职返岗", "收纳执念", "压缩情绪", "照护安全感", "女儿降生")
    val CHALLENGE_OPTIONS = listOf("很少被听见", "责任太重", "情绪难落地", "想被理解", "想拿安全感", "被拉扯感", "不知道下一步", "需要坚定")
    val SUPPORT_OPTIONS = listOf("别说教", "先接住我", "帮我理清事情", "给我一个小方向", "温暖一些", "直接一些", "提醒我照顾自己")
    /**
     * The last gender option is the PRIVATE_CHOICE label, so picking that chip stores
     * OnboardingValues.PRIVATE rather than the label text.
     */
    val GENDER_OPTIONS = listOf("女宝", "男宝", PRIVATE_CHOICE)
    val AGE_OPTIONS = listOf("未满月", "6个月内", "1岁内", "1-3岁", "幼儿园", "小学以上")
}

/**
 * PENDING marks an unanswered field and PRIVATE a declined one. A group whose maxChoices equals
 * CHOICE_LIMIT is single-choice in TagChoices and never shows the full-selection notice.
 */
private object OnboardingValues {
    const val PENDING = "unknown"
    const val PRIVATE = "prefer_not_to_say"
    const val CHOICE_LIMIT = 1
    /** Groups that pass no limit of their own are multi-choice up to this many answers. */
    const val MULTI_CHOICE_LIMIT = 3
}

/**
 * Turns a stored value into the text the screen edits. The PENDING marker becomes an empty string,
 * so no chip starts selected. The PRIVATE marker becomes the PRIVATE_CHOICE label, so that chip
 * shows as selected. Any other value, including a 、-joined list, passes through unchanged.
 */
private fun ProfileValue.choice(): String = when {
    value == OnboardingValues.PENDING -> ""
    value == OnboardingValues.PRIVATE -> OnboardingCopy.PRIVATE_CHOICE
    else -> value
}

/**
 * Reverses choice() for one answer after trimming it. Blank text becomes PENDING, the private
 * label becomes PRIVATE, and other text is kept in trimmed form; for example "  abc " is stored as
 * "abc".
 */
private fun chosenValue(choice: String, previous: ProfileValue): ProfileValue {
    val value = when (choice.trim()) {
        "" -> OnboardingValues.PENDING
        OnboardingCopy.PRIVATE_CHOICE -> OnboardingValues.PRIVATE
        else -> choice.trim()
    }
    // If the result equals the previous stored value, the previous ProfileValue is returned as is,
    // keeping its second field. Otherwise a new one is built with 0.0 for PENDING and 1.0 for any
    // real answer. Clearing an answer that had been set therefore yields (PENDING, 0.0).
    return if (value == previous.value) previous else ProfileValue(value, if (value == OnboardingValues.PENDING) 0.0 else 1.0)
}

/**
 * Public entry point that always starts at step 0. It passes onProfileChanged on as the completion
 * callback, which is called once, when finish is pressed on step 1.
 */
@Composable
fun OnboardingScreen(
    initialProfile: UserProfile = UserProfile(),
    onProfileChanged: (UserProfile) -> Unit,
    onSkip: () -> Unit
) {
    OnboardingTagFlow(initialProfile, onProfileChanged, onSkip)
}

/**
 * Keeps every answer in its own rememberSaveable string seeded from initialProfile, so answers
 * survive recomposition, configuration change and moves between steps. Nothing is reported until
 * the finish button builds the profile. initialStep lets a preview open directly on step 1.
 */
@Composable
private fun OnboardingTagFlow(
    initialProfile: UserProfile,
    onComplete: (UserProfile) -> Unit,
    onSkip: () -> Unit,
    initialStep: Int = 0
) {
    // Only 0 or 1 is ever assigned here: the next button sets 1, while the back button and system
    // back set 0.
    var step by rememberSaveable { mutableStateOf(initialStep) }
    var identity by rememberSaveable { mutableStateOf(initialProfile.lifeStage.choice()) }
    var gender by rememberSaveable { mutableStateOf(initialProfile.gender.choice()) }
    var age by rememberSaveable { mutableStateOf(initialProfile.ageRange.choice()) }
    var name by rememberSaveable { mutableStateOf(initialProfile.preferredName.choice()) }
    var context by rememberSaveable { mutableStateOf(initialProfile.currentContext.choice()) }
    var challenge by rememberSaveable { mutableStateOf(initialProfile.mainChallenge.choice()) }
    var support by rememberSaveable { mutableStateOf(initialProfile.preferredSupportStyle.choice()) }
    // 年龄/称呼区默认收起；若之前已填过则自动展开
    var showMore by rememberSaveable { mutableStateOf(age.isNotBlank() || name.isNotBlank()) }

    // System back returns to step 0 only while on step 1, and the answers are kept. On step 0 the
    // handler is disabled, so back is left to whatever handles it outside this screen.
    BackHandler(enabled = step > 0) { step = 0 }

    // The status-bar, navigation-bar and keyboard insets keep the header and bottom bar clear of
    // system UI and of the keyboard while the name field is focused.
    Column(
        Modifier.fillMaxSize().background(Cream)
            .statusBarsPadding().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row. Its skip button calls onSkip directly, so answers entered so far are not
        // turned into a profile.
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    OnboardingCopy.TITLE,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    OnboardingCopy.EYEBROW,
                    style = MaterialTheme.typography.labelMedium,
                    color = InkMuted
                )
            }
            TextButton(onSkip) { Text(OnboardingCopy.SKIP) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Draws two progress segments. A segment is filled when its index is at most step, so
            // step 0 fills the first and step 1 fills both.
            repeat(2) { index ->
                Surface(
                    Modifier.weight(1f).height(4.dp),
                    RoundedCornerShape(8.dp),
                    if (index <= step) SageDark else WarmOutline
                ){}
            }
        }
        // The list takes the leftover height through weight, which keeps the bottom bar pinned
        // below it. Only the cards for the current step are emitted.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shows "1 / 2" on step 0 and "2 / 2" on step 1.
            item {
                Text(
                    "${step + 1} / 2",
                    style = MaterialTheme.typography.labelMedium,
                    color = InkMuted
                )
            } // 步数说明
            if (step == 0) {
                item {
                    // Identity passes no limit, so it is multi-choice up to MULTI_CHOICE_LIMIT
                    // answers.
                    TagChoices(
                        OnboardingCopy.IDENTITY_TITLE,
                        OnboardingCopy.IDENTITY_HINT,
                        OnboardingCopy.IDENTITY_OPTIONS,
                        identity
                    ){identity = it}
                } // 人生阶段
                item {
                    // Gender is single-choice: tapping another chip replaces the current one
                    // instead of adding to it.
                    TagChoices(
                        OnboardingCopy.GENDER_TITLE,
                        OnboardingCopy.GENDER_HINT,
                        OnboardingCopy.GENDER_OPTIONS,
                        gender,
                        OnboardingValues.CHOICE_LIMIT
                    ){gender = it}
                } // 性别偏好
                item {
                    Column {
                        // Toggles the optional section. Collapsing it hides age and name but keeps
                        // their values, which are still saved at finish.
                        TextButton(
                            onClick = { showMore = !showMore },
                            Modifier.fillMaxWidth()
                        ) { Text(OnboardingCopy.MORE_TITLE) }
                        Text(
                            OnboardingCopy.MORE_HINT,
                            style = MaterialTheme.typography.labelMedium,
                            color = InkMuted
                        )
                    }
                } // 可选展开
                if (showMore) {
                    item {
                        TagChoices(
                            OnboardingCopy.AGE_TITLE,
                            OnboardingCopy.AGE_HINT,
                            OnboardingCopy.AGE_OPTIONS,
                            age
                        ){age = it}
                    } // 年龄
                    item {
                        WarmCard {
                            Column(
                                Modifier.padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    OnboardingCopy.NAME_TITLE,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    OnboardingCopy.NAME_HINT,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = InkMuted
                                )
                                // The name is stored exactly as typed. chosenValue trims it at
                                // finish, and a blank name becomes PENDING.
                                OutlinedTextField(
                                    name,
                                    { name = it },
                                    Modifier.fillMaxWidth(),
                                    singleLine = true
                                )
                            }
                        }
                    } // 昵称
                }
            } else {
                item {
                    // All three step-1 groups use the default multi-choice limit.
                    TagChoices(
                        OnboardingCopy.CONTEXT_TITLE,
                        OnboardingCopy.CONTEXT_HINT,
                        OnboardingCopy.CONTEXT_OPTIONS,
                        context
                    ){context = it}
                } // 现状压力
                item {
                    TagChoices(
                        OnboardingCopy.CHALLENGE_TITLE,
                        OnboardingCopy.CHALLENGE_HINT,
                        OnboardingCopy.CHALLENGE_OPTIONS,
                        challenge
                    ){challenge = it}
                } // 最难一件事
                item {
                    TagChoices(
                        OnboardingCopy.SUPPORT_TITLE,
                        OnboardingCopy.SUPPORT_HINT,
                        OnboardingCopy.SUPPORT_OPTIONS,
                        support
                    ){support = it}
                } // 支持风格
            }
        }
        // The bottom bar sits outside the list, so the note and buttons stay visible however long
        // the current step's content is.
        Surface(color = Cream, shadowElevation = 3.dp) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    OnboardingCopy.PRIVACY_NOTE,
                    style = MaterialTheme.typography.labelMedium,
                    color = InkMuted
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The back button appears only on step 1 and keeps every answer.
                    if (step > 0) TextButton({ step = 0 }){ Text(OnboardingCopy.BACK) } // 返回
                    // On step 0 the button only advances. On step 1 it copies initialProfile and
                    // replaces the seven onboarding fields through chosenValue. Any other profile
                    // fields carry over unchanged, and an unchanged answer keeps its original
                    // ProfileValue object.
                    Button(
                        onClick = {
                            if (step == 0) step = 1 else onComplete(
                                initialProfile.copy(
                                    preferredName = chosenValue(name, initialProfile.preferredName),
                                    gender = chosenValue(gender, initialProfile.gender),
                                    ageRange = chosenValue(age, initialProfile.ageRange),
                                    lifeStage = chosenValue(identity, initialProfile.lifeStage),
                                    currentContext = chosenValue(context, initialProfile.currentContext),
                                    mainChallenge = chosenValue(challenge, initialProfile.mainChallenge),
                                    preferredSupportStyle = chosenValue(support, initialProfile.preferredSupportStyle)
                                )
                            )
                        },
                        Modifier.weight(1f).heightIn(min = 52.dp),
                        shape = appButtonShape,
                        colors = ButtonDefaults.buttonColors(SageDark)
                    ) { Text(if (step == 0) OnboardingCopy.NEXT else OnboardingCopy.FINISH) }
                }
            }
        }
    }
}

// ── 标签选择 ───────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun TagChoices(
    title: String,
    hint: String,
    options: List<String>,
    value: String,
    maxChoices: Int = OnboardingValues.MULTI_CHOICE_LIMIT,
    onChange: (String) -> Unit
) {
    // Splits the joined value into chosen tags and drops blanks. An empty value gives no
    // selection, and "A、、B" gives [A, B].
    val selected = value.split("、").filter { it.isNotBlank() }
    // Appends chosen tags that are not among the options, so a value loaded from an earlier
    // profile still shows as a selected chip after the fixed ones. distinct stops a chosen option
    // from appearing twice.
    val visibleOptions = (options + selected).distinct()

    WarmCard {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(hint, style = MaterialTheme.typography.labelMedium, color = InkMuted)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                visibleOptions.forEach { item ->
                    val on = item in selected
                    // A selected chip is removed when tapped. In a single-choice group, an
                    // unselected chip replaces the whole selection. Otherwise it is appended while
                    // fewer than maxChoices are chosen and ignored once the group is full. With
                    // maxChoices 3 and value "A、B", tapping C gives "A、B、C", then tapping D leaves
                    // it unchanged, and tapping B gives "A、C".
                    FilterChip(
                        selected = on,
                        onClick = {
                            val next = when {
                                on -> selected - item
                                maxChoices == OnboardingValues.CHOICE_LIMIT -> listOf(item)
                                selected.size < maxChoices -> selected + item
                                else -> selected
                            }
                            onChange(next.joinToString("、"))
                        },
                        label = { Text(item) },
                        shape = appButtonShape,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedLabelColor = SageDark
                        )
                    )
                }
            }
            // The notice appears only in multi-choice groups, once the selection reaches the
            // limit. It also appears when a loaded value already holds more tags than maxChoices;
            // in that case only removing tags has any effect.
            if (maxChoices > OnboardingValues.CHOICE_LIMIT && selected.size >= maxChoices) {
                Text(
                    "已选满${maxChoices}项，点一下已选标签可取消",
                    style = MaterialTheme.typography.labelSmall,
                    color = SageDark
                )
            }
        }
    }
}

/**
 * Renders step 0 at the default preview size.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF6EDE4)
@Composable
private fun OnboardingIdentityPreview() {
    ConfidenceAgentTheme {
        OnboardingScreen(onProfileChanged = {}, onSkip = {})
    }
}

/**
 * Renders step 0 at a 720dp height to check the layout on a shorter screen.
 */
@Preview(showBackground = true, heightDp = 720, backgroundColor = 0xFFF6EDE4)
@Composable
private fun OnboardingSmallScreenPreview() {
    ConfidenceAgentTheme {
        OnboardingScreen(onProfileChanged = {}, onSkip = {})
    }
}

/**
 * Calls OnboardingTagFlow directly with initialStep 1, because the public entry point always opens
 * on step 0.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF6EDE4)
@Composable
private fun OnboardingPreferencesPreview() {
    ConfidenceAgentTheme {
        OnboardingTagFlow(
            initialProfile = UserProfile(),
            onComplete = {},
            onSkip = {},
            initialStep = 1
        )
    }
}
