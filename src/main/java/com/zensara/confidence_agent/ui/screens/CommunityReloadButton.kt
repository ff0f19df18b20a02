/*
 * Reload button that fetches the selected post again from the server and refreshes the states
 * derived from it. Every step runs inside runCommunityAction, so it shares the busy and notice
 * states with the other community actions.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zensara.confidence_agent.data.remote.CommunityApiClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Button content that reloads the selected post, its image scope and its comments.
@Composable
internal fun LazyItemScope.CommunityReloadButton(
    scope: CoroutineScope,
    selected: MutableState<JSONObject?>,
    api: CommunityApiClient,
    imageScope: MutableState<String>,
    imageRevision: MutableIntState,
    detailReady: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>,
    commentCursor: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    val onClick = remember(scope) {
        {
            runCommunityAction(scope, busy, notice) {
                // With no post selected, the action returns early and sends no request.
                val cached = selected.value ?: return@runCommunityAction
                val response = api.request("GET", "/posts/${cached.getString("id")}")
                selected.value = response
                imageScope.value = api.imageCacheScope
                // Incrementing the revision, on top of copying the client's image scope, gives
                // readers of these states a changed value even when the scope string stays the
                // same.
                imageRevision.intValue = imageRevision.intValue + 1
                detailReady.value = true
                // Comments load last, after selected already holds the freshly fetched post that
                // is passed to loadComments.
                loadComments(api, selected, comments, commentCursor)
            }
        }
    }
    OutlinedButton(onClick) { Text("重新加载") }
}
