/*
 * Blocks the target's author through the community API, then closes the block dialog, drops the
 * open post, wipes local feed data and images, and reloads the feed. Every screen value it touches
 * is a MutableState field, so the button writes straight into the caller's state.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Confirm button of the block dialog: blocks the author, resets the feed and loads it again. */
internal class BlockButtonContent(
    private val scope: CoroutineScope,
    private val target: ReportTarget,
    private val context: Context,
    private val store: CloudCommunityStore,
    private val busyState: MutableState<Boolean>,
    private val api: CommunityApiClient,
    private val blockingState: MutableState<ReportTarget?>,
    private val selectedState: MutableState<JSONObject?>,
    private val postsState: MutableState<List<JSONObject>>,
    private val pageState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val topicState: MutableState<String>,
    private val myOnlyState: MutableState<Boolean>,
    private val nextCursorState: MutableState<String>,
    private val cachedState: MutableState<Boolean>,
    private val imageScopeState: MutableState<String>,
    private val imageRevisionState: MutableIntState,
    private val noticeState: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // Disabled while busyState is true, to stop a second block being sent.
        TextButton(
            onClick = {
                runCommunityAction(scope, busyState, noticeState) {
                    // The PUT goes first. If it throws, none of the later steps run and local
                    // state is left as it was.
                    api.request("PUT", "/blocks/${target.author}")
                    blockingState.value = null
                    // Clearing the selection drops any open post, which could be one of the
                    // blocked author's.
                    selectedState.value = null
                    // Clears every cached community image on the IO dispatcher, not only the
                    // blocked author's.
                    clearCommunityImages(context)
                    // The in-memory list and the stored feed are both emptied before loadFeed, so
                    // the reload does not show the earlier posts.
                    postsState.value = emptyList()
                    store.clearFeed()
                    pageState.value = "feed"
                    // Reloads using the current query, topic and my-only filters.
                    loadFeed(api, store, queryState, topicState, myOnlyState, nextCursorState, postsState, cachedState, imageScopeState, imageRevisionState)
                }
            },
            enabled = !busyState.value,
        ) {
            Text("拉黑")
        }
    }
}
