/*
 * Shows the community tab as one lazy list whose content is picked by a page string ("feed",
 * "detail", "publish", "blocks"), with dialogs for the row menu, reports, blocking, deletion,
 * profile, record import and video copies drawn on top. All state lives in remembered MutableState
 * holders inside CommunityScreen and is passed to top-level helpers, which change it in place.
 * loadFeed, loadComments and updatePost are how server replies reach the feed, the open detail and
 * the feed copy kept by the store. Server rows stay raw JSONObjects read by key. Pictures load
 * through an image cache, and each card's loader is keyed by a scope, a revision number and the
 * picture id; every successful feed load bumps the revision.
 */
package com.zensara.confidence_agent.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.data.model.CommunityPost
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityDraft
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.objects
import com.zensara.confidence_agent.data.repository.strings
import com.zensara.confidence_agent.ui.components.SectionHeading
import com.zensara.confidence_agent.ui.components.WarmCard
import com.zensara.confidence_agent.ui.components.noRippleClickable
import com.zensara.confidence_agent.ui.theme.InkMuted
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

internal val communityTopics = listOf("成长分享", "情绪练习", "小小胜利", "求助讨论")

/**
 * Indexed by an author's avatar number; CommunityAuthor shows the first entry for any number
 * outside 0 to 7.
 */
internal val communityAvatars = listOf("🌱", "🌻", "🐳", "🦊", "🐼", "🌙", "⭐", "🍀")

/**
 * The first reason is preselected each time the report dialog opens from the row menu.
 */
private val reportReasons = listOf("不友善或骚扰", "广告或垃圾信息", "不实或危险内容", "其他")

