/*
 * Drives the Profile tab and the memory center through the running app under Robolectric, against
 * a stub server started for each test. Most tests begin with openProfile, which skips onboarding
 * to home, taps the "我的" tab and waits for its "强制刷新" row, so every later step assumes that screen
 * is showing. Checks mix UI waits with direct reads of the app's own stores and repositories
 * (LocalRecordRepository, WidgetPrivacyStore, OnboardingStore, ProfileJourneyStore,
 * DeviceIdStore). They also read the stub server's per-device chat state, which shows that a UI
 * action reached storage or the network and not just the screen.
 */
package com.zensara.confidence_agent

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.model.ProfileValue
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.preferences.OnboardingStore
import com.zensara.confidence_agent.data.preferences.ProfileJourneyStore
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.DataManagementRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.widget.WidgetPrivacyStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The Profile tab (settings rows, dialogs, voice, refresh) and the memory center, driven from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Declared before the rule, so the stub is running by the time the rule launches the app; stop
     * shuts it down after each test.
     */
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun openProfile() {
        rule.skipToHome()
        tab("我的")
        // Waiting for "强制刷新" confirms the profile screen has been composed before any row lookup.
        rule.waitForText("强制刷新")
    }

    private fun tab(label: String) = rule.onNodeWithText(label).performClick()

    /**
     * Rows lower in the settings list may lie off screen, so each one is scrolled into view before
     * the click.
     */
    private fun row(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    /** Scrolls the memory center (or home chat) list to the text. */
    private fun scrollTo(text: String, substring: Boolean = false) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))

    /**
     * Goes through the activity's back dispatcher, as a system back press would, so the app's own
     * back handling decides where the press lands.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Reads the stub's "chat" state, creating an empty map on first access. Below it is keyed by
     * the DeviceIdStore id, and each value holds the JSON messages the stub received for that
     * device.
     */
    private fun chatOf(stub: StubServer) = stub.state("chat") { ConcurrentHashMap<String, MutableList<JSONObject>>() }

    /**
     * Opens each settings row in turn and closes it with that screen's own control, with each text
     * wait proving the right screen opened. The final wait on "强制刷新" shows that the last dialog
     * returned to the profile.
     */
    @Test
    fun settingsRowsOpenTheirTargets() {
        openProfile()
        row("记忆中心")
        rule.waitForText("我记住的你")
        // The memory center's back is a text button "‹ 返回", while the support circle's is an icon
        // found by content description, so the two need different lookups.
        rule.onNodeWithText("‹ 返回").performClick()
        row("支持圈")
        rule.waitForText("可信联系人")
        rule.onNodeWithContentDescription("返回").performClick()
        row("隐私与权限")
        rule.waitForText("允许桌面小组件展示成长内容")
        rule.onNodeWithText("完成").performClick()
        row("数据导出")
        rule.waitForText("数据工具")
        rule.onNodeWithText("返回").performClick()
        row("评价与建议")
        rule.waitForText("体验反馈")
        rule.onNodeWithText("返回").performClick()
        row("帮助与求助资源")
        // The help dialog must show the address the test JVM was given through the
        // "confidence.server" system property, i.e. the endpoint in use.
        rule.waitForText("当前使用：" + System.getProperty("confidence.server"))
        rule.onNodeWithText("关闭").performClick()
        rule.waitForText("强制刷新")
    }

    /**
     * Seeds three records directly in local storage: two saved ones, one of them a minute older,
     * and a draft. The test checks that the draft is never offered and that both picks reach
     * WidgetPrivacyStore.
     */
    @Test
    fun privacyDialogAllowsWidgetsAndPicksSavedRecords() {
        openProfile()
        val records = LocalRecordRepository(app)
        val now = System.currentTimeMillis()
        records.save(RecordDraft("r-run", RecordMode.TEXT, now, "saved", "今天跑步"))
        records.save(RecordDraft("r-book", RecordMode.TEXT, now - 60_000, "saved", "读完一本书"))
        records.save(RecordDraft("r-draft", RecordMode.TEXT, now, "draft", "草稿内容"))
        row("隐私与权限")
        rule.waitForText("未允许时，小组件只显示提示，不展示任何成长内容。")
        // The draft's text must not appear anywhere in the dialog, even before widgets are
        // allowed.
        assertTrue(rule.onAllNodesWithText("草稿内容", substring = true).fetchSemanticsNodes().isEmpty())
        // Only the toggle inside the dialog is matched, so the click can't land on a toggle of the
        // profile screen behind it.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        // Allowed: the preview shows the newest saved record for today and for the month.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("今天跑步").fetchSemanticsNodes().size == 2 }
        // Tapping the first "· 读完一本书" option makes that record the preview in one slot, giving one
        // exact-text match. Tapping the second makes it the preview in the other slot too, so both
        // slots end on r-book, as the store checks below confirm.
        rule.onAllNodesWithText("· 读完一本书", substring = true)[0].performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("读完一本书").fetchSemanticsNodes().size == 1 }
        rule.onAllNodesWithText("· 读完一本书", substring = true)[1].performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("读完一本书").fetchSemanticsNodes().size == 2 }
        // Reading the choices back from the store proves that the dialog saved them, not only
        // showed them.
        val store = WidgetPrivacyStore(app)
        assertTrue(store.isAllowed())
        assertEquals("r-book", store.selectedTodayRecordId())
        assertEquals("r-book", store.selectedMonthRecordId())
        rule.onNodeWithText("完成").performClick()
    }

    /**
     * A second stub on its own port is the switch target; it is stopped in finally so a failed
     * assertion can't leave it running.
     */
    @Test
    fun helpDialogSwitchesServerAndNextCallsGoThere() {
        val second = StubServer()
        val secondUrl = "http://127.0.0.1:${second.start()}"
        try {
            openProfile()
            row("帮助与求助资源")
            rule.waitForText("当前使用：" + System.getProperty("confidence.server"))
            // An address with a non-http scheme is refused with the message below, and the field
            // stays editable for the next try.
            rule.onNode(hasSetTextAction()).performTextReplacement("ftp://elsewhere")
            rule.onNodeWithText("保存地址").performClick()
            rule.waitForText("地址需以 http:// 或 https:// 开头")
            // The trailing slash is typed on purpose: the confirmation expects secondUrl without
            // it, so saving strips it.
            rule.onNode(hasSetTextAction()).performTextReplacement("$secondUrl/")
            rule.onNodeWithText("保存地址").performClick()
            rule.waitForText("已切换到：$secondUrl")
            rule.onNodeWithText("关闭").performClick()
            // The next call reaches the second server, which doesn't know the device: the app connects there anew.
            rule.onNodeWithText("强制刷新").performScrollTo().performClick()
            rule.waitForText("想聊什么都可以和小鸭说。")
            runBlocking { ChatRepository(app).send("换了服务器之后") }
            // Both stubs are checked under the same device id; the second holding the message and
            // the first not proves the call followed the new address.
            val device = DeviceIdStore(app).get()
            assertTrue(chatOf(second)[device].orEmpty().any { it.optString("text") == "换了服务器之后" })
            assertTrue(chatOf(server)[device].orEmpty().none { it.optString("text") == "换了服务器之后" })
        } finally {
            second.stop()
        }
    }

    /**
     * Clicks the profile screen's single toggle, sets the first slider to 1.5 and recreates the
     * activity. After the reload, the rate label must still read 1.5 and the toggle must read off.
     */
    @Test
    fun voicePreferencesAreSavedAndShownAfterReload() {
        openProfile()
        rule.onNode(isToggleable()).performClick()
        // SetProgress is invoked through semantics with 1.5f as the target; index 0 takes the
        // first slider if there are several.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        rule.waitForText("语速 1.5")
        // recreate destroys and rebuilds the activity, so the label and toggle must come back from
        // saved preferences rather than from in-memory state.
        rule.activityRule.scenario.recreate()
        rule.waitForText("语速 1.5")
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun forceRefreshReloadsTheChatFromTheServer() {
        openProfile()
        // Sent straight through ChatRepository rather than the UI; home must still list it before
        // the server deletion below.
        runBlocking { ChatRepository(app).send("周末去爬山了") }
        tab("首页")
        scrollTo("周末去爬山了")
        // The server forgets the chat; home keeps showing it until the profile's force refresh.
        runBlocking { DataManagementRepository().delete(DeviceIdStore(app).get()) }
        tab("我的")
        rule.onNodeWithText("强制刷新").performScrollTo().performClick()
        rule.waitForText("已刷新，最新内容会显示在各页面")
        tab("首页")
        // Succeeds once scrolling to the message fails, i.e. home no longer lists it; runCatching
        // turns the missing node into a failed result instead of a thrown error.
        rule.waitUntil(15_000) { runCatching { scrollTo("周末去爬山了") }.isFailure }
    }

    /**
     * Edits two answers and fills a third, then saves and checks certainty values in
     * OnboardingStore. It then reopens the memory center to see the saved values, and follows its
     * links to the support circle and back through onboarding.
     */
    @Test
    fun memoryCenterEditsProfileKeepsHistoryAndOpensSupportCircleAndOnboarding() {
        openProfile()
        val store = OnboardingStore(app)
        // Both seeded answers carry 0.6, so the check below can tell edited fields (1.0) from
        // untouched ones.
        store.saveProfile(UserProfile(preferredName = ProfileValue("小林", 0.6), mainChallenge = ProfileValue("早起", 0.6)))
        row("记忆中心")
        // The name field is found by its current text "小林"; the age field by "孩子年龄" together with
        // an editable-text action.
        rule.onNodeWithText("小林").performTextReplacement("阿林")
        rule.onNode(hasSetTextAction() and hasText("孩子年龄")).performTextReplacement("暂不透露")
        scrollTo("支持我的人")
        rule.onNode(hasSetTextAction() and hasText("支持我的人")).performTextReplacement("妈妈")
        scrollTo("保存修改")
        rule.onNodeWithText("保存修改").performClick()
        scrollTo("已保存，之后的对话会记住这些。")
        // Edited answers are kept with certainty 1.0 ("暂不透露" as the decline value); untouched ones stay as they were.
        val saved = store.loadProfile()!!
        assertEquals(ProfileValue("阿林", 1.0), saved.preferredName)
        assertEquals(ProfileValue("prefer_not_to_say", 1.0), saved.ageRange)
        assertEquals(ProfileValue("早起", 0.6), saved.mainChallenge)
        // The greeting shown after going back already uses the edited name "阿林".
        back()
        rule.waitForText("你好，阿林")
        row("记忆中心")
        rule.waitForText("阿林")
        rule.waitForText("暂不透露")
        scrollTo("妈妈")
        // Reopened, the memory center shows every saved value, including "妈妈" and "称呼：阿林" further
        // down the list.
        scrollTo("称呼：阿林")
        scrollTo("打开支持圈")
        rule.onNodeWithText("打开支持圈").performClick()
        rule.waitForText("可信联系人")
        rule.onNodeWithContentDescription("返回").performClick()
        scrollTo("重新回答引导问题")
        // Re-answering onboarding and then skipping it lands back in the memory center, shown by
        // "我记住的你".
        rule.onNodeWithText("重新回答引导问题").performClick()
        rule.waitForText("跳过")
        rule.onNodeWithText("跳过").performClick()
        rule.waitForText("我记住的你")
    }

    /**
     * Seeds a local record and a sent chat message and lets the growth tab tie both to moments. It
     * then follows each source link from the memory center: the record opens the record editor,
     * and the conversation opens home at that message.
     */
    @Test
    fun memoryCenterOpensRecordAndConversationSources() {
        openProfile()
        OnboardingStore(app).saveProfile(UserProfile(preferredName = ProfileValue("小林", 1.0)))
        LocalRecordRepository(app).save(RecordDraft("r-walk", RecordMode.TEXT, System.currentTimeMillis(), "saved", "傍晚散步，和朋友聊了很久"))
        runBlocking { ChatRepository(app).send("明天考试，复习到很晚") }
        tab("成长")
        // Growth's refresh syncs the record and ties both clues to their sources; tap 刷新 until it has.
        rule.waitUntil(30_000) {
            // True only once two moments exist; otherwise it taps 刷新 if it is enabled and yields
            // false, with runCatching absorbing a disabled or missing button, so waitUntil keeps
            // polling for up to 30 seconds.
            ProfileJourneyStore(app).moments().size == 2 ||
                runCatching { rule.onNodeWithText("刷新").assertIsEnabled().performClick() }.let { false }
        }
        tab("我的")
        row("记忆中心")
        scrollTo("来自记录：傍晚散步", substring = true)
        // The text may match more than one node, so the first is taken; it opens the record editor
        // with the saved text.
        rule.onAllNodesWithText("来自记录：傍晚散步", substring = true)[0].performClick()
        rule.waitForText("写一句、说一句或拍一张，留下今天的自己。")
        rule.waitForText("傍晚散步，和朋友聊了很久")
        // Back from the record editor returns to the memory center, not to the profile.
        back()
        rule.waitForText("我记住的你")
        scrollTo("来自对话：明天考试", substring = true)
        rule.onAllNodesWithText("来自对话：明天考试", substring = true)[0].performClick()
        // Home, brought to the message the moment came from.
        rule.waitForText("明天考试，复习到很晚")
        // Beyond the text existing, assertIsDisplayed checks that home scrolled the message into
        // view.
        rule.onNodeWithText("明天考试，复习到很晚").assertIsDisplayed()
    }
}
