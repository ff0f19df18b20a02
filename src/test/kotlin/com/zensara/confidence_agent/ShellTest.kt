/*
 * Tests the app shell from launch, using ActivityScenario directly so that each test controls the
 * intent and the moment of launch; some tests never launch at all. A stub server is started per
 * test, and stop closes the scenario before stopping the stub. Some tests point the
 * "confidence.server" system property at an unused port and back to imitate an unreachable server.
 * Others call ServerEndpoint, CloudAccess, ExternalDestination and OnboardingStore directly to
 * check credentials, intent parsing and onboarding state without the UI.
 */
package com.zensara.confidence_agent

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zensara.confidence_agent.data.model.ProfileValue
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.model.UserProfile
import com.zensara.confidence_agent.data.preferences.OnboardingStore
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.remote.CloudAccess
import com.zensara.confidence_agent.data.remote.checkedResponseCode
import com.zensara.confidence_agent.data.remote.openAuthorizedConnection
import com.zensara.confidence_agent.ui.AppDestination
import com.zensara.confidence_agent.ui.ExternalDestination
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app shell: cloud connect, onboarding, tabs and back, and tabs asked for by launch intents. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val server = startStub()
    /**
     * Read before any test changes the property, so it can be restored.
     */
    private val serverUrl = System.getProperty("confidence.server")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Nullable so that stop also works for tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set inside onActivity on launch; tests that never launch must not touch it.
     */
    private lateinit var activity: MainActivity

    @get:Rule
    val rule = emptyRule()

    @After
    fun stop() {
        scenario?.close()
        server.stop()
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /**
     * Also requires Role.Tab, because the same label can appear as ordinary text on a page.
     */
    private fun tab(label: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * runOnIdle waits for the UI to settle and then presses back on the main thread.
     */
    private fun back() = rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }

    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun connectShowsErrorUntilExplicitRetryReachesTheServer() {
        // Binding port 0 picks a free port, and closing the socket leaves it with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("confidence.server", "http://127.0.0.1:$closedPort")
        launch()
        rule.waitForText("暂时无法连接云端，请检查网络后重试")
        // The failed connect leaves the shared CloudAccess.authorized flag false.
        assertFalse(CloudAccess.authorized.value)
        System.setProperty("confidence.server", serverUrl)
        // After the address is restored, tapping 重试连接 reaches the stub and authorized turns true.
        rule.onNodeWithText("重试连接").performClick()
        rule.waitForText("慢慢长成自己的样子")
        assertTrue(CloudAccess.authorized.value)
    }

    @Test
    fun onboardingFinishSavesTheChosenTagsAndHomeGreetsByName() {
        launch()
        // "1 / 2" marks the first of the two onboarding pages.
        rule.waitForText("1 / 2")
        rule.onNodeWithText("孕期").performClick()
        rule.onNodeWithText("试管").performClick() // a second answer joins the first
        scrollTo("暂不透露")
        rule.onNodeWithText("暂不透露").performClick()
        scrollTo("再补充一点信息吗？")
        rule.onNodeWithText("再补充一点信息吗？").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        // Typed with spaces around it; the saved name below is "小鱼" without them.
        rule.onNode(hasSetTextAction()).performTextInput(" 小鱼 ")
        rule.onNodeWithText("下一步").performClick()
        rule.waitForText("完成，进入首页")
        back() // system back on page two returns to page one, keeping the choices
        rule.waitForText("下一步")
        rule.onNodeWithText("下一步").performClick()
        scrollTo("先接住我")
        rule.onNodeWithText("先接住我").performClick()
        rule.onNodeWithText("完成，进入首页").performClick()
        rule.waitForText("你好，小鱼")
        val store = OnboardingStore(context)
        assertFalse(store.shouldShow())
        val profile = requireNotNull(store.loadProfile())
        assertEquals(ProfileValue("小鱼", 1.0), profile.preferredName)
        assertEquals(ProfileValue("prefer_not_to_say", 1.0), profile.gender)
        // Both life-stage choices are saved, joined with "、" in the order they were tapped.
        assertEquals("孕期、试管", profile.lifeStage.value)
        assertEquals("先接住我", profile.preferredSupportStyle.value)
        // A question left unanswered keeps the default ProfileValue().
        assertEquals(ProfileValue(), profile.mainChallenge)
        // Finishing onboarding writes exactly one history entry, with reason "引导问卷".
        assertEquals(listOf("引导问卷"), store.loadHistory().map { it.reason })
    }

    /**
     * Checks each tab's page, back from inner screens, and that a record opened from growth counts
     * as the Record tab yet returns to growth. It also checks that a tab asked for by a new intent
     * replaces an open report, and the double-back exit on home.
     */
    @Test
    fun tabsNavigateBackReturnsRecordToItsParentAndDoubleBackOnHomeExits() {
        launch()
        rule.skipToHome()
        rule.waitForText("你好，你")
        assertFalse(OnboardingStore(context).shouldShow())
        // Skipping onboarding stores no profile, and the greeting falls back to "你好，你".
        assertNull(OnboardingStore(context).loadProfile())
        // Each tab is paired with text found only on its page, matched as a substring.
        listOf("成长" to "成长回望", "社区" to "看看其他体验者的分享", "记录" to "记录此刻", "我的" to "强制刷新").forEach { (label, text) ->
            tab(label).performClick()
            rule.waitForText(text, substring = true)
        }
        rule.onNodeWithText("数据导出").performScrollTo().performClick()
        rule.waitForText("数据工具")
        // Back from data tools returns to the profile, and one more back returns home.
        back()
        rule.waitForText("强制刷新")
        back()
        rule.waitForText("想聊什么都可以和小鸭说。")

        tab("成长").performClick()
        rule.waitUntil(15_000) { runCatching { scrollTo("去记录") }.isSuccess }
        rule.onAllNodesWithText("去记录").onFirst().performClick()
        rule.waitForText("记录此刻")
        tab("记录").assertIsSelected()
        back()
        rule.waitForText("成长回望")
        back()
        rule.waitForText("想聊什么都可以和小鸭说。")

        rule.onNode(hasSetTextAction() and hasText("和小鸭说说…")).performTextInput("这周论文和复习压力很大，晚上失眠")
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitUntil(15_000) { runCatching { scrollTo("查看压力报告") }.isSuccess }
        rule.onNodeWithText("查看压力报告").performClick()
        rule.waitForText("压力提醒报告")
        back()
        rule.waitForText("和小鸭说说…")
        rule.waitUntil(15_000) { runCatching { scrollTo("查看压力报告") }.isSuccess }
        rule.onNodeWithText("查看压力报告").performClick()
        rule.waitForText("压力提醒报告") // a tab asked for by an intent closes the open report
        val growth = Intent(context, MainActivity::class.java).putExtra(ExternalDestination.EXTRA_DESTINATION, "GROWTH")
        // callActivityOnNewIntent hands the intent to the running activity as onNewIntent, as a
        // second launch would.
        rule.runOnIdle { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, growth) }
        rule.waitForText("成长回望")
        // Back from the growth tab opened by the intent goes home, not to the closed report.
        back()
        rule.waitForText("和小鸭说说…")
        assertFalse(activity.isFinishing)

        // The first back on home only shows the toast. Idling 2,100 ms moves the clock past the
        // exit window, so the next press shows the toast again, and only a prompt second press
        // finishes the activity.
        back()
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100)) // a press after the window starts a new one
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchIntentOpensRecordAndAsksForTheCamera() {
        // shadowOf needs the Application type to grant permissions, hence the cast.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // Onboarding is skipped before launch so that the intent can land on the Record tab.
        OnboardingStore(context).skip()
        launch(
            Intent(context, MainActivity::class.java)
                .putExtra(ExternalDestination.EXTRA_DESTINATION, "RECORD")
                .putExtra(ExternalDestination.EXTRA_RECORD_MODE, "PHOTO")
                .putExtra(ExternalDestination.EXTRA_OPEN_CAMERA, true),
        )
        rule.waitForText("记录此刻")
        tab("记录").assertIsSelected()
        // The camera request comes asynchronously; peek polls without consuming it, and the next
        // line then reads it.
        rule.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun launchExtrasWithoutAKnownDestinationAskForNothing() {
        fun parse(destination: String?, mode: String?) = ExternalDestination.fromIntent(
            Intent().putExtra(ExternalDestination.EXTRA_DESTINATION, destination).putExtra(ExternalDestination.EXTRA_RECORD_MODE, mode),
        )
        assertNull(ExternalDestination.fromIntent(null))
        assertNull(parse(null, "PHOTO"))
        assertNull(parse("SETTINGS", null))
        // A known destination with an unknown mode falls back to TEXT, and the absent camera flag
        // reads as false.
        assertEquals(ExternalDestination(AppDestination.RECORD, RecordMode.TEXT, false), parse("RECORD", "FILM"))
    }

    @Test
    fun credentialIsKeptAcrossStartsAndARefusedOneAsksToConnectAgain() {
        // Initialised first because status() below builds its URL from ServerEndpoint.current().
        ServerEndpoint.init(context)
        connectDevice()
        CloudAccess.init(context) // a later start reads the kept credential: no connect screen
        assertTrue(CloudAccess.authorized.value)
        fun status() = checkedResponseCode(openAuthorizedConnection(URL(ServerEndpoint.current() + "/api/v1/none")))
        // 404 for an unknown path means the request got past authorization; a refused credential
        // would give 401.
        assertEquals(404, status())
        val other = startStub() // a server that does not know this credential
        try {
            // Once the other stub is up, the same call is refused with 401, which clears
            // CloudAccess.authorized, and a later init stays unauthorized as well.
            assertEquals(401, status())
            assertFalse(CloudAccess.authorized.value)
            CloudAccess.init(context)
            assertFalse(CloudAccess.authorized.value)
            // connect registers with the server that now answers, after which the path returns 404
            // again.
            runBlocking { CloudAccess.connect() }
            assertEquals(404, status())
        } finally {
            other.stop()
        }
    }

    @Test
    fun onboardingStoreKeepsChangedProfilesAsHistoryAndResetStartsOver() {
        val store = OnboardingStore(context)
        assertTrue(store.shouldShow())
        val profile = UserProfile(preferredName = ProfileValue("小鱼", 0.6))
        // Three saves leave two history entries: the first with its reason "画像更新" and the original
        // profile, the other with the default "引导问卷", so the identical second save adds no entry.
        store.saveProfile(profile, true, "画像更新")
        store.saveProfile(profile, true)
        store.saveProfile(profile.copy(lifeStage = ProfileValue("孕期", 1.0)), true)
        assertEquals(listOf("画像更新", "引导问卷"), store.loadHistory().map { it.reason })
        assertEquals(ProfileValue("孕期", 1.0), store.loadProfile()?.lifeStage)
        assertEquals(profile, store.loadHistory().first().profile)
        // reset clears the profile and its history and makes onboarding show again.
        store.reset()
        assertTrue(store.shouldShow())
        assertNull(store.loadProfile())
        assertTrue(store.loadHistory().isEmpty())
    }
}
