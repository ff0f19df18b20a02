/*
 * Deletes a community post or comment on the server, then refreshes the local state that showed
 * it. A click sends DELETE, evicts the deleted post's cached images, clears deleting and the
 * stored feed, and then reloads. A deleted post closes the detail view, switches page to "feed"
 * and reloads the feed. A deleted comment reloads the comments and refetches the open post.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import com.zensara.confidence_agent.data.repository.strings
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs the action through runCommunityAction with busy and notice; the button stays disabled while busy is true,
 * so a second delete cannot start.
 */
@Composable internal fun DeleteButton(scope: CoroutineScope, target: ReportTarget, imageCache: CommunityImageCache, store: CloudCommunityStore, busy: MutableState<Boolean>, api: CommunityApiClient, imageScope: MutableState<String>, posts: MutableState<List<JSONObject>>, selected: MutableState<JSONObject?>, deleting: MutableState<ReportTarget?>, page: MutableState<String>, query: MutableState<String>, topic: MutableState<String>, myOnly: MutableState<Boolean>, nextCursor: MutableState<String>, cached: MutableState<Boolean>, imageRevision: MutableIntState, comments: MutableState<List<JSONObject>>, commentCursor: MutableState<String>, notice: MutableState<String>) { TextButton({ runCommunityAction(scope, busy, notice) {
// Any kind other than "post" is treated as a comment; for example, kind "comment" with id "7"
// gives /comments/7.
val path = if (target.kind == "post") "/posts/${target.id}" else "/comments/${target.id}"
api.request("DELETE", path)
// Drop cached images of the deleted post from the feed and the open detail view
if (target.kind == "post") (posts.value + listOfNotNull(selected.value)).filter { item -> item.optString("id") == target.id }.flatMap { item -> item.optJSONArray("media_ids").strings() }.let { imageCache.evict(imageScope.value, it) }
// Reached only after the DELETE call returns; if the request throws, the steps below are skipped
// and deleting keeps its target.
deleting.value = null
store.clearFeed()
if (target.kind == "post") { selected.value = null
page.value = "feed"
loadFeed(api, store, query, topic, myOnly, nextCursor, posts, cached, imageScope, imageRevision) } else {
loadComments(api, selected, comments, commentCursor)
// For a comment, the post still open in detail is fetched again and handed to updatePost.
selected.value?.let { post ->
val detail = api.request("GET", "/posts/${post.getString("id")}")
updatePost(imageCache, store, posts, selected, imageScope, detail)
}
}
} }, enabled = !busy.value) { Text("Delete") } }
