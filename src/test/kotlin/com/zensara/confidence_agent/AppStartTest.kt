package com.zensara.confidence_agent

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric against the server stand-in: cloud connect, cover, onboarding,
 * home. Also the README's start command: it prints the texts of each screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    private fun show(step: String) {
        rule.waitForIdle()
        println("== $step ==\n" + rule.screenTexts().joinToString("\n"))
    }

    @Test
    fun startConnectsThenShowsCoverOnboardingAndHome() {
        rule.mainClock.autoAdvance = false
        show("cloud connect")
        rule.mainClock.autoAdvance = true
        rule.waitForText("鸭力Go")
        show("cover")
        rule.waitForText("跳过")
        show("onboarding")
        rule.onNodeWithText("跳过").performClick()
        rule.waitForText("首页")
        show("home")
        rule.screenshot(File("target/start.png"))
        println("screenshot: " + File("target/start.png").absolutePath)
    }
}
