/*
 * Exercises the Record tab end to end against a stub server: each test fills the editor by typing,
 * recorded audio, camera or gallery, and then saves. Results are checked in two places:
 * LocalRecordRepository for what the device keeps, and the stub's "records" state for what was
 * synced, filtered to the ids this test created. Audio and photos must stay on the device as
 * files, while server rows carry only mode, status and text or comment. Drafts, offline saves and
 * editing an existing record all pass through the same saveIntoReview path, whose confirmation
 * wait orders the UI save before the storage checks.
 */
package com.zensara.confidence_agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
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
import org.robolectric.shadows.ShadowAudioRecord

/** The Record tab: write, say and photograph a record, save it into the growth review or as a draft, edit one. */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val server = startStub()

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    /**
     * Taken from the launched activity, so it is only usable once the rule has started it.
     */
    private val app get() = rule.activity.application
    /**
     * A new repository on each access, reading the same local storage, so each load sees what the
     * app has written.
     */
    private val local get() = LocalRecordRepository(app)

    // Only this test's records: under Robolectric an earlier test's composition outlives its activity and may sync its own.
    private fun serverRecords(vararg ids: String): List<JSONObject> = server.state("records") { ConcurrentHashMap<String, MutableList<JSONObject>>() }
        .get(DeviceIdStore(app).get()).orEmpty().filter { it.getString("id") in ids }

    /**
     * Skips onboarding to home first, because the tab bar only exists there.
     */
    private fun openTab(tab: String) {
        rule.skipToHome()
        rule.onNodeWithText(tab).performClick()
    }

    // A semantics click: on Robolectric's small screen the lower part of the card lies under the tab bar.
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The wait on "已存入成长回望。" holds the test until the app has confirmed the save, so callers can
     * read storage right after.
     */
    private fun saveIntoReview() {
        click("存入成长回望")
        rule.waitForText("已存入成长回望。")
    }

    /**
     * The single local record and its single server row must both carry the typed text, with mode
     * TEXT and status saved.
     */
    @Test
    fun writeTextRecordSavesIntoGrowthReview() {
        openTab("记录")
        rule.waitForText("记录此刻")
        rule.onNode(hasSetTextAction()).performTextInput("今天在课上主动发言了")
        saveIntoReview()
        // single() also proves that saving created no second record.
        val mine = local.load().single()
        assertEquals("saved", mine.status)
        val row = serverRecords(mine.id).single()
        assertEquals(listOf("TEXT", "saved", "今天在课上主动发言了"), listOf(row.getString("mode"), row.getString("status"), row.getString("text")))
        // The editor starts afresh for the next record.
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction() and hasText("今天在课上主动发言了")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sayRecordRecordsTranscribesEditsAndKeepsTheAudioLocal() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A loud square wave in real time stands in for the microphone.
        val loud = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeps sizeInBytes / 32 ms, pacing reads at 32 bytes per millisecond; a
                // 3200-byte read sleeps 100 ms, so the recording takes real time on the clock.
                Thread.sleep(sizeInBytes / 32L)
                // Writes each sample as two bytes, low then high; stopping at sizeInBytes - 1
                // leaves an odd last byte unwritten rather than writing past the buffer.
                for (i in 0 until sizeInBytes - 1 step 2) {
                    // The sign flips every 64 bytes: i = 0..63 gives +8000 and 64..127 gives
                    // -8000, making a square wave.
                    val sample = if (i / 64 % 2 == 0) 8000 else -8000
                    audioData[offsetInBytes + i] = sample.toByte()
                    audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        }
        // Every AudioRecord the app opens from now on reads from this source.
        ShadowAudioRecord.setSourceProvider { loud }
        openTab("记录")
        click("说一句")
        click("开始说")
        // The stop button becomes enabled only once recording is under way, so this wait keeps the
        // stop tap from coming too early.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("结束并转文字") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(600) // speaks for a moment
        click("结束并转文字")
        rule.waitForText("已转文字，可以继续修改。")
        // The transcript is matched by its "秒的语音）" ending and replaced with the user's own words.
        rule.onNode(hasSetTextAction() and hasText("秒的语音）", substring = true)).performTextReplacement("说出来以后轻松多了")
        saveIntoReview()
        val mine = local.load().single()
        val row = serverRecords(mine.id).single()
        assertEquals(listOf("VOICE", "说出来以后轻松多了"), listOf(row.getString("mode"), row.getString("text")))
        // The row has no audio_path key, so the recording's location is never sent to the server.
        assertFalse(row.has("audio_path"))
        val audio = File(mine.audioPath!!)
        // The kept audio file is named after the record id plus ".wav" and starts with the "RIFF"
        // header bytes.
        assertEquals("${mine.id}.wav", audio.name)
        assertEquals("RIFF", String(audio.readBytes(), 0, 4))
    }

    /**
     * Takes a photo through the camera intent, then replaces it with a gallery pick. Both images
     * are copied under filesDir/record_photos, but the record points at the picked one, and the
     * server sees only the comment.
     */
    @Test
    fun photoRecordTakesThroughTheFileProviderOrPicksAndSendsOnlyTheComment() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openTab("记录")
        click("拍一张")
        click("拍照")
        val activity = shadowOf(rule.activity)
        // Consumes the camera launch the app made, so the intent can be inspected and answered.
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output Uri must carry the app's own FileProvider authority.
        assertEquals("com.zensara.confidence_agent.provider", target.authority)
        // The camera's file, as the provider would give it back (a provider stream can't close under this JVM).
        shadowOf(rule.activity.contentResolver).registerInputStream(target, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // RESULT_OK with no data, as a camera returns when it wrote to EXTRA_OUTPUT.
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null)
        rule.waitForText("重拍")
        val kept = File(app.filesDir, "record_photos")
        // The camera's bytes now sit in the app's record_photos folder as its only file.
        assertArrayEquals(byteArrayOf(1, 2, 3), kept.listFiles()!!.single().readBytes())

        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        click("从相册选择")
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked image is copied beside the first one, giving two files.
        rule.waitUntil(15_000) { kept.listFiles()!!.size == 2 }
        rule.onNode(hasSetTextAction()).performTextInput("周末去看了海")
        saveIntoReview()
        val mine = local.load().single()
        val row = serverRecords(mine.id).single()
        // A photo record sends an empty text; the comment travels as photo_comment.
        assertEquals(listOf("PHOTO", "周末去看了海", ""), listOf(row.getString("mode"), row.getString("photo_comment"), row.getString("text")))
        assertFalse(row.has("photo_path"))
        // photoPath points at the picked bytes, not at the first photo.
        assertArrayEquals(byteArrayOf(4, 5, 6), File(mine.photoPath!!).readBytes())
    }

    /**
     * Saving a draft with an empty editor is refused with a prompt. Once text is entered, the
     * draft is kept locally only, and saving it into the review later keeps the same id while
     * switching its status to saved, locally and on the server.
     */
    @Test
    fun draftStaysOnTheDeviceAndLaterSavesAsTheSameRecord() {
        openTab("记录")
        click("先保存草稿")
        rule.waitForText("先写下或说出一句话再保存吧。")
        rule.onNode(hasSetTextAction()).performTextInput("还没想好怎么说")
        click("先保存草稿")
        rule.waitForText("草稿已保存在本机。")
        val draft = local.load().single()
        assertEquals("draft", draft.status)
        assertTrue(serverRecords(draft.id).isEmpty())
        saveIntoReview()
        // One record with the draft's id: saving converted the draft instead of adding a second
        // record.
        assertEquals(listOf(draft.id to "saved"), local.load().map { it.id to it.status })
        assertEquals("saved", serverRecords(draft.id).single().getString("status"))
    }

    @Test
    fun offlineSaveStaysLocalAndIsSentByTheRecentIngest() {
        openTab("记录")
        rule.onNode(hasSetTextAction()).performTextInput("断网时写下的一句")
        val url = System.getProperty("confidence.server")
        // ServerSocket(0) takes a free port and closes it at once, so the address points at a port
        // nothing listens on and the save's network call fails.
        System.setProperty("confidence.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        click("存入成长回望")
        rule.waitForText("已保存在本机，联网后会同步到成长回望。")
        // Restored right after the offline save so the later ingest reaches the stub.
        System.setProperty("confidence.server", url)
        val offline = local.load().single()
        assertTrue(serverRecords(offline.id).isEmpty())
        assertEquals("saved", offline.status)
        val now = System.currentTimeMillis()
        // A saved record nine days old and a fresh draft are seeded to test which records
        // ingestRecentReview picks.
        local.save(RecordDraft("old", RecordMode.TEXT, now - 9 * 86_400_000L, "saved", "九天前"))
        local.save(RecordDraft("draft", RecordMode.TEXT, now, "draft", "草稿"))
        // With 7 as the window, only the offline record is sent; the nine-day-old record falls
        // outside it and the draft is not a saved record.
        runBlocking { local.ingestRecentReview(ReviewApiClient(), DeviceIdStore(app).get(), 7) }
        assertEquals(listOf(offline.id), serverRecords(offline.id, "old", "draft").map { it.getString("id") })
    }

    @Test
    fun editRecordOpenedFromGrowthBringsBackModeDateAndContent() {
        // Waiting for the onboarding screen means the app is up before storage is seeded.
        rule.waitForText("跳过")
        // Monday of the current ISO week: with(DayOfWeek.MONDAY) stays in the same week, so on a
        // Sunday it goes back six days.
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        val photo = File(app.filesDir, "mine.jpg").apply { writeBytes(byteArrayOf(7)) }
        val record = RecordDraft(
            "edit-me", RecordMode.PHOTO, monday.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            "saved", photoPath = photo.absolutePath, photoComment = "周一和同学一起晨跑",
        )
        local.save(record)
        // Synced directly so the server assigns a server_id, which is read back to check that the
        // edit keeps it.
        runBlocking { ReviewApiClient().syncRecords(DeviceIdStore(app).get(), listOf(record)) }
        val serverId = serverRecords("edit-me").single().getLong("server_id")
        openTab("成长")
        // Retries scrolling the growth list until the record's comment appears.
        rule.waitUntil(15_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("周一和同学一起晨跑")) }.isSuccess
        }
        rule.onNodeWithText("周一和同学一起晨跑").performClick()
        rule.waitForText("编辑记录")
        // The date line uses the pattern "M月d日  EEEE" (note the two spaces) with the weekday in
        // Simplified Chinese.
        rule.waitForText(monday.format(DateTimeFormatter.ofPattern("M月d日  EEEE", Locale.SIMPLIFIED_CHINESE)))
        rule.waitForText("重拍")
        rule.onNode(hasSetTextAction() and hasText("周一和同学一起晨跑")).performTextReplacement("周一晨跑，跑完很轻松")
        saveIntoReview()
        val row = serverRecords("edit-me").single()
        // The unchanged server_id and id prove that the edit updated the existing row instead of
        // adding one.
        assertEquals(listOf(serverId, "edit-me", "周一晨跑，跑完很轻松"), listOf(row.getLong("server_id"), row.getString("id"), row.getString("photo_comment")))
        // Locally only the comment changed; mode, time, status and photo path equal the seeded
        // record.
        assertEquals(record.copy(photoComment = "周一晨跑，跑完很轻松"), local.load().single())
    }
}