/** The community tab: cloud feed, post detail, publishing, blocked users and clips made on this phone. */
@Composable
fun CommunityScreen(
    contentPadding: PaddingValues,
    userName: String,
    onDetailVisibilityChanged: (Boolean) -> Unit,
    pendingVideoPath: String?,
    onVideoConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { CommunityApiClient() }
    val store = remember { CloudCommunityStore(context) }
    val imageCache = remember { CommunityImageCache(context) }
    // Chooses the list branch; any value other than "detail", "publish" or "blocks" falls to the
    // else branch and shows the feed.
    val page = remember { mutableStateOf("feed") }
    val query = remember { mutableStateOf("") }
    val topic = remember { mutableStateOf("") }
    val myOnly = remember { mutableStateOf(false) }
    // Empty means there is no further page. loadFeed stores the server's next_cursor here, and the
    // offline fallback clears it, so a kept feed offers no "load more".
    val nextCursor = remember { mutableStateOf("") }
    val posts = remember { mutableStateOf(listOf<JSONObject>()) }
    // True while the shown rows came from the store's kept feed rather than from the server.
    val cached = remember { mutableStateOf(false) }
    // imageScope and imageRevision, together with a picture id, key each picture loader in
    // CloudPostCard; raising the revision makes every shown picture load again through the cache.
    val imageScope = remember { mutableStateOf(api.imageCacheScope) }
    val imageRevision = remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf("") }
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // While false, the detail page shows neither the post nor its comments.
    val detailReady = remember { mutableStateOf(false) }
    val comments = remember { mutableStateOf(listOf<JSONObject>()) }
    val commentCursor = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val pendingComment = remember { mutableStateOf(false) }
    // Sent with a comment so the server can match a retried send. It is replaced only after a send
    // is confirmed, so a retry of a failed send reuses it.
    val commentClientId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Each ReportTarget holder shows its dialog while it is non-null; setting it back to null
    // closes that dialog.
    val menu = remember { mutableStateOf<ReportTarget?>(null) }
    val reporting = remember { mutableStateOf<ReportTarget?>(null) }
    val reportReason = remember { mutableStateOf(reportReasons[0]) }
    val reportText = remember { mutableStateOf("") }
    val blocking = remember { mutableStateOf<ReportTarget?>(null) }
    val deleting = remember { mutableStateOf<ReportTarget?>(null) }
    val nickname = remember { mutableStateOf("") }
    val avatar = remember { mutableIntStateOf(0) }
    val profileDialog = remember { mutableStateOf(false) }
    // Starts from the stored draft, so an unsent draft is still there when the screen is composed
    // again.
    val draft = remember { mutableStateOf(store.draft()) }
    val importRecords = remember { mutableStateOf(false) }
    val blockedUsers = remember { mutableStateOf(listOf<JSONObject>()) }
    val localPosts = remember { mutableStateOf(listOf<CommunityPost>()) }
    val videoToPlay = remember { mutableStateOf<String?>(null) }

    // The picker itself caps one pick at three items.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isNotEmpty()) runCommunityAction(scope, busy, notice) {
            // Each picture is kept with the draft as soon as it is imported, up to three in all.
            uris.take(3 - draft.value.pictures.size).forEach {
                // Each import is saved at once, so pictures imported before a failing one stay in
                // the draft. The free-slot count is taken once before the loop: with one picture
                // already kept, only the first two picked uris are used.
                saveDraft(store, draft, draft.value.copy(pictures = draft.value.pictures + store.importPicture(it)))
            }
        }
    }
    // Asks the system where to create an mp4 file; the suggested name comes from the video
    // dialog's launch call.
    val videoSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        val source = videoToPlay.value
        // A cancelled picker gives a null uri and nothing is saved. The video dialog closes only
        // after saveVideo returns.
        if (uri != null && source != null) runCommunityAction(scope, busy, notice) {
            saveVideo(context, uri, source, notice)
            videoToPlay.value = null
        }
    }

    // Runs once when the screen enters composition. Both requests run in order inside one action,
    // so a feed load that throws also skips the profile request, whose "configured" flag gates
    // publishing.
    LaunchedEffect(Unit) {
        runCommunityAction(scope, busy, notice) {
            loadFeed(api, store, query, topic, myOnly, nextCursor, posts, cached, imageScope, imageRevision)
            profile.value = api.request("GET", "/profile")
        }
    }
    // Reruns on every page change, including the return to the feed, and hands openDetail the
    // state it needs for the post held in selected.
    LaunchedEffect(page.value) {
        openDetail(scope, onDetailVisibilityChanged, page, detailReady, comments, comment, pendingComment, commentClientId, busy, api, imageCache, store, selected, imageScope, imageRevision, commentCursor, posts, notice)
    }
    // A clip from the video studio becomes a local post here; it is taken once.
    LaunchedEffect(pendingVideoPath) {
        if (pendingVideoPath != null) {
            // The new local post goes first. onVideoConsumed runs after it is added, so the caller
            // can drop the path without losing the clip.
            localPosts.value = listOf(CommunityPost("我的成长小片", "在成长小片工作室生成的视频。", videoPath = pendingVideoPath)) + localPosts.value
            onVideoConsumed()
        }
    }
    // Enabled only off the feed, so on the feed a back press is left to other handlers.
    BackHandler(page.value != "feed") {
        selected.value = null
        page.value = "feed"
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = contentPadding.calculateTopPadding() + 16.dp, bottom = contentPadding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A notice stays at the top of the list until the user dismisses it.
        if (notice.value.isNotEmpty()) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(notice.value, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                TextButton({ notice.value = "" }) { Text("知道了") }
            }
        }
        if (page.value != "feed") item {
            TextButton({
                selected.value = null
                page.value = "feed"
            }) { Text("← 返回社区") }
        }
        when (page.value) {
            "detail" -> {
                val post = selected.value
                // While an action is busy and the detail is not ready, neither the post nor the
                // reload button shows.
                if (post != null && detailReady.value) {
                    item { CommunityPostItem(post, api, imageCache, scope, store, imageScope, imageRevision, busy, posts, selected, notice, menu) }
                } else if (!busy.value) {
                    item { CommunityReloadButton(scope, selected, api, imageScope, imageRevision, detailReady, comments, commentCursor, busy, notice) }
                }
                if (detailReady.value) {
                    item { SectionHeading("评论") }
                    // Keys are comment ids, which must be unique across appended pages, or the
                    // list throws on a duplicate key.
                    items(comments.value, key = { it.getString("id") }) { row -> WarmCard { CommunityRowContent(row, busy, menu) } }
                    if (commentCursor.value.isNotEmpty()) item { CommunityLoadMoreItem(scope, busy, api, selected, comments, commentCursor, notice) }
                    item {
                        // A comment that was sent but not confirmed stays locked, so a retry reuses its client id.
                        OutlinedTextField(comment.value, { if (it.length <= 500) comment.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value && !pendingComment.value, label = { Text("写评论") })
                        Button(
                            onClick = {
                                runCommunityAction(scope, busy, notice) {
                                    // With no post selected, the action ends before anything is
                                    // sent.
                                    val id = selected.value?.getString("id") ?: return@runCommunityAction
                                    // Set before the request. If the request throws, the field
                                    // stays locked, the text and client id are kept, and the
                                    // button reads 重试发送.
                                    pendingComment.value = true
                                    api.request("POST", "/posts/$id/comments", JSONObject().put("client_id", commentClientId.value).put("content", comment.value.trim()))
                                    comment.value = ""
                                    pendingComment.value = false
                                    // Only a confirmed send clears the text and draws a new id for
                                    // the next comment.
                                    commentClientId.value = UUID.randomUUID().toString()
                                    // Reloads the first comment page instead of appending. It then
                                    // fetches the post again, so its comment count in the feed and
                                    // in the detail matches the server.
                                    loadComments(api, selected, comments, commentCursor)
                                    updatePost(imageCache, store, posts, selected, imageScope, api.request("GET", "/posts/$id"))
                                }
                            },
                            enabled = !busy.value && comment.value.isNotBlank(),
                        ) { Text(if (pendingComment.value) "重试发送" else "发送") }
                    }
                }
            }
            "publish" -> {
                item { CommunityPublishForm(store, profile, busy, nickname, avatar, profileDialog, draft, photoPicker, importRecords) }
                // Picture rows have no keys. Removing one drops the first list entry equal to its
                // path.
                items(draft.value.pictures) { path ->
                    Column {
                        LocalCommunityPicture(path)
                        // Removal is locked while the draft is pending, so the pictures of a
                        // publish awaiting retry stay as they were sent.
                        TextButton({ saveDraft(store, draft, draft.value.copy(pictures = draft.value.pictures - path)) }, enabled = !busy.value && !draft.value.pending) { Text("移除这张") }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            onClick = {
                                runCommunityAction(scope, busy, notice) {
                                    publishCommunityDraft(api, store, draft, detailReady, selected, page, query, topic, myOnly, nextCursor, posts, cached, imageScope, imageRevision, notice)
                                }
                            },
                            enabled = !busy.value && profile.value?.optBoolean("configured") == true && (draft.value.title.isNotBlank() || draft.value.content.isNotBlank()),
                        ) { Text(if (draft.value.pending) "重试发布" else "发布") }
                        TextButton({
                            // Clears the store before the state, in the same order saveDraft
                            // keeps.
                            store.clearDraft()
                            draft.value = CloudCommunityDraft()
                        }, enabled = !busy.value) { Text("清空草稿") }
                    }
                }
            }
            "blocks" -> {
                item { SectionHeading("屏蔽列表") }
                items(blockedUsers.value, key = { it.getString("id") }) { user ->
                    WarmCard {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { CommunityAuthor(user) }
                            TextButton(UnblockUserAction(api, user, store, blockedUsers, scope, busy, notice), enabled = !busy.value) { Text("解除拉黑") }
                        }
                    }
                }
                // Shown under the heading when no blocked user is loaded.
                if (blockedUsers.value.isEmpty()) item { Text("你还没有拉黑任何人。", color = InkMuted) }
            }
            else -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionHeading("体验者社区", Modifier.weight(1f))
                        TextButton({ page.value = "publish" }) { Text("发布") }
                        // Fills the dialog fields from the last profile loaded.
                        TextButton({ profileAction(profile, nickname, avatar, profileDialog) }, enabled = !busy.value) { Text("资料") }
                        TextButton({ runCommunityAction(scope, busy, notice) { loadBlockedUsers(api, blockedUsers, page) } }, enabled = !busy.value) { Text("屏蔽") }
                    }
                    if (userName.isNotBlank()) Text("$userName，看看其他体验者的分享吧。", color = InkMuted)
                }
                item { with(CommunityItemContent(query, scope, store, busy, myOnly, api, topic, nextCursor, posts, cached, imageScope, imageRevision, notice, profile)) { Content() } }
                // Local clips sit above the cloud feed and are not keyed.
                items(localPosts.value) { post -> WarmCard { CommunityPostContent(post, scope, store, busy, draft, page, notice, videoToPlay) } }
                val rows = posts.value
                // Keyed by post id, so ids must stay unique across the pages that loadFeed
                // appends.
                items(rows, key = { it.getString("id") }) { post ->
                    CloudPostCard(post, api, imageCache, imageScope.value, imageRevision.intValue, true, false, {
                        selected.value = post
                        page.value = "detail"
                    }, {}, {}, !busy.value)
                }
                // Shown only while the server has reported a further page.
                if (nextCursor.value.isNotEmpty()) item {
                    TextButton({
                        runCommunityAction(scope, busy, notice) {
                            loadFeed(api, store, query, topic, myOnly, nextCursor, posts, cached, imageScope, imageRevision, nextPage = true)
                        }
                    }, enabled = !busy.value) { Text("加载更多") }
                }
                // Hidden while busy, so an empty list during the first load shows no message.
                if (rows.isEmpty() && !busy.value) item { Text("这里还没有帖子。", color = InkMuted) }
            }
        }
    }

    // Own rows offer only deletion; other rows offer report and block. Each choice closes the menu
    // before opening its own dialog, so the two dialogs never show together.
    menu.value?.let { target ->
        AlertDialog(
            onDismissRequest = { menu.value = null },
            confirmButton = { TextButton({ menu.value = null }) { Text("关闭") } },
            text = {
                Column {
                    if (target.mine) {
                        TextButton({ menu.value = null; deleting.value = target }) { Text("删除") }
                    } else {
                        TextButton({
                            menu.value = null
                            // A new report always starts from the first reason and empty extra
                            // text.
                            reportReason.value = reportReasons[0]
                            reportText.value = ""
                            reporting.value = target
                        }) { Text("举报") }
                        TextButton({ menu.value = null; blocking.value = target }) { Text("拉黑作者") }
                    }
                }
            },
        )
    }
    reporting.value?.let { target ->
        AlertDialog(
            onDismissRequest = { reporting.value = null },
            confirmButton = { ReportButtonContent(scope, target, busy, api, reportReason, reportText, reporting, notice)() },
            dismissButton = { TextButton({ reporting.value = null }) { Text("取消") } },
            title = { Text("举报") },
            text = {
                Column {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Exactly one reason is selected; tapping a chip replaces the choice.
                        reportReasons.forEach { reason -> FilterChip(reportReason.value == reason, { reportReason.value = reason }, { Text(reason) }) }
                    }
                    // The same 500-character rule as the comment field applies.
                    OutlinedTextField(reportText.value, { if (it.length <= 500) reportText.value = it }, label = { Text("补充说明（可选）") })
                }
            },
        )
    }
    blocking.value?.let { target ->
        AlertDialog(
            onDismissRequest = { blocking.value = null },
            confirmButton = { BlockButtonContent(scope, target, context, store, busy, api, blocking, selected, posts, page, query, topic, myOnly, nextCursor, cached, imageScope, imageRevision, notice)() },
            dismissButton = { UnblockButtonContent(blocking)() },
            title = { Text("拉黑这位作者？") },
            text = { Text("拉黑后不再看到对方的帖子和评论，可在屏蔽列表中解除。") },
        )
    }
    deleting.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { DeleteButton(scope, target, imageCache, store, busy, api, imageScope, posts, selected, deleting, page, query, topic, myOnly, nextCursor, cached, imageRevision, comments, commentCursor, notice) },
            dismissButton = { CancelButton(deleting) },
            title = { Text(if (target.kind == "post") "删除这条帖子？" else "删除这条评论？") },
        )
    }
    if (profileDialog.value) {
        AlertDialog(
            onDismissRequest = { profileDialog.value = false },
            confirmButton = {
                TextButton({
                    // profileSaver returns the action that runCommunityAction then runs under the
                    // busy flag and notice.
                    runCommunityAction(scope, busy, notice, profileSaver(api, nickname, avatar, profile, profileDialog, store, query, topic, myOnly, nextCursor, posts, cached, imageScope, imageRevision))
                }, enabled = !busy.value && nickname.value.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton({ profileDialog.value = false }) { Text("取消") } },
            text = { CommunityScreenContent(nickname, avatar) },
        )
    }
    if (importRecords.value) {
        // A saved record's text is added to the draft's content, within its 2000 characters.
        val records = remember { LocalRecordRepository(context).load().filter { it.status == "saved" && it.text.isNotBlank() } }
        AlertDialog(
            onDismissRequest = { importRecords.value = false },
            confirmButton = { TextButton({ importRecords.value = false }) { Text("关闭") } },
            title = { Text("导入任务报告") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (records.isEmpty()) Text("还没有可导入的记录。")
                    records.forEach { record ->
                        TextButton({
                            /**
                             * The record is appended after a blank line, then the text is trimmed
                             * and cut to 2000 characters. Empty content plus "B" gives "\n\nB",
                             * which the trim turns into "B"; content "A" gives "A\n\nB".
                             */
                            saveDraft(store, draft, draft.value.copy(content = (draft.value.content + "\n\n" + record.text).trim().take(2000)))
                            importRecords.value = false
                        }) { Text(record.text, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    }
                }
            },
        )
    }
    // Stays open with its path until closed or until a copy is saved, because videoSaver reads the
    // source path from videoToPlay.
    videoToPlay.value?.let { path ->
        AlertDialog(
            onDismissRequest = { videoToPlay.value = null },
            confirmButton = { TextButton({ videoSaver.launch(File(path).name) }, enabled = !busy.value) { Text("保存副本") } },
            dismissButton = { TextButton({ videoToPlay.value = null }) { Text("关闭") } },
            title = { Text("播放视频") },
            text = { Text("社区里暂不能直接播放视频。保存一份副本到手机后，可用系统播放器观看。") },
        )
    }
}

/** One cloud post: author, text, topic and time, its pictures; the detail form adds like and menu. */
@Composable
internal fun CloudPostCard(
    post: JSONObject,
    api: CommunityApiClient,
    imageCache: CommunityImageCache,
    imageScope: String,
    imageRevision: Int,
    openable: Boolean,
    detail: Boolean,
    onOpen: () -> Unit,
    onLike: () -> Unit,
    onMenu: () -> Unit,
    enabled: Boolean,
) {
    // A tap opens the post only when the card is openable and not disabled.
    WarmCard(Modifier.noRippleClickable(openable && enabled, onOpen)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every post must carry an author object; getJSONObject throws without one.
            CommunityAuthor(post.getJSONObject("author"))
            if (post.optString("title").isNotBlank()) Text(post.optString("title"), style = MaterialTheme.typography.titleMedium)
            // Feed cards cut the text to four lines with an ellipsis; the detail form shows all of
            // it.
            Text(post.optString("content"), maxLines = if (detail) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each picture id gets an equal share of the row's width as a square tile.
                post.optJSONArray("media_ids").strings().forEach { id ->
                    val picture by produceState<Bitmap?>(null, imageScope, imageRevision, id) {
                        // A failed load gives null. The tile then stays empty but keeps its space,
                        // and it loads again only when the scope, revision or id changes.
                        value = runCatching { imageCache.load(imageScope, id) { api.download(id) } }.getOrNull()
                    }
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp))) {
                        picture?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                }
            }
            // Missing fields show as an empty topic and zero counts, because optString and optInt
            // return "" and 0.
            val stats = "#${post.optString("topic")} · ${cloudTime(post.optString("created_at"))} · 赞 ${post.optInt("like_count")} · 评论 ${post.optInt("comment_count")}"
            Text(stats, style = MaterialTheme.typography.bodySmall, color = InkMuted)
            if (detail) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label follows the post's liked flag, which is false when absent.
                    TextButton(onLike, Modifier.weight(1f), enabled = enabled) { Text(if (post.optBoolean("liked")) "♥ 取消点赞" else "♡ 点赞") }
                    TextButton(onMenu, enabled = enabled) { RowMenuLabel() }
                }
            }
        }
    }
}

