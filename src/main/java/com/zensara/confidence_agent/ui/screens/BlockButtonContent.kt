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
    private val busyDelegate: MutableState<Boolean>,
    private val api: CommunityApiClient,
    private val blockingDelegate: MutableState<ReportTarget?>,
    private val selectedDelegate: MutableState<JSONObject?>,
    private val postsDelegate: MutableState<List<JSONObject>>,
    private val pageDelegate: MutableState<String>,
    private val queryDelegate: MutableState<String>,
    private val topicDelegate: MutableState<String>,
    private val myOnlyDelegate: MutableState<Boolean>,
    private val nextCursorDelegate: MutableState<String>,
    private val cachedDelegate: MutableState<Boolean>,
    private val imageScopeDelegate: MutableState<String>,
    private val imageRevisionDelegate: MutableIntState,
    private val noticeDelegate: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // Disabled while busyDelegate is true, to stop a second block being sent.
        TextButton(
            onClick = {
                runCommunityAction(scope, busyDelegate, noticeDelegate) {
                    // Runs first, so if it throws, the later steps are skipped and the dialog and
                    // feed stay unchanged.
                    api.request("PUT", "/blocks/${target.author}")
                    blockingDelegate.value = null
                    selectedDelegate.value = null
                    // Clears every cached community image on the IO dispatcher, not only the
                    // blocked author's.
                    clearCommunityImages(context)
                    // The list and the store are emptied before reloading, so the blocked author's
                    // posts are not shown from memory or cache.
                    postsDelegate.value = emptyList()
                    store.clearFeed()
                    pageDelegate.value = "feed"
                    // Reloads with the current query, topic and my-only filters; only the page is
                    // reset.
                    loadFeed(api, store, queryDelegate, topicDelegate, myOnlyDelegate, nextCursorDelegate, postsDelegate, cachedDelegate, imageScopeDelegate, imageRevisionDelegate)
                }
            },
            enabled = !busyDelegate.value,
        ) {
            Text("拉黑")
        }
    }
}
