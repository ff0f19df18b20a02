package com.zensara.confidence_agent

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.RecordMode
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.CloudAccess
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.remote.CommunityHttpException
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.ui.screens.CommunityScreen
import com.zensara.confidence_agent.ui.screens.loadFeed
import com.zensara.confidence_agent.ui.theme.ConfidenceAgentTheme
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CommunityState

/** Community tab against the stand-in; other people's posts come from a second device using the app's own client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityTest {
    private val server = startStub()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop()

    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val me get() = DeviceIdStore(context).get()
    private val api = CommunityApiClient()
    private val images get() = CommunityImageCache(context)

    private fun <T> held(read: CommunityState.() -> T): T = server.state("community") { CommunityState() }.let { synchronized(it) { it.read() } }

    private val otherToken by lazy {
        val connection = URL(System.getProperty("confidence.server") + "/api/v1/devices/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"device_id":"other"}""".toByteArray()) }
        JSONObject(connection.inputStream.reader().readText()).getString("token")
    }

    private fun <T> asMe(block: suspend CommunityApiClient.() -> T): T = runBlocking { api.block() }

    /** The app's client with a second device's credential (kept where CloudAccess reads it), then this device's again. */
    private fun <T> asOther(block: suspend CommunityApiClient.() -> T): T {
        val prefs = context.getSharedPreferences("cloud_access", Context.MODE_PRIVATE)
        val mine = prefs.getString("token", null)
        prefs.edit().putString("token", otherToken).commit()
        CloudAccess.init(context)
        try {
            return asMe { request("PATCH", "/profile", JSONObject().put("nickname", "小林")); block() }
        } finally {
            prefs.edit().putString("token", mine).commit()
            CloudAccess.init(context)
        }
    }

    private fun post(title: String, topic: String = "成长分享", media: List<String> = emptyList()) =
        JSONObject().put("title", title).put("content", "内容$title").put("topic", topic).put("media_ids", JSONArray(media))

    private fun picture(name: String) = File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun setProfile() = asMe { request("PATCH", "/profile", JSONObject().put("nickname", "小鱼").put("avatar", 2)) }

    private fun home() {
        rule.waitForText("跳过")
        rule.onNodeWithText("跳过").performClick()
        rule.waitForText("每日打卡  1 / 2")
        rule.onNodeWithText("取消").performClick()
    }

    private fun sees(text: String) = File("/tmp/community-debug.txt").appendText("sees $text ${System.currentTimeMillis()}\n").let { 0 }.let { runCatching { rule.waitUntil(15_000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    } }.onFailure { File("/tmp/community-debug.txt").appendText("DBG " + rule.screenTexts() + "\n"); throw it }.getOrThrow() }

    /** Taps the text once its control is enabled (not busy), scrolling the list to it. */
    private fun tap(text: String, index: Int = 0) {
        File("/tmp/community-debug.txt").appendText("tap $text ${rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size} ${rule.onAllNodesWithText(text).fetchSemanticsNodes().size} ${rule.screenTexts()}\n")
        rule.waitUntil(15_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
            runCatching { rule.onAllNodesWithText(text)[index].assertIsEnabled() }.isSuccess
        }
        rule.onAllNodesWithText(text)[index].performClick()
    }

    private fun titles(vararg expected: String) = rule.waitUntil(15_000) {
        rule.screenTexts().filter { it.startsWith("帖子") || it == "我的近况" } == expected.toList()
    }

    /** Answers the activity this screen started last (the app's start may have asked for a permission before). */
    private fun answer(result: Intent) {
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(generateSequence { activity.nextStartedActivityForResult }.last().intent, Activity.RESULT_OK, result)
    }

    private fun menu(item: String, confirm: String, index: Int = 0) {
        tap("···", index)
        rule.onNodeWithText(item).performClick()
        rule.onNodeWithText(confirm).performClick()
    }

    @Test
    fun feedPagesSearchesFiltersMineAndTopicAndShowsTheKeptFeedOffline() {
        home()
        setProfile()
        asMe { request("POST", "/posts", post("我的近况", "情绪练习")) }
        asOther { (1..11).forEach { request("POST", "/posts", post("帖子$it", if (it == 3) "情绪练习" else "成长分享")) } }
        rule.onNodeWithText("社区").performClick()
        rule.waitForText("帖子11")
        assertTrue(runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("我的近况")) }.isFailure)
        tap("加载更多")
        sees("我的近况")
        rule.onNode(hasSetTextAction() and hasText("搜索")).performTextInput("子7")
        tap("刷新")
        titles("帖子7")
        rule.onNode(hasSetTextAction() and hasText("搜索")).performTextClearance()
        tap("情绪练习")
        titles("帖子3", "我的近况")
        tap("我的")
        titles("我的近况")
        tap("全部")
        titles("帖子3", "我的近况")
        server.stop()
        tap("刷新")
        sees("显示上次加载的内容；联网刷新后更新。离线时不能发布或互动。")
        titles("帖子3", "我的近况")
    }

    @Test
    fun detailLikesPagesCommentsWritesDeletesReportsAndBlocksItsAuthor() {
        home()
        setProfile()
        val id = asOther {
            val id = request("POST", "/posts", post("帖子甲", media = listOf(upload(picture("a.jpg").path)))).getString("id")
            (1..21).forEach { request("POST", "/posts/$id/comments", JSONObject().put("content", "评论$it")) }
            id
        }
        rule.onNodeWithText("社区").performClick()
        tap("帖子甲")
        sees("评论20")
        rule.waitUntil(15_000) { images.diskBytes() > 0 }
        tap("♡ 点赞")
        sees("♥ 取消点赞")
        assertEquals(setOf(me), held { likes[id] })
        tap("♥ 取消点赞")
        sees("♡ 点赞")
        assertEquals(emptySet<String>(), held { likes[id] })
        tap("···")
        rule.onNodeWithText("举报").performClick()
        rule.onNodeWithText("广告或垃圾信息").performClick()
        rule.onNodeWithText("提交").performClick()
        sees("举报已收到，谢谢你的反馈")
        assertEquals(listOf("post", id, "广告或垃圾信息"), held { reports.single().let { r -> listOf("kind", "target_id", "reason").map(r::getString) } })
        sees("写评论")
        rule.onNode(hasSetTextAction() and hasText("写评论")).performTextInput("我也试试")
        tap("发送")
        rule.waitUntil(15_000) { held { comments.any { it.getString("content") == "我也试试" } } }
        tap("加载更多评论")
        sees("评论21")
        sees("我也试试")
        rule.onNode(hasText("···") and hasAnySibling(hasText("我也试试"))).performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { held { comments.none { it.getString("content") == "我也试试" } } }
        menu("拉黑作者", "拉黑")
        sees("这里还没有帖子。")
        assertEquals(setOf(held { profiles.getValue("other").getString("id") }), held { blocks[me] })
        assertEquals(0L, images.diskBytes())
    }

    @Test
    fun postGoneWhenOpenedLeavesTheFeedAndItsPicturesTheCache() {
        home()
        val id = asOther { request("POST", "/posts", post("帖子乙", media = listOf(upload(picture("b.jpg").path)))).getString("id") }
        rule.onNodeWithText("社区").performClick()
        rule.waitForText("帖子乙")
        rule.waitUntil(15_000) { images.diskBytes() > 0 }
        asOther { request("DELETE", "/posts/$id") }
        tap("帖子乙")
        sees("帖子不存在或已删除")
        sees("这里还没有帖子。")
        assertEquals(0L, images.diskBytes())
    }

    @Test
    fun publishSetsProfileKeepsTheDraftImportsAReportAndResumesUploadsOfALockedDraft() {
        LocalRecordRepository(context).save(RecordDraft("r1", RecordMode.TEXT, 1, "saved", "完成了晨跑任务"))
        LocalRecordRepository(context).save(RecordDraft("r2", RecordMode.TEXT, 2, "draft", "还没写完"))
        home()
        rule.onNodeWithText("社区").performClick()
        tap("发布")
        tap("发布前请先设置社区昵称和头像")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("小鱼")
        rule.onNodeWithText("🐳").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发布前请先设置社区昵称和头像").fetchSemanticsNodes().isEmpty() }
        assertEquals("小鱼/2", held { profiles.getValue(me).let { "${it.getString("nickname")}/${it.getInt("avatar")}" } })
        rule.onNode(hasSetTextAction() and hasText("标题（50 字以内）")).performTextInput("第一次分享")
        rule.onNode(hasSetTextAction() and hasText("内容（2000 字以内）")).performTextInput("今天迈出一小步")
        tap("小小胜利")
        tap("导入任务报告")
        rule.onAllNodesWithText("还没写完").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        rule.onNodeWithText("完成了晨跑任务").performClick()
        tap("添加照片（0/3）")
        answer(Intent().setData(Uri.fromFile(picture("p1.jpg"))).apply { clipData = ClipData.newRawUri(null, Uri.fromFile(picture("p2.jpg"))) })
        sees("添加照片（2/3）")
        val draft = CloudCommunityStore(context).draft()
        assertEquals(listOf("第一次分享", "今天迈出一小步\n\n完成了晨跑任务", "小小胜利", 2), listOf(draft.title, draft.content, draft.topic, draft.pictures.size))
        val second = File(draft.pictures[1])
        val bytes = second.readBytes().also { second.delete() }
        tap("发布")
        sees(second.path)
        rule.onNode(hasSetTextAction() and hasText("标题（50 字以内）")).assertIsNotEnabled()
        assertEquals(listOf(true, 1, 1), CloudCommunityStore(context).draft().let { listOf(it.pending, it.uploaded.size, held { media.size }) })
        second.writeBytes(bytes)
        tap("重试发布")
        sees("已发布，其他体验者现在可以看到")
        assertEquals(listOf(2, 2), held { listOf(posts.single().getJSONArray("media_ids").length(), media.size) })
        assertEquals("", CloudCommunityStore(context).draft().title)
    }

    @Test
    fun blockedUsersListShowsTheBlockedAuthorAndUnblockLiftsIt() {
        home()
        val other = asOther { request("GET", "/profile").getString("id") }
        asMe { request("PUT", "/blocks/$other") }
        rule.onNodeWithText("社区").performClick()
        tap("屏蔽")
        sees("小林")
        tap("解除拉黑")
        sees("你还没有拉黑任何人。")
        assertEquals(emptySet<String>(), held { blocks[me] })
    }

    @Test
    fun clipFromTheStudioPlaysNoticeSavesACopyAndIsReeditedPublishedAndDeleted() {
        rule.waitForText("跳过")
        setProfile()
        val clip = File(context.filesDir, "growth_clips/clip.mp4").apply { parentFile!!.mkdirs(); writeText("clip") }
        rule.runOnUiThread { rule.activity.setContent { ConfidenceAgentTheme { CommunityScreen(PaddingValues(), "小鱼", {}, clip.path, {}) } } }
        tap("播放视频")
        rule.waitForText("社区里暂不能直接播放视频。保存一份副本到手机后，可用系统播放器观看。")
        rule.onNodeWithText("保存副本").performClick()
        val copy = File(context.cacheDir, "copy.mp4")
        answer(Intent().setData(Uri.fromFile(copy)))
        sees("视频已保存")
        assertEquals("clip", copy.readText())
        tap("修改后发布")
        tap("发布")
        sees("已发布，其他体验者现在可以看到")
        assertEquals("我的成长小片", held { posts.single().getString("title") })
        menu("删除", "Delete")
        sees("这里还没有帖子。")
        assertTrue(held { posts.isEmpty() })
    }

    @Test
    fun refusalsCarryTheServersDetailAndOfflineOnlyAFirstPageFallsBackToTheKeptFeed() {
        rule.waitForText("跳过")
        val gone = assertThrows(CommunityHttpException::class.java) { asMe { request("GET", "/posts/${UUID.randomUUID()}") } }
        assertEquals(404 to "帖子不存在或已删除", gone.status to gone.message)
        val store = CloudCommunityStore(context)
        val posts = mutableStateOf(listOf<JSONObject>())
        val cached = mutableStateOf(false)
        val cursor = mutableStateOf("9")
        fun feed(nextPage: Boolean) = runCatching {
            runBlocking { loadFeed(api, store, mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), cursor, posts, cached, mutableStateOf(""), mutableIntStateOf(0), nextPage) }
        }
        server.stop()
        assertEquals("连接暂时不可用，请重试；草稿仍在本机", feed(false).exceptionOrNull()?.message)
        store.cache(listOf(JSONObject().put("id", "kept")))
        assertTrue(feed(true).isFailure)
        assertTrue(feed(false).isSuccess && cached.value && cursor.value.isEmpty() && posts.value.single().getString("id") == "kept")
    }
}
