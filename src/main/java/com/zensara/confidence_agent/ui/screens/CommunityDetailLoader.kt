/*
 * Builds a suspend action that refetches the selected post, marks its detail ready and loads its
 * comments, all through the shared Compose states. A 404 instead evicts the post's cached images,
 * drops the post from the feed and returns to the feed page. Every HTTP failure is rethrown to the
 * caller.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.remote.CommunityHttpException
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import com.zensara.confidence_agent.data.repository.CommunityImageCache
import com.zensara.confidence_agent.data.repository.strings

import org.json.JSONObject

/**
 * The returned lambda reads selectedState only when it is invoked, and it does nothing if no post
 * is selected at that moment.
 */
internal fun detailLoader(
    api: CommunityApiClient,
    imageCache: CommunityImageCache,
    store: CloudCommunityStore,
    selectedState: MutableState<JSONObject?>,
    imageScopeState: MutableState<String>,
    imageRevisionState: MutableIntState,
    detailReadyState: MutableState<Boolean>,
    commentsState: MutableState<List<JSONObject>>,
    commentCursorState: MutableState<String>,
    postsState: MutableState<List<JSONObject>>,
    pageState: MutableState<String>,
): suspend () -> Unit = {
    selectedState.value?.getString("id")?.let { id ->
        try {
            selectedState.value = api.request("GET", "/posts/$id")
            imageScopeState.value = api.imageCacheScope
            // The counter is bumped on every successful fetch (for example, 4 becomes 5), so
            // observers of it see a change even when the scope string is unchanged.
            imageRevisionState.intValue = imageRevisionState.intValue + 1
            detailReadyState.value = true
            // This runs inside the same try, so a 404 raised while loading comments also removes
            // the post.
            loadComments(
                api,
                selectedState,
                commentsState,
                commentCursorState,
            )
        } catch (error: CommunityHttpException) {
            // The post no longer exists: drop its cached images and remove it from the feed.
            if (error.status == 404) {
                // This must run before selectedState is cleared, because the media ids come from
                // the post still held there.
                imageCache.evict(
                    imageScopeState.value,
                    selectedState.value?.optJSONArray("media_ids").strings(),
                )
                postsState.value = postsState.value.filterNot { it.getString("id") == id }
                store.clearFeed()
                pageState.value = "feed"
                selectedState.value = null
            }
            throw error
        }
    }
}
