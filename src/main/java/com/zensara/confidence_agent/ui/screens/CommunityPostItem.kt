/*
 * Renders one post from the list as a card and hands CloudPostCard a like toggle and a report-menu
 * opener; the card's open action does nothing. The like toggle runs through runCommunityAction,
 * which shares the busy and notice states with other community actions. It then passes the
 * server's response to updatePost, so the post list, the selected post and the image scope refresh
 * together.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Shows the selected post as a card with like and report actions.
@Composable
internal fun LazyItemScope.CommunityPostItem(
    post: JSONObject,
    api: CommunityApiClient,
    imageCache: CommunityImageCache,
    scope: CoroutineScope,
    store: CloudCommunityStore,
    imageScope: MutableState<String>,
    imageRevision: MutableIntState,
    busy: MutableState<Boolean>,
    posts: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    notice: MutableState<String>,
    menu: MutableState<ReportTarget?>,
) {
    // Reading both states here makes the item recompose when the image scope or revision changes,
    // so the card always receives their current values.
    val currentImageScope = imageScope.value
    val currentImageRevision = imageRevision.intValue
    val noAction = remember { {} }
    val toggleLike = remember(scope, imageCache, store, post) {
        {
            runCommunityAction(scope, busy, notice) {
                // A post already marked liked is unliked with DELETE; otherwise PUT adds the like,
                // so each tap flips whatever state the post last reported.
                val method = if (post.optBoolean("liked")) "DELETE" else "PUT"
                val response = api.request(method, "/posts/${post.getString("id")}/like")
                updatePost(imageCache, store, posts, selected, imageScope, response)
            }
        }
    }
    val openPostMenu = remember(post) { { menu.value = target(post, "post") } }
    // All card actions are disabled while a request started through runCommunityAction is marked busy.
    val controlsEnabled = !busy.value
    CloudPostCard(
        post,
        api,
        imageCache,
        currentImageScope,
        currentImageRevision,
        false,
        true,
        noAction,
        toggleLike,
        openPostMenu,
        controlsEnabled,
    )
}
