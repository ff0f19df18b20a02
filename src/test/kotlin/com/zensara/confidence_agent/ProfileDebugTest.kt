package com.zensara.confidence_agent

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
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
        rule.waitForText("跳过"); rule.onNodeWithText("跳过").performClick()
        rule.waitForText("取消"); rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("强制刷新")
        rule.screenshot(File("target/profile1.png"))
        println(rule.onRoot(useUnmergedTree = false).printToString())
        rule.onNodeWithText("记忆中心").performScrollTo()
        rule.screenshot(File("target/profile2.png"))
        println(rule.onNodeWithText("记忆中心").printToString())
        rule.onNodeWithText("记忆中心").performClick()
        rule.waitForIdle()
        Thread.sleep(1000)
        rule.waitForIdle()
        rule.screenshot(File("target/profile3.png"))
        println("AFTER: " + rule.screenTexts())
    }
}
