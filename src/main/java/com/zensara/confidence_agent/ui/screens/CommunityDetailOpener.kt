/*
 * Prepares the detail page for a newly opened post, then runs the detail loader once no other
 * community action is busy. It reports whether a non-feed page is showing and resets the per-post
 * comment state. It then waits on the busy flag through a snapshot flow and hands the loader to
 * runCommunityAction together with the busy and notice states.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

import org.json.JSONObject

internal suspend fun openDetail(
    scope: CoroutineScope,
    onDetailVisibilityChanged: (Boolean) -> Unit,
    pageState: MutableState<String>,
    detailReadyState: MutableState<Boolean>,
    commentsState: MutableState<List<JSONObject>>,
    commentState: MutableState<String>,
    pendingCommentState: MutableState<Boolean>,
    commentClientIdState: MutableState<String>,
    busyState: MutableState<Boolean>,
    api: CommunityApiClient,
    imageCache: CommunityImageCache,
    store: CloudCommunityStore,
    selectedState: MutableState<JSONObject?>,
    imageScopeState: MutableState<String>,
    imageRevisionState: MutableIntState,
    commentCursorState: MutableState<String>,
    postsState: MutableState<List<JSONObject>>,
    noticeState: MutableState<String>,
) {
    // The callback fires before the page check, so it is told about every page change, not only
    // about detail.
    onDetailVisibilityChanged(pageState.value != "feed")
    // Only the detail page loads anything; on any other page the states are left untouched.
    if (pageState.value != "detail") return
    // These resets happen before waiting on the busy flag, so the comments and input of a
    // previously opened post clear at once rather than after the wait. Each opening also gets a
    // fresh random comment client id.
    detailReadyState.value = false
    commentsState.value = emptyList()
    commentState.value = ""
    pendingCommentState.value = false
    commentClientIdState.value = UUID.randomUUID().toString()
    // Wait until no other operation is running before loading the detail.
    snapshotFlow { busyState.value }.first { !it }
    // The loader is only built here; it reads the selected post when runCommunityAction invokes
    // it, not when the page was opened.
    runCommunityAction(
        scope,
        busyState,
        noticeState,
        detailLoader(
            api = api,
            imageCache = imageCache,
            store = store,
            selectedState = selectedState,
            imageScopeState = imageScopeState,
            imageRevisionState = imageRevisionState,
            detailReadyState = detailReadyState,
            commentsState = commentsState,
            commentCursorState = commentCursorState,
            postsState = postsState,
            pageState = pageState,
        ),
    )
}
