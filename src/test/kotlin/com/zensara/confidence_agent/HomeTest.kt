/*
 * Exercises the Home tab's chat, check-in prompts, evidence panel and support suggestion, plus the
 * voice call, under Robolectric with legacy graphics against a local server. The tests read back
 * what the server stored per device through held. Conversations are seeded with send, which
 * returns only after the send button is back, and each test then checks both the screen and the
 * stored server data. Several tests stop the server partway through to check error texts, and one
 * restarts it on the port taken from the confidence.server property. The voice tests replace the
 * microphone with a timed square wave and capture MediaPlayer and TextToSpeech through Robolectric
 * shadows.
 */
package com.zensara.confidence_agent

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.ui.screens.HomeViewModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** The Home tab (chat, check-in, evidence, support suggestion) and the voice call. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class HomeTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own server.
     */
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() {
        // runCatching keeps any exception from stopping the server, including after a test has
        // already stopped it, from failing the test.
        runCatching { server.stop() }
    }

    /**
     * These are getters, so they read the current activity's application on each use. deviceId
     * comes from the same store the app uses and is the key of the server's per-device lists.
     */
    private val app get() = rule.activity.application
    private val deviceId get() = DeviceIdStore(app).get()

    /**
     * orEmpty turns a device with no entries into an empty list, and toList takes a copy of the
     * entries as they are at the moment of the call.
     */
    private fun held(key: String): List<JSONObject> =
        server.state(key) { ConcurrentHashMap<String, MutableList<JSONObject>>() }[deviceId].orEmpty().toList()

    /** Waits until the chat list can bring a node with [text] into view, and does so. */
    private fun scrollTo(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // onFirst is used because more than one scrollable node can be present. The substring flag
        // lets callers match part of a longer message.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    private fun type(text: String) {
        // The input field is found through its hint text, and the message is sent with the send
        // icon.
        rule.onNode(hasSetTextAction() and hasText("和小鸭说说…")).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /** Sends [text]; returns once the reply is in and the send button is back (a spinner stands in meanwhile). */
    private fun send(text: String) {
        type(text)
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
    }

    // A semantics click: on Robolectric's small screen a touch can land on what lies over the node.
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Writes a small file to the cache, taps the image picker, and answers the picker's intent
     * with that file's URI through the shadow activity. It returns the bytes so a test can compare
     * them with what the server received.
     */
    private fun pickImage(): ByteArray {
        val file = File(app.cacheDir, "duck.png")
        // Only these exact bytes are compared later, so the contents need not be a real image.
        file.writeBytes(byteArrayOf(1, 2, 3))
        rule.onNodeWithContentDescription("选择图片").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The chip naming the file shows that the app took the picker result.
        rule.waitForText("已选图片：duck.png")
        return file.readBytes()
    }

    /** One second of 16 kHz mono 16-bit PCM as a WAV file; amplitude 0 is silence. */
    private fun wav(name: String, amplitude: Int): File {
        // 16 000 samples at 16 kHz make one second, at 2 bytes per sample.
        val samples = 16_000
        // The buffer is a 44-byte header plus 32 000 bytes of samples, in little-endian order as
        // WAV requires.
        val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8 (36 + data). Then come a 16-byte fmt chunk with
        // format 1 (PCM), 1 channel, 16 000 Hz, a byte rate of 32 000 = 16 000 × 2, block align 2
        // and 16 bits, followed by the data chunk size.
        out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        // The sign flips every 20 samples, a square wave with a 40-sample period (400 Hz at 16
        // kHz). An amplitude of 0 gives all-zero samples.
        repeat(samples) { out.putShort((if (it / 20 % 2 == 0) amplitude else -amplitude).toShort()) }
        return File(app.cacheDir, name).apply { writeBytes(out.array()) }
    }

    /** A loud square wave in real time stands in for the microphone. */
    private fun microphone() {
        // Granting RECORD_AUDIO lets the app start recording without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeps sizeInBytes/32 ms, which paces reads at 32 000 bytes per second, matching
                // 16 kHz 16-bit mono. For example, 3 200 bytes take 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                // Writes only the high byte of each little-endian 16-bit sample and flips its sign
                // every 64 bytes (32 samples). Stopping at sizeInBytes - 1 skips a trailing odd
                // byte.
                for (i in 0 until sizeInBytes - 1 step 2) audioData[offsetInBytes + i + 1] = if (i / 64 % 2 == 0) 31 else -32
                // Every requested byte is reported as read, so the recorder never sees a short
                // read.
                return sizeInBytes
            }
        })
    }

    @Test
    fun chatSendsTextAndAnImageWithItsPromptAndShowsTheReplies() {
        rule.skipToHome()
        // The stand-in answers only once the test lets go of this device's chat: the message is seen on its way first.
        val chat = server.state("chat") { ConcurrentHashMap<String, MutableList<JSONObject>>() }.getOrPut(deviceId) { mutableListOf() }
        // waitForText runs inside the lock, so the sending label is checked while the server is
        // held back. The reply is awaited only after the lock is released; waiting inside it would
        // time out.
        synchronized(chat) {
            type("今天考试复习了一整天")
            rule.waitForText("发送中…")
        }
        rule.waitForText("我听到了：「今天考试复习了一整天」", substring = true)
        rule.onNodeWithText("我听到了：「今天考试复习了一整天」", substring = true).assertIsDisplayed()
        val bytes = pickImage()
        rule.onNode(hasSetTextAction() and hasText("说说这张图…")).performTextInput("看看我的画")
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitForText("收到你发来的图片「duck.png」", substring = true)
        rule.onNodeWithContentDescription("聊天图片").assertExists()
        rule.onNodeWithText("看看我的画").assertExists()
        // Only the from_user messages are kept, in order. For the image message, the stored text
        // is the prompt typed with it.
        assertEquals(listOf("今天考试复习了一整天", "看看我的画"), held("chat").filter { it.getBoolean("from_user") }.map { it.getString("text") })
        // single() requires exactly one stored image, and its bytes must equal the picked file.
        assertArrayEquals(bytes, server.state("home_images") { ConcurrentHashMap<Long, ByteArray>() }.values.single())
    }

    @Test
    fun failedSendRestoresTheTextAndImageAndShowsTheError() {
        rule.skipToHome()
        pickImage()
        rule.onNode(hasSetTextAction() and hasText("说说这张图…")).performTextInput("看看我的画")
        // The server is stopped after the text and image are set, so the send fails and both must
        // be put back into the composer.
        server.stop()
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitForText("暂时连不上小鸭服务，请确认电脑端服务已启动。")
        rule.onNode(hasSetTextAction() and hasText("看看我的画")).assertExists()
        rule.onNodeWithText("已选图片：duck.png").assertExists()
        rule.onNodeWithText("发送中…").assertDoesNotExist()
    }

    @Test
    fun proactiveCheckInTakesEachAnswerAndEachAcknowledgementClearsAfterSixSeconds() {
        rule.skipToHome()
        val prompt = "刚才你提到「考试」，现在感觉怎么样？"
        // Each answer needs a new prompt, so the trigger message is sent again. The helper then
        // taps the button, waits for the prompt to disappear and checks the acknowledgement.
        fun answer(button: String, acknowledgement: String) {
            send("考试好紧张")
            scrollTo(prompt)
            click(button)
            rule.waitUntil(15_000) { rule.onAllNodesWithText(prompt).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText(acknowledgement, substring = true).assertExists()
        }
        send("考试好紧张")
        scrollTo(prompt)
        // The first answer is tapped with the server down. The error appears and the prompt stays,
        // so the same button can be tapped again.
        server.stop()
        click("说说")
        rule.waitForText("回复没有发出去，请稍后再试。")
        // Restarts on the same port, read from after the last colon of the confidence.server
        // property, so the app's configured address works again.
        server.start(System.getProperty("confidence.server").substringAfterLast(':').toInt())
        click("说说")
        rule.waitForText("好，我在这儿。", substring = true)
        // A successful answer clears the earlier error text.
        rule.onNodeWithText("回复没有发出去，请稍后再试。").assertDoesNotExist()
        answer("不打扰", "好的，先不打扰你。")
        answer("轻些", "真好，比刚才轻一些了。")
        // One stored check-in per successful answer, in order. The failed first tap left nothing
        // on the server.
        assertEquals(listOf("talk", "not_now", "improved"), held("home_checkins").map { it.getString("choice") })
        // idleFor advances the main looper's clock and runs the tasks that fall due in that span.
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofSeconds(4))
        // Four seconds after the first acknowledgement, it is still shown.
        rule.onNodeWithText("真好，比刚才轻一些了。", substring = true).assertExists()
        // The same words again, 4 s later, still get their own 6 s.
        answer("轻些", "真好，比刚才轻一些了。")
        // The second acknowledgement arrived at about 4 s. Three seconds later (7 s after the
        // first), it is still there, so the first 6 s timer did not remove it.
        clock.idleFor(Duration.ofSeconds(3))
        rule.onNodeWithText("真好，比刚才轻一些了。", substring = true).assertExists()
        // After 3.5 s more, 6.5 s have passed since the second acknowledgement, so it has cleared.
        clock.idleFor(Duration.ofMillis(3_500))
        rule.onNodeWithText("真好，比刚才轻一些了。", substring = true).assertDoesNotExist()
        rule.onNodeWithText("小鸭来问问").assertDoesNotExist()
    }

    @Test
    fun evidencePanelExpandsShowsTheSourceMessageAndOpensTheSourceRecord() {
        rule.skipToHome()
        runBlocking {
            // A record synced straight to the server gives the later exam messages a record to
            // cite.
            ReviewApiClient().syncRecords(deviceId, listOf(RecordDraft("exam-note", RecordMode.TEXT, System.currentTimeMillis(), "saved", "考试前一晚复习到很晚")))
        }
        repeat(3) { send("你好") } // so that the source message lies out of view below the panel
        send("下周要考试了")
        send("考试那天穿什么好呢")
        // The panel heading counts the further items: 1 now, and 2 after one more exam message.
        scrollTo("想起一件事 · 另有 1 条")
        // The panel starts collapsed, so the quoted record line stays hidden until it is expanded
        // with 查看.
        rule.onNodeWithText("你在记录里写过：「考试前一晚复习到很晚」").assertDoesNotExist()
        click("查看")
        // Opening the source collapses the panel and brings the source message, which was out of
        // view, back on screen.
        click("查看来源")
        rule.onNodeWithText("想起一件事", substring = true).assertDoesNotExist()
        // assertIsDisplayed sits inside runCatching so the wait keeps polling until scrolling has
        // finished.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("下周要考试了").assertIsDisplayed() }.isSuccess }

        send("考试还剩三天")
        scrollTo("想起一件事 · 另有 2 条")
        rule.onNodeWithText("你在记录里写过：「考试前一晚复习到很晚」").assertDoesNotExist() // a later panel opens collapsed
        click("查看")
        // The record link opens the record editor with that record's text in the field.
        click("查看记录")
        rule.waitForText("编辑记录")
        rule.onNode(hasSetTextAction() and hasText("考试前一晚复习到很晚")).assertExists()
    }

    @Test
    fun supportSuggestionHasTwoPagesAnEditableMessageNextStepsAndFeedback() {
        rule.skipToHome()
        send("想跟妈妈说考试的事")
        scrollTo("不知道说什么？试试这个")
        click("不知道说什么？试试这个")
        scrollTo("一起想下一步")
        // The first step is appended once more so the loop checks that 下一步 on the last step wraps
        // back to step one.
        val steps = listOf("想一想：关于「考试」，最想让妈妈知道的一件事", "把下面这段话改成你自己的语气", "挑妈妈方便的时候发出去")
        (steps + steps.first()).forEachIndexed { index, step ->
            if (index > 0) click("下一步")
            scrollTo("下一步：$step")
        }
        val message = rule.onNode(hasSetTextAction() and hasText("想说的话"))
        // The suggestion is prefilled with the topic. Replacing it lets the copy step prove that
        // the edited text is what gets copied.
        message.assert(hasText("最近因为「考试」有些想法，想跟你聊聊，你方便吗？")).performTextReplacement("妈妈，我想聊聊考试")
        click("复制这段话")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard's first item holds the edited wording, not the suggestion.
        assertEquals("妈妈，我想聊聊考试", clipboard.primaryClip!!.getItemAt(0).text)

        // The pager is found as the node with a horizontal scroll range. Scrolling it to index 1
        // shows the second page, which its state description confirms.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToIndex(1)
        rule.onNode(hasStateDescription("第 2 页，共 2 页")).assertExists()
        scrollTo("试过之后，感觉怎么样？")
        click("有帮助")
        rule.onNode(hasSetTextAction() and hasText("我自己做了什么（可不填）")).performTextInput("主动开口了")
        click("记下这次反馈")
        rule.waitForText("已记下：有帮助")
        // single(): exactly one feedback entry, with support_received left null. message_id must
        // match the first chat message, the one that raised the suggestion.
        val feedback = held("home_support_feedback").single()
        val userMessageId = held("chat").first().getLong("id")
        assertEquals(listOf("妈妈", "有帮助", "主动开口了", true, userMessageId),
            listOf(feedback["supporter_name"], feedback["outcome"], feedback["own_effort"], feedback.isNull("support_received"), feedback.getLong("message_id")))
    }

    @Test
    fun voiceCallRecordsATurnSpeaksTheReplyAndStopsThePlayerOnHangUp() {
        microphone()
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer the app creates so the player's state can be checked during
        // playback and after hang-up.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        rule.skipToHome()
        click("语音聊天")
        rule.waitForText("和小鸭语音聊天")
        // Uses the TTS engine the call screen just created. Init success is reported on the UI
        // thread, and file synthesis is set to succeed.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        rule.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        tap("开始说")
        rule.waitForText("说完了")
        // A short real-time pause lets the paced microphone deliver audio before stopping, so the
        // turn is not empty.
        Thread.sleep(600)
        tap("说完了")
        // The transcript is matched by its prefix only.
        rule.waitForText("你说：（一段", substring = true)
        rule.waitForText("小鸭正在说…")
        rule.waitForIdle()
        // The reply is whatever text was last passed to synthesizeToFile. The same text must
        // appear on screen and in the server's chat log.
        val reply = tts.lastSynthesizeToFileText
        assertTrue(reply, reply.startsWith("我听到了：「（一段"))
        rule.onNodeWithText("小鸭：$reply").assertExists()
        // Exactly one player exists, and it is playing the synthesized reply.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)

        tap("挂断")
        rule.waitForText("语音聊天")
        // Hanging up moves the player to END and shuts down TTS.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(tts.isShutdown)
        assertTrue(held("chat").any { it.getString("text") == reply })
    }

    @Test
    fun voiceTurnSaysWhenNothingWasHeardOrTranscriptionFailsAndLeavingStopsTheRecorder() {
        microphone()
        rule.skipToHome()
        click("语音聊天")
        // This is the same HomeViewModel the screen uses, so sendVoiceTurn takes a file directly
        // and skips the recorder.
        val viewModel = ViewModelProvider(rule.activity)[HomeViewModel::class.java]
        val silent = wav("silent.wav", 0)
        // Silence gives the not-heard message, and the input file is deleted afterwards.
        viewModel.sendVoiceTurn(silent)
        rule.waitForText("没有听清，再说一次吧。")
        assertFalse(silent.exists())

        tap("开始说")
        rule.waitForText("说完了")
        // Hanging up mid-recording must leave no voice- temp files in the cache and no live
        // wav-recorder thread.
        tap("挂断")
        rule.waitForText("语音聊天")
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice-") })
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "wav-recorder" })

        server.stop()
        val loud = wav("loud.wav", 8_000)
        // With the server down, a loud file passes the silence check but transcription fails. The
        // file is still deleted, and the call screen is reopened to see the message.
        viewModel.sendVoiceTurn(loud)
        click("语音聊天")
        rule.waitForText("转文字暂时不可用，请稍后再试。")
        assertFalse(loud.exists())
    }
}
