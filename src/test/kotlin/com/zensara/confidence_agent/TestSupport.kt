package com.zensara.confidence_agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.MessageQueue
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.remote.CloudAccess
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import stubs.StubServer

/**
 * Starts the server stand-in on a free loopback port and points the app's ServerEndpoint at it.
 * Also drops the JVM-wide view model factory and FileProvider's folder cache, which keep the
 * Application (files, preferences) of the first test that used them, so this test gets its own.
 * Robolectric empties the main looper after each test; a dispatch Compose's JVM-wide UI dispatcher
 * had posted is lost with it, and the dispatcher (which sends snapshot writes on to recomposition)
 * would wait for it forever, so it is posted again.
 */
fun startStub(): StubServer = StubServer().also {
    System.setProperty("confidence.server", "http://127.0.0.1:${it.start()}")
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.set(ui, false)
    }
    ui.dispatch(EmptyCoroutineContext, Runnable {})
}

/**
 * The Activity's rule (appRule) or an empty one (emptyRule), with their own dispatcher for the
 * composition's effects (LaunchedEffect, produceState, rememberCoroutineScope).
 * Compose's default test dispatcher is unconfined: a coroutine resumed after withContext(Dispatchers.IO)
 * went on in the IO thread and wrote the screen's state there, while the main thread composed and
 * measured, and now and then a change was lost (a LazyColumn kept its old rows, the daily check-in
 * dialog never opened). In the app these coroutines resume on the main thread; here they are queued
 * and run on the main thread by the test clock and whenever the main looper goes idle.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(mainThreadEffects())

@OptIn(ExperimentalTestApi::class)
fun emptyRule() = createEmptyComposeRule(mainThreadEffects())

private lateinit var effects: TestDispatcher
private val runEffects = MessageQueue.IdleHandler { effects.scheduler.runCurrent(); true }

private fun mainThreadEffects() = StandardTestDispatcher().also {
    effects = it
    Looper.getMainLooper().queue.run {
        removeIdleHandler(runEffects)
        addIdleHandler(runEffects)
    }
}

/** For tests that call clients without the Activity: registers this device with the stand-in. */
fun connectDevice(): String {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    ServerEndpoint.init(context)
    CloudAccess.init(context)
    runBlocking { CloudAccess.connect() }
    return DeviceIdStore(context).get()
}

/** From the app's start: skips onboarding and puts off the daily check-in dialog, leaving Home. */
fun ComposeTestRule.skipToHome() {
    waitForText("跳过")
    onNodeWithText("跳过").performClick()
    waitForText("取消")
    onNodeWithText("取消").performClick()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Every text on screen, in order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Draws the activity's window into a PNG file. */
fun AndroidComposeTestRule<*, *>.screenshot(file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
