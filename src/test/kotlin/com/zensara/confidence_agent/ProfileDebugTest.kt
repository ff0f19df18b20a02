package com.zensara.confidence_agent

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileDebugTest {
    private val server = startStub()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun stop() = server.stop()
    @Test fun debug() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        rule.waitForText("跳过"); rule.onNodeWithText("跳过").performClick()
        rule.waitForText("取消"); rule.onNodeWithText("取消").performClick()
        com.zensara.confidence_agent.data.preferences.OnboardingStore(app).saveProfile(com.zensara.confidence_agent.data.model.UserProfile(preferredName = com.zensara.confidence_agent.data.model.ProfileValue("小林", 1.0)))
        com.zensara.confidence_agent.data.repository.LocalRecordRepository(app).save(com.zensara.confidence_agent.data.model.RecordDraft("r-walk", com.zensara.confidence_agent.data.model.RecordMode.TEXT, System.currentTimeMillis(), "saved", "傍晚散步，和朋友聊了很久"))
        kotlinx.coroutines.runBlocking { com.zensara.confidence_agent.data.repository.ChatRepository(app).send("明天考试，复习到很晚") }
        rule.onNodeWithText("成长").performClick()
        rule.waitForIdle()
        println("GROWTH1: " + rule.screenTexts())
        rule.waitForText("刷新")
        println(rule.onAllNodesWithText("刷新")[0].printToString())
        rule.onAllNodesWithText("刷新")[0].performClick()
        Thread.sleep(4000); rule.waitForIdle()
        println("GROWTH2: " + rule.screenTexts())
        println("MOMENTS: " + com.zensara.confidence_agent.data.preferences.ProfileJourneyStore(app).moments())
        println("HISTORY: " + com.zensara.confidence_agent.data.preferences.ProfileJourneyStore(app).history())
        println("EVENTS: " + kotlinx.coroutines.runBlocking { com.zensara.confidence_agent.data.remote.ReviewApiClient().events(com.zensara.confidence_agent.data.preferences.DeviceIdStore(app).get(), true) })
    }
}