@Composable
internal fun CommunityAuthor(author: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(communityAvatars.getOrElse(author.optInt("avatar")) { communityAvatars[0] }, style = MaterialTheme.typography.titleLarge)
        // A blank or missing nickname shows as 体验者.
        Text(author.optString("nickname").ifBlank { "体验者" }, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
internal fun LocalCommunityPicture(path: String) {
    // Loads again when the path changes. Nothing is drawn until a bitmap arrives, or if none does.
    val picture by produceState<Bitmap?>(null, path) { loadLocalPicture(path) }
    picture?.let {
        Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    }
}

/** Label of a row's menu button. */
@Composable
internal fun RowMenuLabel() { Text("···") }

/** Label of the button that loads more comments. */
@Composable
internal fun LoadMoreCommentsLabel() { Text("加载更多评论") }

/** The server's ISO time in this phone's zone, e.g. "3月5日 14:20"; text it cannot read is shown as it came. */
internal fun cloudTime(createdAt: String): String = runCatching {
    // Any parse or format error returns the raw text unchanged.
    DateTimeFormatter.ofPattern("M月d日 HH:mm").format(Instant.parse(createdAt).atZone(ZoneId.systemDefault()))
}.getOrDefault(createdAt)

/**
 * The author is empty when the row has no author object or id. A missing "mine" means false, so
 * such rows get report and block, not delete.
 */
internal fun target(row: JSONObject, kind: String) = ReportTarget(
    kind = kind,
    id = row.getString("id"),
    author = row.optJSONObject("author")?.optString("id").orEmpty(),
    mine = row.optBoolean("mine"),
)

/**
 * Builds the row's menu action and runs it at once.
 */
internal fun communityRowMenuOpen(row: JSONObject, menu: MutableState<ReportTarget?>) = CommentMenuAction(row, menu)()

/** Opens the profile dialog with what the server holds. */
internal fun profileAction(profile: MutableState<JSONObject?>, nickname: MutableState<String>, avatar: MutableIntState, profileDialog: MutableState<Boolean>) {
    // With no profile loaded, the dialog opens with an empty nickname and avatar 0.
    nickname.value = profile.value?.optString("nickname").orEmpty()
    avatar.intValue = profile.value?.optInt("avatar") ?: 0
    profileDialog.value = true
}

/** Keeps the draft on the phone first, so the screen never shows a draft that was not stored. */
internal fun saveDraft(store: CloudCommunityStore, draft: MutableState<CloudCommunityDraft>, value: CloudCommunityDraft) {
    // If saving throws, the shown draft stays as it was.
    store.save(value)
    draft.value = value
}

/** Puts a local post into the draft; its picture is copied like a picked photo, a video stays on the phone. */
internal suspend fun reeditPost(post: CommunityPost, store: CloudCommunityStore, draft: MutableState<CloudCommunityDraft>, page: MutableState<String>) {
    // A post without an image gives an empty picture list; the image is imported from its file
    // uri, like a picked photo.
    val pictures = listOfNotNull(post.imagePath).map { store.importPicture(Uri.fromFile(File(it))) }
    // Title and content are cut to 50 and 2000 characters. The draft is stored before the page
    // switches, so the publish form opens on the saved draft.
    saveDraft(store, draft, CloudCommunityDraft(title = post.title.take(50), content = post.content.take(2000), pictures = pictures))
    page.value = "publish"
}

/** Applies the server's copy of a post to the feed, the open detail and the kept feed; pictures it no longer lists leave the cache. */
internal fun updatePost(
    imageCache: CommunityImageCache,
    store: CloudCommunityStore,
    posts: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    imageScope: MutableState<String>,
    post: JSONObject,
) {
    val id = post.getString("id")
    // Collects the post's old picture ids from both the feed and the open detail. If they held {a,
    // b} and the server now lists {b, c}, only a is evicted.
    val before = (posts.value + listOfNotNull(selected.value)).filter { it.optString("id") == id }.flatMap { it.optJSONArray("media_ids").strings() }
    imageCache.evict(imageScope.value, before.toSet() - post.optJSONArray("media_ids").strings().toSet())
    posts.value = posts.value.map { if (it.optString("id") == id) post else it }
    if (selected.value?.optString("id") == id) selected.value = post
    // The kept feed is rewritten after each update, so an offline fallback shows the latest copy.
    store.cache(posts.value)
}

/**
 * Loads the first feed page for the current search, topic and owner filter, or with nextPage the
 * page after the cursor. Offline, the first page falls back to the kept feed, which shows its notice.
 */
internal suspend fun loadFeed(
    api: CommunityApiClient,
    store: CloudCommunityStore,
    queryState: MutableState<String>,
    topicState: MutableState<String>,
    myOnlyState: MutableState<Boolean>,
    nextCursorState: MutableState<String>,
    postsState: MutableState<List<JSONObject>>,
    cachedState: MutableState<Boolean>,
    imageScopeState: MutableState<String>,
    imageRevisionState: MutableIntState,
    nextPage: Boolean = false,
) {
    // A first-page load always sends an empty cursor, whatever a previous load left behind.
    val cursor = if (nextPage) nextCursorState.value else ""
    // The trimmed query, topic and cursor are each URL-encoded, so spaces or & in a search cannot
    // break the query string.
    val path = "/posts?q=${Uri.encode(queryState.value.trim())}&topic=${Uri.encode(topicState.value)}&mine=${myOnlyState.value}&cursor=${Uri.encode(cursor)}"
    val page = try {
        api.request("GET", path)
    } catch (error: IOException) {
        val kept = store.cache()
        // Only a first-page load falls back, and only when the store holds rows. A failed next
        // page or an empty store rethrows, and errors other than IOException never reach this
        // catch.
        if (nextPage || kept.isEmpty()) throw error
        postsState.value = kept
        nextCursorState.value = ""
        // The kept rows are shown as they were, with paging off and the cached flag set.
        cachedState.value = true
        return
    }
    val rows = page.optJSONArray("items").objects()
    // A next page is appended to the rows already shown; a first page replaces them.
    postsState.value = if (nextPage) postsState.value + rows else rows
    // A missing next_cursor becomes "", which ends paging.
    nextCursorState.value = page.optString("next_cursor")
    cachedState.value = false
    imageScopeState.value = api.imageCacheScope
    // Raising the revision restarts every picture loader keyed by it, under the scope the client
    // now reports.
    imageRevisionState.intValue += 1
    // The kept copy includes every appended page, not only the first.
    store.cache(postsState.value)
}

/** Loads the first comment page of the selected post, or with append the page after the cursor. */
internal suspend fun loadComments(
    api: CommunityApiClient,
    selected: MutableState<JSONObject?>,
    comments: MutableState<List<JSONObject>>,
    commentCursor: MutableState<String>,
    append: Boolean = false,
) {
    // With no post selected, nothing is requested and the comments stay as they are.
    val id = selected.value?.getString("id") ?: return
    val page = api.request("GET", "/posts/$id/comments?cursor=${Uri.encode(if (append) commentCursor.value else "")}")
    val rows = page.optJSONArray("items").objects()
    // Appending adds the next page; otherwise the first page replaces the list.
    comments.value = if (append) comments.value + rows else rows
    commentCursor.value = page.optString("next_cursor")
}
