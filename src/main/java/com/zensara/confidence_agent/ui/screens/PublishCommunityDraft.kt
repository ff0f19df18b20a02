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
    draftDelegate: MutableState<CloudCommunityDraft>,
    detailReadyDelegate: MutableState<Boolean>,
    selectedDelegate: MutableState<JSONObject?>,
    pageDelegate: MutableState<String>,
    queryDelegate: MutableState<String>,
    topicDelegate: MutableState<String>,
    myOnlyDelegate: MutableState<Boolean>,
    nextCursorDelegate: MutableState<String>,
    postsDelegate: MutableState<List<JSONObject>>,
    cachedDelegate: MutableState<Boolean>,
    imageScopeDelegate: MutableState<String>,
    imageRevisionDelegate: MutableIntState,
    noticeDelegate: MutableState<String>,
) {
    var draft by draftDelegate
    // Marked pending and saved before any upload, so an interrupted publish stays stored.
    if (!draft.pending) saveDraft(store, draftDelegate, draft.copy(pending = true))
    // Resumes at uploaded.size, and each id is saved at once, so uploaded[i] matches pictures[i].
    // If 2 of 3 uploads succeeded before a failure, a retry uploads only pictures[2].
    while (draft.uploaded.size < draft.pictures.size) {
        val imageId = api.upload(draft.pictures[draft.uploaded.size])
        saveDraft(store, draftDelegate, draft.copy(uploaded = draft.uploaded + imageId))
    }
    val post = api.request("POST", "/posts", draft.payload())
    // Cleared only after the post request returns. If it throws, the pending draft and its
    // uploaded ids are kept for a retry.
    store.clearDraft()
    draft = CloudCommunityDraft()
    detailReadyDelegate.value = false
    selectedDelegate.value = post
    pageDelegate.value = "detail"
    loadFeed(
        api,
        store,
        queryDelegate,
        topicDelegate,
        myOnlyDelegate,
        nextCursorDelegate,
        postsDelegate,
        cachedDelegate,
        imageScopeDelegate,
        imageRevisionDelegate,
    )
    // Set only if loadFeed returns without throwing.
    noticeDelegate.value = "已发布，其他体验者现在可以看到"
}
