/*
 * Runs the community tab end to end under Robolectric against an in-process StubServer: this
 * device acts through the app's screens or its CommunityApiClient, while a second device, "other",
 * sends raw HTTP with its own token. Server-side effects are checked by reading the shared
 * CommunityState under its lock. Every UI helper first waits up to 15 seconds for its node,
 * because effects run later on the main thread. Stopping the server mid-test is how a test goes
 * offline.
 */
package com.zensara.confidence_agent

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.screens.CommunityScreen
import com.zensara.confidence_agent.ui.screens.loadFeed
import com.zensara.confidence_agent.ui.theme.ConfidenceAgentTheme
import java.io.File
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CommunityState

/** Community tab against the stand-in; other people's posts come from a second device over plain HTTP. A tall screen keeps every list row composed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h5000dp") // height only: a width qualifier freezes dialogs with text fields (robolectric#8460)
class CommunityTest {
    /**
     * Declared before the rule, so the server is running and confidence.server is set before the
     * rule launches MainActivity.
     */
    private val server = startStub()
    /**
     * Must come after server, whose start sets this property.
     */
    private val base = System.getProperty("confidence.server")

    @get:Rule
    val rule = appRule()

    @After
    fun stop() = server.stop()

    /**
     * A getter, so the Application is fetched on each use rather than stored when the test
     * instance is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The device id the stub records in likes and as the owner of this device's rows; blocks hold
     * profile ids instead (see otherId).
     */
    private val me get() = DeviceIdStore(context).get()
    private val api = CommunityApiClient()

    /**
     * Gets the state under the same "community" key that installCommunity uses and reads it inside
     * synchronized on it, the monitor every route holds, so a read never sees a request half
     * applied.
     */
    private fun <T> held(read: CommunityState.() -> T): T = server.state("community") { CommunityState() }.let { synchronized(it) { it.read() } }

    private fun http(method: String, path: String, body: ByteArray?, token: String?): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        // HttpURLConnection refuses PATCH as a request method, so it goes out as POST with an
        // override header, which the stub's /profile route accepts.
        connection.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { b -> connection.doOutput = true; connection.outputStream.use { it.write(b) } }
        // A blank body becomes "{}" so JSONObject does not throw; for an error status inputStream
        // throws, so a rejected call fails the test.
        return JSONObject(connection.inputStream.reader().readText().ifBlank { "{}" })
    }

    /**
     * Lazy: the second device is registered once, on its first call.
     */
    private val otherToken by lazy { http("POST", "/api/v1/devices/register", """{"device_id":"other"}""".toByteArray(), null).getString("token") }

    /** A call of the second device ("小林"), whose profile is set on its first call. */
    private fun other(method: String, path: String, body: Any? = null) =
        http(method, "/api/v1/community$path", (body as? ByteArray) ?: body?.toString()?.toByteArray(), otherToken)

    /**
     * The id in the PATCH reply is the profile id, not the device id; blocks are stored by this
     * id.
     */
    private val otherId by lazy { other("PATCH", "/profile", JSONObject().put("nickname", "小林")).getString("id") }

    private fun otherPost(title: String, topic: String = "成长分享", picture: Boolean = false): String {
        // Forces the nickname to be set first; the stub answers 403 to posts from a profile
        // without one.
        otherId
        // The picture must be uploaded by the same device that posts it; the stub rejects media
        // ids owned by another device.
        val media = if (picture) listOf(other("POST", "/media", jpeg()).getString("id")) else emptyList()
        return other("POST", "/posts", post(title, topic, media)).getString("id")
    }

    private fun <T> asMe(block: suspend CommunityApiClient.() -> T): T = runBlocking { api.block() }

    private fun post(title: String, topic: String = "成长分享", media: List<String> = emptyList()) =
        JSONObject().put("title", title).put("content", "内容$title").put("topic", topic).put("media_ids", JSONArray(media))

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    private fun picture(name: String) = File(context.cacheDir, name).apply { writeBytes(jpeg()) }

    /**
     * Collects the names of all .jpg files under the image cache, without the extension, so they
     * can be compared with media ids.
     */
    private fun cachedImages() = File(context.cacheDir, CommunityImageCache.DIRECTORY).walk().filter { it.name.endsWith(".jpg") }.map { it.name.removeSuffix(".jpg") }.toSet()

    private fun setProfile() = asMe { request("PATCH", "/profile", JSONObject().put("nickname", "小鱼").put("avatar", 2)) }

    /**
     * Excludes nodes with the Tab role, so tap() never hits a navigation tab; the tab is reached
     * only through community().
     */
    private val notTab = !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun community() = rule.onNode(hasText("社区") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Taps the control with this text once it is there and enabled (nothing busy). */
    private fun tap(text: String, matcher: SemanticsMatcher = hasText(text)) {
        // Waiting for isEnabled makes a tap wait out any busy state that disables the control.
        val control = matcher and hasClickAction() and isEnabled() and notTab
        rule.waitUntil(15_000) { rule.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        // Takes the first match because the same text, such as "···", can appear on several rows.
        rule.onAllNodes(control)[0].performClick()
    }

    /** Types into the field with this label once it takes input (a disabled field has no SetText action). */
    private fun type(label: String, text: String) {
        val field = hasSetTextAction() and hasText(label)
        rule.waitUntil(15_000) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so the label must be unique on screen.
        rule.onNode(field).performTextInput(text)
    }

    private fun sees(text: String, substring: Boolean = false) = rule.waitForText(text, substring)

    private fun titles(vararg expected: String) = rule.waitUntil(15_000) {
        // Keeps only texts that look like test titles and compares them as an ordered list, so
        // both the order and the absence of extra rows are checked.
        rule.screenTexts().filter { it.matches(Regex("帖子.{1,2}|我的近况")) } == expected.toList()
    }

    /** Answers the activity this screen started last (the app's start may have asked for a permission before). */
    private fun answer(result: Intent) {
        // Lets the click's pending work run, so the launch request has been recorded.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // Drains the queue of started-for-result activities and answers only the last one; earlier
        // entries, such as a permission request at start, stay queued.
        activity.receiveResult(generateSequence { activity.nextStartedActivityForResult }.last().intent, Activity.RESULT_OK, result)
    }

    /**
     * Opens the overflow menu, picks the item, then confirms in the dialog that follows.
     */
    private fun menu(item: String, confirm: String) {
        tap("···")
        tap(item)
        tap(confirm)
    }

    @Test
    fun feedPagesSearchesFiltersMineAndTopicAndShowsTheKeptFeedOffline() {
        rule.skipToHome()
        // Posting through the API needs a nickname first.
        setProfile()
        // Made before the other posts, so this is the oldest row.
        asMe { request("POST", "/posts", post("我的近况", "情绪练习")) }
        (1..11).forEach { otherPost("帖子$it", if (it == 3) "情绪练习" else "成长分享") }
        community()
        // Twelve posts and a page size of 10, newest first: the first page runs from 帖子11 down to
        // 帖子2.
        titles(*(11 downTo 2).map { "帖子$it" }.toTypedArray())
        tap("加载更多")
        // The next page adds the two oldest rows, 帖子1 and then 我的近况.
        titles(*(11 downTo 1).map { "帖子$it" }.toTypedArray(), "我的近况")
        type("搜索", "子7")
        tap("刷新")
        // Only 帖子7 contains "子7", in its title and in its content.
        titles("帖子7")
        // Clears the search, so the topic filter applies alone below.
        rule.onNode(hasSetTextAction() and hasText("搜索")).performTextClearance()
        tap("情绪练习")
        // Of the other device's posts, only 帖子3 has this topic; it is newer than my post, so it is
        // listed first.
        titles("帖子3", "我的近况")
        tap("我的")
        titles("我的近况")
        tap("全部")
        titles("帖子3", "我的近况")
        // From here requests fail, and the refresh must fall back to what was loaded before.
        server.stop()
        tap("刷新")
        sees("显示上次加载的内容；联网刷新后更新。离线时不能发布或互动。")
        titles("帖子3", "我的近况")
    }

    @Test
    fun detailLikesPagesCommentsWritesDeletesReportsBlocksAndAGonePostDropsOut() {
        rule.skipToHome()
        setProfile()
        // Created first, so it is older and listed after 帖子甲.
        val gone = otherPost("帖子乙", picture = true)
        val id = otherPost("帖子甲", picture = true)
        (1..21).forEach { other("POST", "/posts/$id/comments", JSONObject().put("content", "评论$it")) }
        // Media ids in creation order: index 0 belongs to 帖子乙, index 1 to 帖子甲.
        val pictures = held { posts.map { it.getJSONArray("media_ids").getString(0) } }
        community()
        titles("帖子甲", "帖子乙")
        rule.waitUntil(15_000) { cachedImages() == pictures.toSet() }
        // Deleted by its owner while the list still shows it, so the row stays until the post is
        // opened.
        other("DELETE", "/posts/$gone")
        tap("帖子乙")
        sees("帖子不存在或已删除")
        titles("帖子甲")
        // The gone post's picture has been dropped from the cache; only 帖子甲's remains.
        assertEquals(setOf(pictures[1]), cachedImages())
        tap("帖子甲")
        sees("评论20")
        tap("♡ 点赞")
        sees("♥ 取消点赞")
        // Likes are kept per post id as a set of device ids.
        assertEquals(setOf(me), held { likes[id] })
        tap("♥ 取消点赞")
        sees("♡ 点赞")
        assertEquals(emptySet<String>(), held { likes[id] })
        menu("举报", "广告或垃圾信息")
        tap("提交")
        sees("举报已收到，谢谢你的反馈")
        assertEquals(listOf("post", id, "广告或垃圾信息"), held { reports.single().let { r -> listOf("kind", "target_id", "reason").map(r::getString) } })
        type("写评论", "我也试试")
        tap("发送")
        // Waits on the server rather than the screen, so the comment is stored before more pages
        // load.
        rule.waitUntil(15_000) { held { comments.any { it.getString("content") == "我也试试" } } }
        tap("加载更多评论")
        sees("评论21")
        sees("我也试试")
        // Limits the tap to the overflow button beside this device's own comment.
        tap("···", matcher = hasText("···") and hasAnySibling(hasText("我也试试")))
        tap("删除")
        tap("Delete")
        rule.waitUntil(15_000) { held { comments.none { it.getString("content") == "我也试试" } } }
        menu("拉黑作者", "拉黑")
        sees("这里还没有帖子。")
        // The author's profile id is now in this device's block set; their post disappears and its
        // cached picture with it.
        assertEquals(setOf(otherId), held { blocks[me] })
        assertTrue(cachedImages().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the draft's pictures are shown with BitmapFactory.decodeFile, which natively needs --add-opens java.base/java.io
    fun publishSetsProfileKeepsTheDraftImportsAReportAndResumesUploadsOfALockedDraft() {
        LocalRecordRepository(context).save(RecordDraft("r1", RecordMode.TEXT, 1, "saved", "完成了晨跑任务"))
        // Only the record with status "saved" is offered for import; the "draft" one must not show
        // up.
        LocalRecordRepository(context).save(RecordDraft("r2", RecordMode.TEXT, 2, "draft", "还没写完"))
        rule.skipToHome()
        community()
        tap("发布")
        tap("发布前请先设置社区昵称和头像")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("小鱼")
        // This avatar is stored as 2, as the next check shows.
        tap("🐳")
        tap("保存")
        // The prompt disappears once the profile has been saved.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("发布前请先设置社区昵称和头像")).fetchSemanticsNodes().isEmpty() }
        assertEquals("小鱼/2", held { profiles.getValue(me).let { "${it.getString("nickname")}/${it.getInt("avatar")}" } })
        type("标题（50 字以内）", "第一次分享")
        type("内容（2000 字以内）", "今天迈出一小步")
        tap("小小胜利")
        tap("导入任务报告")
        sees("完成了晨跑任务")
        assertTrue(rule.onAllNodes(hasText("还没写完")).fetchSemanticsNodes().isEmpty())
        tap("完成了晨跑任务")
        tap("添加照片（0/3）")
        // One picture comes in the data Uri and one in clipData, so the count goes from 0 to 2.
        answer(Intent().setData(Uri.fromFile(picture("p1.jpg"))).apply { clipData = ClipData.newRawUri(null, Uri.fromFile(picture("p2.jpg"))) })
        sees("添加照片（2/3）")
        val draft = CloudCommunityStore(context).draft()
        // The imported report is appended to the content after a blank line.
        assertEquals(listOf("第一次分享", "今天迈出一小步\n\n完成了晨跑任务", "小小胜利", 2), listOf(draft.title, draft.content, draft.topic, draft.pictures.size))
        val second = File(draft.pictures[1])
        // Removing the second picture makes the upload fail after the first; its bytes are kept so
        // it can be restored.
        val bytes = second.readBytes().also { second.delete() }
        tap("发布")
        sees(second.path, substring = true)
        rule.onNodeWithText("标题（50 字以内）").assertIsNotEnabled()
        // After the failure the title field is disabled, the draft is pending, and one picture is
        // uploaded and stored on the server.
        assertEquals(listOf(true, 1, 1), CloudCommunityStore(context).draft().let { listOf(it.pending, it.uploaded.size, held { media.size }) })
        second.writeBytes(bytes)
        tap("重试发布")
        sees("已发布，其他体验者现在可以看到")
        // The retry sends only the missing picture: the server holds two pictures in all, not
        // three.
        assertEquals(listOf(2, 2), held { listOf(posts.single().getJSONArray("media_ids").length(), media.size) })
        assertEquals("", CloudCommunityStore(context).draft().title)
    }

    @Test
    fun blockedUsersListShowsTheBlockedAuthorAndUnblockLiftsIt() {
        rule.skipToHome()
        // Evaluating otherId also gives the other device the nickname 小林 that the list shows.
        asMe { request("PUT", "/blocks/$otherId") }
        community()
        tap("屏蔽")
        sees("小林")
        tap("解除拉黑")
        sees("你还没有拉黑任何人。")
        assertEquals(emptySet<String>(), held { blocks[me] })
    }

    @Test
    fun clipFromTheStudioPlaysNoticeSavesACopyAndIsReeditedPublishedAndDeleted() {
        // Waits for the start to finish, then replaces the screen with CommunityScreen given a
        // clip path directly.
        rule.waitForText("跳过")
        setProfile()
        val clip = File(context.filesDir, "growth_clips/clip.mp4").apply { parentFile!!.mkdirs(); writeText("clip") }
        rule.runOnUiThread { rule.activity.setContent { ConfidenceAgentTheme { CommunityScreen(PaddingValues(), "小鱼", {}, clip.path, {}) } } }
        tap("播放视频")
        sees("社区里暂不能直接播放视频。保存一份副本到手机后，可用系统播放器观看。")
        tap("保存副本")
        val copy = ByteArrayOutputStream() // a file Uri would need a ParcelFileDescriptor, which Robolectric cannot close without --add-opens java.base/java.io
        val uri = Uri.parse("content://documents/copy.mp4").also { shadowOf(context.contentResolver).registerOutputStream(it, copy) }
        answer(Intent().setData(uri))
        // The copy is done once the registered stream holds the clip file's bytes.
        rule.waitUntil(15_000) { copy.toString() == "clip" }
        tap("修改后发布")
        sees("草稿保存在这台手机", substring = true)
        tap("发布")
        rule.waitUntil(15_000) { held { posts.isNotEmpty() } }
        // Re-edited without changes, the post carries the default title for a clip.
        assertEquals("我的成长小片", held { posts.single().getString("title") })
        menu("删除", "Delete")
        sees("这里还没有帖子。")
        assertTrue(held { posts.isEmpty() })
    }

    @Test
    fun offlineOnlyAFirstPageFallsBackToTheKeptFeedAndWithoutOneTheErrorShows() {
        rule.waitForText("跳过")
        val store = CloudCommunityStore(context)
        val posts = mutableStateOf(listOf<JSONObject>())
        val cached = mutableStateOf(false)
        // Starts with a non-empty cursor, so the fallback's clearing of the cursor can be seen.
        val cursor = mutableStateOf("9")
        fun feed(nextPage: Boolean) = runCatching {
            runBlocking { loadFeed(api, store, mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), cursor, posts, cached, mutableStateOf(""), mutableIntStateOf(0), nextPage) }
        }
        server.stop()
        // With no kept feed, a first page fails and shows this message.
        assertEquals("连接暂时不可用，请重试；草稿仍在本机", feed(false).exceptionOrNull()?.message)
        store.cache(listOf(JSONObject().put("id", "kept")))
        // A next page never falls back, even with a kept feed.
        assertTrue(feed(true).isFailure)
        // The first page falls back: the kept row is shown, cached is set and the cursor is
        // cleared, so no further page is offered.
        assertTrue(feed(false).isSuccess && cached.value && cursor.value.isEmpty() && posts.value.single().getString("id") == "kept")
    }

}
