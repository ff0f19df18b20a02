package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.CommunityApiClient
import org.json.JSONObject

/** Loads the next page of comments for the selected post and appends it to the current list. */
internal suspend fun communityLoadCommentsAction(
    api: CommunityApiClient,
    selected: MutableState<JSONObject?>,
    comments: MutableState<List<JSONObject>>,
    commentCursor: MutableState<String>
) {
    // append = true keeps the comments already shown and adds the fetched page after them.
    loadComments(api, selected, comments, commentCursor, append = true)
}
