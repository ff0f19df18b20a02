/*
 * Drives the app under Robolectric against a local stub server through the stress alert report,
 * the data export and demo tools, and the experience survey, then checks survey rules, draft
 * handling and the stress API client without the UI. The UI tests start from skipToHome and act
 * through find and tap, which scroll and wait for enabled nodes. They confirm each step by reading
 * what the server holds for this device through held. Kotlin initialises fields in order, so
 * startStub has reset the endpoint and caches before appRule builds the rule, and each test
 * instance gets its own server, which the @After hook stops.
 */
package com.zensara.confidence_agent

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.StressApiClient
import com.zensara.confidence_agent.data.remote.cloudJson
import com.zensara.confidence_agent.data.remote.parseStressAlert
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.screens.ExperienceFeedbackChipSelection
import com.zensara.confidence_agent.ui.screens.ProactiveCheckInBuilder
import com.zensara.confidence_agent.ui.screens.experienceSurveyQuestions
import com.zensara.confidence_agent.ui.screens.submitFeedback
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stress alert report, the data tools and the experience survey against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StressToolsTest {
    /**
     * JUnit makes a new instance per test method, so every test starts with an empty server and a
     * new port.
     */
    private val server = startStub()

    /**
     * The annotation targets the getter because JUnit only finds rules on public fields or
     * methods, not on Kotlin properties.
     */
    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * This is read again on every access, so it always reflects the id currently stored in the
     * app's preferences.
     */
    private val device get() = DeviceIdStore(context).get()

    /** What the stand-in holds for this device under a shared state key. */
    private fun held(key: String): List<JSONObject> =
        server.state(key) { ConcurrentHashMap<String, MutableList<JSONObject>>() }[device].orEmpty().toList()

    /** Scrolls the screen's list (if any) to the text and waits until it shows enabled. */
    private fun find(text: String, substring: Boolean = false, matcher: SemanticsMatcher = hasText(text, substring)): SemanticsNodeInteraction {
        // Both steps run on every poll: lazy lists only compose rows near the viewport, so a node
        // further down only appears after the scroll.
        rule.waitUntil(15_000) {
            // This fails when the screen has no scrollable node or the list lacks the node yet,
            // and runCatching lets polling continue.
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }
            // Buttons that are disabled while loading do not count, so later clicks cannot land on
            // a control that ignores them.
            rule.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // performScrollTo fails for nodes outside any scroll container, which is harmless here.
        return rule.onAllNodes(matcher and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }
    }

    private fun tap(text: String, substring: Boolean = false) = find(text, substring).performClick()

    /**
     * The profile tab is tapped first and the row second, because `also` runs after `tap("我的")`
     * returns.
     */
    private fun openProfileRow(title: String) = tap("我的").also { tap(title) }

    private fun say(text: String) {
        find("和小鸭说说…").performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
        // This waits for the chat entry to reach the server, so the report opened next has the
        // message to analyse.
        rule.waitUntil(15_000) { held("chat").any { it.optString("text") == text } }
    }

    @Test
    fun stressAlertReportFromHome() {
        rule.skipToHome()
        say("考试压力好大，焦虑得睡不着")
        tap("查看压力报告")
        find("压力较高")
        listOf("最近压力有点高", "· 学业", "可以找 你信任的人：TA 了解你最近的状态").forEach { find(it) }
        find("聊天：考试压力好大", substring = true)
        // This lambda re-reads on each call, because held returns a fresh copy of the list every
        // time.
        val alert = { held("stress_alerts").last() }
        // Opening the report must stamp viewed_at on the stored alert.
        rule.waitUntil(15_000) { alert().has("viewed_at") }

        find("它影响了你的哪些方面？").performTextInput("睡眠变差")
        find("你打算怎样应对？").performTextInput("早点睡")
        tap("保存自我检查")
        // The whole object is compared as a string, so key order and any extra key would fail the
        // check.
        rule.waitUntil(15_000) { alert().optJSONObject("self_check")?.toString() == "{\"impact\":\"睡眠变差\",\"coping\":\"早点睡\"}" }

        tap("安排回访")
        find("已安排明天回访。")
        // The next day comes: the stand-in's follow-up falls due.
        alert().getJSONObject("follow_up").put("due", LocalDate.now(ZoneId.of("Asia/Shanghai")).toString())
        tap("刷新最新提醒")
        find("昨天提到的压力，今天感觉怎么样？")
        find("回访已到，刷新查看")
        tap("好些了")
        find("真好，比刚才轻一些了", substring = true)

        tap("接受建议")
        find("已接受这个建议。")
        rule.waitUntil(15_000) { alert().getString("status") == "accepted" }

        tap("打开支持圈")
        find("可信联系人")
        rule.onNodeWithContentDescription("返回").performClick()
        find("压力提醒报告")

        // Dismissing returns to the chat input. The status is then read without waiting, because
        // find has already waited for Home.
        tap("谢谢，我现在还好")
        find("和小鸭说说…")
        assertEquals("dismissed", alert().getString("status"))
    }

    @Test
    fun dataToolsDemoTrendExportClearAndOnboarding() {
        rule.skipToHome()
        val now = System.currentTimeMillis()
        // One record is saved locally now, and another is synced straight to the server 40 ×
        // 86,400,000 ms (40 days) earlier. The seven-day trend therefore sees one record, and the
        // full export sees two.
        LocalRecordRepository(context).save(RecordDraft("r-new", RecordMode.TEXT, now, "saved", "论文deadline快到了，焦虑到崩溃"))
        runBlocking { ReviewApiClient().syncRecords(device, listOf(RecordDraft("r-old", RecordMode.TEXT, now - 40 * 86_400_000L, "saved", "散步"))) }

        openProfileRow("数据导出")
        tap("生成考试周演示")
        // The exam-week demo must add exactly seven records whose ids start with demo-exam.
        rule.waitUntil(15_000) { held("records").count { it.optString("id").startsWith("demo-exam") } == 7 }
        openProfileRow("数据导出")
        tap("生成示例演示")
        find("示例记录已加入成长回望。")
        assertEquals(3, held("records").count { it.optString("id").startsWith("demo-example") })
        tap("清除演示数据")
        find("演示数据已清除。")
        // Only demo-flagged records go; the two real ones remain for the export below.
        assertTrue(held("records").none { it.optBoolean("demo") })

        tap("查看最近 7 天趋势（不自动切换 AI）")
        find("近7天出现较明显的压力线索")
        // Only the new record falls inside seven days, so this shows one record and one analysable
        // day.
        find("1 条生活记录 · 0 条用户对话 · 1 天可分析")
        find("记录：论文deadline快到了", substring = true)
        tap("查看提醒报告")
        find("压力提醒报告")
        tap("返回")
        find("数据工具")

        tap("导出日期范围")
        find("已导出 1 条记录（", substring = true)
        tap("导出全部历史")
        find("已导出 2 条记录：", substring = true)
        // The file sits under external files, or the internal files folder when that is null, and
        // is named with today's date in the JVM's default zone.
        val export = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports/history-all-${LocalDate.now()}.json")
        assertEquals(2, JSONObject(export.readText()).getJSONArray("records").length())

        tap("清空当前设备历史")
        find("清空当前设备历史？")
        tap("确认清空")
        find("已清空当前设备的云端历史。")
        // Clearing the history empties both the records and the stress alerts held for this
        // device.
        assertTrue(held("records").isEmpty() && held("stress_alerts").isEmpty())

        tap("重新填写引导问题")
        find("跳过")
    }

    @Test
    fun experienceSurveyPagesDraftAndSubmit() {
        rule.skipToHome()
        openProfileRow("评价与建议")
        tap("不到一周")
        // Five features are tapped, so the last one hits the four-item limit message.
        listOf("和小鸭聊天", "生活记录", "成长回望", "社区", "压力提醒").forEach { tap(it) }
        find("这题最多选择4项")
        // Picking this option replaces the earlier picks, and chat and record then replace it,
        // which leaves features as exactly chat and record.
        tap("都没怎么用")
        tap("和小鸭聊天")
        tap("生活记录")
        tap("下一页")
        find("第 2 / 3 页", substring = true)
        // Page two only offers features picked on page one, so the community option is gone.
        assertTrue(rule.onAllNodes(hasText("社区")).fetchSemanticsNodes().isEmpty())
        tap("说不清")
        tap("生活记录")
        tap("更有信心")
        tap("下一页")
        tap("愿意")
        find("选答，最多500字").performTextInput("希望多一些提醒")
        tap("提交")
        // Submitting without ticking consent is refused.
        find("请先勾选同意发送本次回答")

        tap("返回")
        openProfileRow("评价与建议")
        // Leaving and reopening restores the draft on its last page with the typed suggestion.
        find("第 3 / 3 页", substring = true)
        find("希望多一些提醒")
        // The matcher argument overrides the empty text, so this clicks the first enabled
        // toggleable node, the consent box.
        find("", matcher = isToggleable()).performClick()
        tap("提交")
        find("已提交，服务器记录时间：", substring = true)
        assertEquals("1.0", held("stress_feedback").single().getString("app_version"))
        val answers = held("stress_feedback").single().getJSONObject("answers")
        assertEquals("""["chat","record"]""", answers.getJSONArray("features").toString())
        assertEquals("""["record"]""", answers.getJSONArray("helpful_features").toString())
        assertEquals("希望多一些提醒", answers.getJSONArray("suggestion").getString(0))
        // A successful submit removes the saved draft answers.
        assertFalse(context.getSharedPreferences("experience_feedback_draft", 0).contains("answers"))
    }

    @Test
    fun surveyDropsAnswersWhoseConditionNoLongerHolds() {
        val prefs = context.getSharedPreferences("survey_rules", 0)
        val answers = mutableStateOf(mapOf<String, List<String>>())
        val error = mutableStateOf("")
        val identity = mutableStateOf(mapOf<String, String>())
        val questions = experienceSurveyQuestions
        fun pick(id: String, option: String) =
            ExperienceFeedbackChipSelection(questions.first { it.id == id }, answers, questions, error, prefs, mutableIntStateOf(1), identity)(option)
        pick("features", "chat")
        pick("features", "record")
        pick("helpful_features", "chat")
        pick("helpful_features", "record")
        // Tapping chat again deselects it, and helpful_features keeps only options still picked
        // under features.
        pick("features", "chat")
        assertEquals(listOf("record"), answers.value["helpful_features"])
        // Choosing none clears features, so helpful_features loses its condition and is removed
        // entirely.
        pick("features", "none")
        assertFalse("helpful_features" in answers.value)
        assertEquals("""["none"]""", JSONObject(prefs.getString("answers", null)!!).getJSONArray("features").toString())
        // Picking an answer must also assign a draft id.
        assertTrue(identity.value["draft_id"].orEmpty().isNotBlank())
    }

    @Test
    fun rejectedSurveyDraftIsDroppedButAnUnsentOneKept() {
        connectDevice()
        val prefs = context.getSharedPreferences("experience_feedback_draft", 0)
        val (pending, received, error) = List(3) { mutableStateOf<String?>(null) }
        fun send(payload: String) {
            // The payload is stored as pending in both preferences and state before sending, as
            // the screen does.
            prefs.edit().putString("pending", payload).commit()
            pending.value = payload
            runBlocking { submitFeedback(payload, prefs, received, pending, error) {} }
        }
        // The server rejects an empty features list, and that rejection discards the draft instead
        // of keeping it for retry.
        send("""{"survey_version":"experience-v1","consent":true,"answers":{"features":[]}}""")
        assertTrue(pending.value == null && !prefs.contains("pending") && error.value == "问卷内容无效，草稿已作废。")

        // The endpoint now points at loopback port 1 instead of the stub. The send fails to
        // connect, and the draft and pending payload must survive.
        System.setProperty("confidence.server", "http://127.0.0.1:1")
        send("""{"survey_version":"experience-v1","consent":true,"answers":{"features":["chat"]}}""")
        assertTrue(pending.value != null && prefs.contains("pending") && received.value == null && error.value != null)
    }

    @Test
    fun stressClientMapsErrorsAndOptionalParts() {
        val device = connectDevice()
        val api = StressApiClient(System.getProperty("confidence.server") + "/")
        runBlocking {
            // With no alert yet, active returns null instead of throwing.
            assertNull(api.active(device))
            // Unknown id 99 becomes an exception carrying the server's not-found message.
            assertEquals("没有找到这条压力提醒", runCatching { api.detail(device, 99) }.exceptionOrNull()?.message)
            ReviewApiClient().syncRecords(device, listOf(RecordDraft("r1", RecordMode.TEXT, System.currentTimeMillis(), "saved", "加班失眠，压力好大")))
            val alert = api.scheduleFollowUp(device, api.refresh(device)!!.id)
            // A follow-up scheduled just now is not due, so no proactive check-in is built.
            assertNull(ProactiveCheckInBuilder.build(alert, scheduledForChinaTime = true))
            // A blank impact is stored as null, while a real coping text is kept.
            val checked = api.submitSelfCheck(device, alert.id, " ", "散步")
            assertTrue(checked.selfCheckImpact == null && checked.selfCheckCoping == "散步")

            val raw = cloudJson("GET", "/api/v1/stress-alerts/${alert.id}")
            raw.getJSONObject("follow_up").remove("ready")
            // The parser fails when follow_up lacks its ready field, instead of defaulting it.
            assertTrue(runCatching { parseStressAlert(raw) }.isFailure)
        }
    }
}
