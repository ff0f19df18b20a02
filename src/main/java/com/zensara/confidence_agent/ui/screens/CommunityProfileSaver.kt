/*
 * Builds the suspend action that saves the community profile and then refreshes the feed. The
 * server's PATCH response replaces the stored profile, the dialog closes, and loadFeed reloads
 * posts with the current query, topic and myOnly filter.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore

import org.json.JSONObject

/**
 * The nickname is trimmed before sending. If the request throws, the remaining steps are skipped,
 * so the dialog stays open and the feed is not reloaded.
 */
internal fun profileSaver(
    api: CommunityApiClient,
    nicknameState: MutableState<String>,
    avatarState: MutableIntState,
    profileState: MutableState<JSONObject?>,
    profileDialogState: MutableState<Boolean>,
    store: CloudCommunityStore,
    queryState: MutableState<String>,
    topicState: MutableState<String>,
    myOnlyState: MutableState<Boolean>,
    nextCursorState: MutableState<String>,
    postsState: MutableState<List<JSONObject>>,
    cachedState: MutableState<Boolean>,
    imageScopeState: MutableState<String>,
    imageRevisionState: MutableIntState,
): suspend () -> Unit = {
    profileState.value =
        api.request(
            "PATCH",
            "/profile",
            JSONObject()
                .put("nickname", nicknameState.value.trim())
                .put("avatar", avatarState.intValue),
        )
    profileDialogState.value = false
    loadFeed(
        api = api,
        store = store,
        queryState = queryState,
        topicState = topicState,
        myOnlyState = myOnlyState,
        nextCursorState = nextCursorState,
        postsState = postsState,
        cachedState = cachedState,
        imageScopeState = imageScopeState,
        imageRevisionState = imageRevisionState,
    )
}
