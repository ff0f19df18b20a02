/*
 * Publishes a community draft in resumable stages: it marks the draft pending, uploads the
 * pictures one at a time, then posts the payload. Each stage is persisted through saveDraft, so if
 * upload or request throws, the image ids already collected stay saved and a retry continues from
 * there. After a successful post, the draft is cleared, the returned post opens on the detail page
 * and the feed is reloaded.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityDraft
import com.zensara.confidence_agent.data.repository.CloudCommunityStore

import org.json.JSONObject

/**
 * 发布保留已上传图片；仅发布文本出错时不重传图片。
 */
internal suspend fun publishCommunityDraft(
    api: CommunityApiClient,
    store: CloudCommunityStore,
    draftState: MutableState<CloudCommunityDraft>,
    detailReadyState: MutableState<Boolean>,
    selectedState: MutableState<JSONObject?>,
    pageState: MutableState<String>,
    queryState: MutableState<String>,
    topicState: MutableState<String>,
    myOnlyState: MutableState<Boolean>,
    nextCursorState: MutableState<String>,
    postsState: MutableState<List<JSONObject>>,
    cachedState: MutableState<Boolean>,
    imageScopeState: MutableState<String>,
    imageRevisionState: MutableIntState,
    noticeState: MutableState<String>,
) {
    var draft by draftState
    if (!draft.pending) saveDraft(store, draftState, draft.copy(pending = true))
    // The count of uploaded ids is the index of the next picture. With 3 pictures and 1 uploaded,
    // pictures[1] and pictures[2] are sent. The loop depends on saveDraft updating draftState,
    // because draft is reread on each pass.
    while (draft.uploaded.size < draft.pictures.size) {
        val imageId = api.upload(draft.pictures[draft.uploaded.size])
        saveDraft(store, draftState, draft.copy(uploaded = draft.uploaded + imageId))
    }
    val post = api.request("POST", "/posts", draft.payload())
    // The draft is cleared only after the post request returns, so a failed request keeps it for a
    // retry.
    store.clearDraft()
    draft = CloudCommunityDraft()
    detailReadyState.value = false
    selectedState.value = post
    pageState.value = "detail"
    // The reload is awaited before the notice is set, so the notice appears only if the reload
    // also completes without throwing.
    loadFeed(
        api,
        store,
        queryState,
        topicState,
        myOnlyState,
        nextCursorState,
        postsState,
        cachedState,
        imageScopeState,
        imageRevisionState,
    )
    noticeState.value = "已发布，其他体验者现在可以看到"
}
