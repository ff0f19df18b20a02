/*
 * Shows a "load more" button as an item in a lazy list of comments. Tapping it passes the busy and
 * notice states to runCommunityAction together with a block that runs communityLoadCommentsAction.
 * That action calls loadComments with append = true, so it uses commentCursor to fetch the next
 * page and appends it to comments instead of replacing them.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Appends the next cursor page of comments. */
@Composable
internal fun LazyItemScope.CommunityLoadMoreItem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: CommunityApiClient,
    selected: MutableState<JSONObject?>,
    comments: MutableState<List<JSONObject>>,
    commentCursor: MutableState<String>,
    notice: MutableState<String>
) {
    TextButton(
        onClick = remember(scope) {
            {
                runCommunityAction(scope, busy, notice) {
                    communityLoadCommentsAction(api, selected, comments, commentCursor)
                }
            }
        },
        enabled = !busy.value
    ) {
        LoadMoreCommentsLabel()
    }
}
