/*
 * Drives the app under Robolectric with native graphics against a local server created per test,
 * covering the Growth tab, the weekly report and clip studio, the two Glance widgets, and the
 * review client and journey store used directly. Each test calls skipToHome first and then seeds
 * data through the same repositories the app uses (saveRecord, sendChat), so the screens read real
 * local and server state. The scrollTo and tapInList helpers poll for up to 15 s because lists
 * fill asynchronously. The After hook stops the server at the end of every test.
 */
package com.zensara.confidence_agent

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.preferences.OnboardingStore
import com.zensara.confidence_agent.data.preferences.ProfileJourneyStore
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.ChatRepository
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.ReviewCacheStore
import com.zensara.confidence_agent.widget.MonthlyFootprintWidget
import com.zensara.confidence_agent.widget.TodayGrowthWidget
import com.zensara.confidence_agent.widget.WidgetPrivacyStore
import com.zensara.confidence_agent.widget.WidgetUpdater
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Growth tab, weekly report, video studio and home-screen widgets against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrowthTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test starts its own
     * server here.
     */
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    /**
     * This is a getter rather than a stored value, so each use asks ApplicationProvider again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is read once per test instance, so the date-based assertions below assume the test does
     * not run across midnight.
     */
    private val today = LocalDate.now()
    /**
     * Where the UI shows this text as a clue or a widget line, it appears without the final full
     * stop, which is why several lookups use trimEnd('。').
     */
    private val exam = "今天考试很顺利，开心。"
    private val chat = "今天和朋友聊了很久，心里轻松多了"

    /** Saves a record as the Record tab does: kept locally, synced unless [offline], review cache marked dirty. */
    private fun saveRecord(text: String, offline: Boolean = false, audioPath: String? = null): RecordDraft {
        // A random id keeps repeated saves from colliding. Status and audio path go into the draft
        // exactly as given.
        val record = RecordDraft(UUID.randomUUID().toString(), RecordMode.TEXT, System.currentTimeMillis(), "saved", text, audioPath)
        LocalRecordRepository(context).save(record)
        // With offline set, no sync happens and the record exists only locally. The second test
        // relies on this and still expects the record to be counted as a clue.
        if (!offline) runBlocking { ReviewApiClient().syncRecords(DeviceIdStore(context).get(), listOf(record)) }
        ReviewCacheStore(context).markDirty()
        return record
    }

    /**
     * Blocks until the repository returns. The tests count this message as one growth clue, so
     * sendChat plus one saveRecord gives the expected 2.
     */
    private fun sendChat() = runBlocking { ChatRepository(context).send(chat) }

    /** Scrolls the screen's list to [text], waiting until it is there. */
    private fun scrollTo(text: String) =
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * Scrolling first makes sure the node is composed and in view before the click.
     */
    private fun tapInList(text: String) {
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Waiting on the clue-count sentence both confirms that the tab has loaded and checks the
     * count. The match is a substring because the number sits inside a longer sentence.
     */
    private fun openGrowthTab(clues: Int) {
        rule.onNodeWithText("成长").performClick()
        rule.waitForText("留下了 $clues 条成长线索", substring = true)
    }

    @Test
    fun growthOpensRecordEntryConversationSourceAndDayToRecord() {
        rule.skipToHome()
        sendChat()
        saveRecord(exam)
        openGrowthTab(2)
        // The record clue opens the record editor, and the editable field must hold the full text,
        // full stop included.
        tapInList(exam.trimEnd('。'))
        rule.waitForText("编辑记录")
        rule.onNode(hasSetTextAction() and hasText(exam)).assertExists()
        // Each tap navigates away from the tab, so the test returns to Growth before trying the
        // next source.
        rule.onNodeWithText("成长").performClick()
        tapInList(chat)
        // The chat clue leaves the Growth screen. The test waits until the review heading has
        // gone, then checks that the message is shown.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("成长回望").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText(chat)[0].assertIsDisplayed()
        rule.onNodeWithText("成长").performClick()
        // One tap on ‹. The date asserted at the end shows that the day reached is the Monday of
        // the previous week.
        tapInList("‹")
        scrollTo("去记录")
        // Several nodes carry this text, so [0] picks the first.
        rule.onAllNodesWithText("去记录")[0].performClick()
        rule.waitForText("记录此刻")
        // with(MONDAY) moves back to this week's Monday (or stays put on a Monday), and then one
        // week is subtracted. For example, a Thursday gives the Monday ten days earlier.
        val monday = today.with(DayOfWeek.MONDAY).minusWeeks(1)
        // The two spaces between the date and the weekday must match the screen's label exactly.
        rule.onNodeWithText("${monday.monthValue}月${monday.dayOfMonth}日  星期一").assertExists()
    }

    @Test
    fun growthShowsWeekAndMonthReviewsSyncsOfflineRecordRefreshesWidgetsAndKeepsReviewWhenOffline() {
        rule.skipToHome()
        // Widgets get no snapshot until this is allowed (see the widget test), so permission is
        // granted before any data is saved.
        WidgetPrivacyStore(context).setAllowed(true)
        sendChat()
        saveRecord(exam)
        // This record is never synced, yet it is counted: 3 clues, and it is listed by its text.
        saveRecord("晚上复习了两个小时，有点紧张。", offline = true)
        openGrowthTab(3)
        rule.onNodeWithText("本周回望").assertIsDisplayed()
        scrollTo("成长线索 · 3")
        scrollTo("晚上复习了两个小时，有点紧张")
        // The widget snapshot updates after the tab loads, not at once, hence the poll. A count of
        // 3 shows that the offline record reaches the widgets too.
        rule.waitUntil(15_000) { WidgetPrivacyStore(context).snapshot()?.todayCount == 3 }
        // Switches the review to the month view, whose heading carries the current month number.
        tapInList("本月")
        rule.waitForText("${today.monthValue}月回望")
        scrollTo("每周回望")
        scrollTo("这一周")
        // With the server stopped, the refresh fails. The screen must keep the last month review
        // and add a notice rather than clear it.
        server.stop()
        tapInList("刷新")
        rule.waitForText("正在显示上次回望，本次更新暂时失败。")
        rule.onNodeWithText("${today.monthValue}月回望").assertExists()
    }

    @Test
    fun weeklyReportOpensVideoStudioThatMakesSavesAndSharesTheClip() {
        rule.skipToHome()
        saveRecord(exam)
        openGrowthTab(1)
        tapInList("查看周报")
        rule.waitForText("成长周报")
        rule.onNodeWithText("本周回望").assertExists()
        scrollTo("${today.monthValue}月${today.dayOfMonth}日")
        scrollTo("原始记录")
        scrollTo(exam)
        tapInList("做一支成长小片")
        // With a single record, both counts are 1: clues cited by the review and clues that go
        // into the clip.
        rule.waitForText("回望引用了 1 条线索，这里的 1 条会放进小片。")
        tapInList("生成成长小片")
        rule.waitForText("成长小片已生成。")
        val activity = shadowOf(rule.activity)
        // Each save tap launches a picker for a result. The shadow activity answers it with [uri]
        // and RESULT_OK, as if the user had picked that location.
        fun saveTo(uri: Uri) {
            tapInList("保存副本")
            // Idling first ensures the picker launch has been recorded before
            // nextStartedActivityForResult is read.
            rule.waitForIdle()
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // No output stream is registered for this URI, so the write fails and the app asks the
        // user to choose again.
        saveTo(Uri.parse("content://nowhere/clip.mp4"))
        rule.waitForText("保存失败，请重新选择位置。")
        val picked = Uri.parse("content://documents/copy.mp4")
        // Registering the stream sends everything the app writes to [picked] into memory, where
        // the test can read it.
        val copy = ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(picked, it) }
        saveTo(picked)
        rule.waitForText("成长小片副本已保存。")
        rule.onNodeWithText("保存失败，请重新选择位置。").assertDoesNotExist()
        // Read as UTF-8, the copied bytes contain the clue text, which shows that the copy holds
        // the generated clip data.
        assertTrue(copy.toString(Charsets.UTF_8).contains(exam.trimEnd('。')))
        tapInList("分享到社区")
        // After sharing, the only requirement is that the shared clip entry can be scrolled to.
        scrollTo("我的成长小片")
    }

    /** Draws [widget] as a launcher would and reads the texts of its views. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun drawn(widget: GlanceAppWidget): List<String> {
        // Walks the view tree depth-first and collects TextView texts in child order. Other leaf
        // views add nothing.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // compose renders the Glance content to RemoteViews at a fixed 300×200 dp size.
        // RemoteViews.apply then inflates them into real views under a FrameLayout parent, as an
        // app-widget host would.
        return texts(runBlocking { widget.compose(context, size = DpSize(300.dp, 200.dp)) }.apply(context, FrameLayout(context)))
    }

    @Test
    fun widgetsShowGrowthOnlyWhenAllowedAndPreferThePickedRecord() {
        rule.skipToHome()
        val privacy = WidgetPrivacyStore(context)
        val record = saveRecord(exam)
        // Refreshing while widgets are not allowed leaves the snapshot null, so both widgets show
        // only their permission hint.
        runBlocking { WidgetUpdater.refreshGrowthWidgets(context) }
        assertNull(privacy.snapshot())
        assertEquals(listOf("今日成长", "在「我的 · 隐私与权限」中允许后，这里会显示今天的成长。"), drawn(TodayGrowthWidget()))
        assertEquals(listOf("本月足迹", "在「我的 · 隐私与权限」中允许后，这里会显示本月的足迹。"), drawn(MonthlyFootprintWidget()))
        privacy.setAllowed(true)
        // Allowing creates a snapshot at once, but it counts 0 records until the Growth tab has
        // loaded.
        assertEquals(0, privacy.snapshot()!!.todayCount)
        openGrowthTab(1)
        rule.waitUntil(15_000) { privacy.snapshot()!!.todayCount == 1 }
        // Without a picked record, the today widget shows the clue with its full stop trimmed.
        assertEquals(listOf("今日成长", "今天 1 条成长线索", exam.trimEnd('。')), drawn(TodayGrowthWidget()))
        assertEquals(
            listOf("${today.monthValue} 月足迹", "留下足迹 1 天：${today.dayOfMonth}", exam.trimEnd('。')),
            drawn(MonthlyFootprintWidget()),
        )
        // Once the record is picked by id, the third line becomes the full record text, full stop
        // included.
        privacy.selectTodayRecord(record.id)
        assertEquals(exam, drawn(TodayGrowthWidget())[2])
    }

    @Test
    fun reviewClientKeepsAudioLocalAndCarriesServerErrorDetail() {
        rule.skipToHome()
        val device = DeviceIdStore(context).get()
        val api = ReviewApiClient()
        // A voice draft that carries a local audio file path.
        val draft = RecordDraft("r1", RecordMode.VOICE, System.currentTimeMillis(), "saved", exam, "/local/a.wav")
        // single() requires exactly one synced entry back, and its clientId must echo the draft
        // id.
        val synced = runBlocking { api.syncRecords(device, listOf(draft)) }.single()
        assertEquals(draft.id, synced.clientId)
        val copy = runBlocking { api.record(device, synced.serverId) }
        assertEquals(exam, copy.text)
        // Fetching the record back returns the text but no audio path, so the local path is not
        // carried by the server copy.
        assertNull(copy.audioPath)
        // An id 99 past the synced one is expected to be absent. The client throws, and the
        // exception message is the server's error detail.
        val missing = runCatching { runBlocking { api.record(device, synced.serverId + 99) } }.exceptionOrNull()
        assertEquals("没有找到这条记录", missing?.message)
        // An empty clue list is refused, again with the server's detail as the exception message.
        val noClip = runCatching { runBlocking { api.growthClip(device, emptyList(), File(context.cacheDir, "c.mp4")) } }
        assertEquals("没有可用于小片的线索", noClip.exceptionOrNull()?.message)
    }

    @Test
    fun journeyKeepsEventSourcesAndDropsSnapshotsOfVanishedEvents() {
        rule.skipToHome()
        sendChat()
        val record = saveRecord(exam)
        val events = runBlocking { ReviewApiClient().events(DeviceIdStore(context).get(), true) }
        // single with a predicate fails unless exactly one event of each kind exists.
        val recordEvent = events.single { it.kind == "record" }
        val chatEvent = events.single { it.kind == "chat" }
        OnboardingStore(context).saveProfile(UserProfile())
        val journey = ProfileJourneyStore(context)
        // The map links the server record id to the local record id. The record moment's source
        // therefore names the local id, while the chat moment's source names the message id.
        journey.reconcile(events, mapOf(recordEvent.recordId!! to record.id))
        assertEquals("record:${record.id}", journey.moments()[recordEvent.id]?.source)
        assertEquals("chat:${chatEvent.messageId}", journey.moments()[chatEvent.id]?.source)
        // The latest history entry must cite the record event among its sources.
        assertTrue(recordEvent.id in journey.history().last().sourceEventIds)
        // Reconciling with only the chat event must remove every trace of the record event.
        // History keeps its entries, but none cite that event, and only the chat moment remains.
        journey.reconcile(listOf(chatEvent), emptyMap())
        assertTrue(journey.history().isNotEmpty() && journey.history().none { recordEvent.id in it.sourceEventIds })
        assertEquals(setOf(chatEvent.id), journey.moments().keys)
    }
}
