/*
 * Renders the community screen's feed controls and its post draft form as items inside a lazy
 * list. CommunityItemContent works on state holders owned by its caller. Its Content writes filter
 * and topic choices into those holders, then passes all of them to loadFeed inside
 * runCommunityAction, so the feed, cursor, cache flag and image revision are updated in place
 * rather than returned. Its buttons and chips are disabled while busyState is true.
 * CommunityPublishForm builds a changed copy of the CloudCommunityDraft on each edit and hands it
 * to saveDraft, and it locks its inputs while a request is busy or the draft is pending.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.res.stringResource
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.repository.CloudCommunityDraft

/**
 * The class keeps no state of its own; every field refers to a holder shared with the caller, so
 * writes made here are seen by loadFeed and by any composable reading the same holders.
 */
internal class CommunityItemContent(
    private val queryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val store: CloudCommunityStore,
    private val busyState: MutableState<Boolean>,
    private val myOnlyState: MutableState<Boolean>,
    private val api: CommunityApiClient,
    private val topicState: MutableState<String>,
    private val nextCursorState: MutableState<String>,
    private val postsState: MutableState<List<JSONObject>>,
    private val cachedState: MutableState<Boolean>,
    private val imageScopeState: MutableState<String>,
    private val imageRevisionState: MutableIntState,
    private val noticeState: MutableState<String>,
    private val profileState: MutableState<JSONObject?>
) {
    /**
     * As a LazyItemScope extension it is called from an item block and emits siblings in order:
     * search field, filter row, topic row, then up to two notices.
     */
    @Composable
    fun LazyItemScope.Content() {
        // An edit that would make the query longer than 100 characters is dropped as a whole, so
        // pasting 30 characters into an 80-character query leaves the field unchanged; the query
        // is only used when a button below calls loadFeed.
        OutlinedTextField(queryState.value, { if (it.length <= 100) queryState.value = it }, label = { Text("搜索") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start) {
            // The handler is remembered with only scope and store as keys, so one lambda is reused
            // across recompositions; it reads the holders when clicked, so it still sees current
            // values.
            TextButton(onClick = remember(scope, store) { {
                runCommunityAction(scope, busyState, noticeState) {
                    // The filter is set before loadFeed so the load reads the new value; the
                    // check mark in each label marks the active filter.
                    myOnlyState.value = false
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
                        imageRevisionState
                    )
                }
            } }, enabled = !busyState.value) { Text(if (myOnlyState.value) "全部" else "✓ 全部") }
            // Mirrors the button above but sets myOnlyState to true; both labels follow
            // myOnlyState, so exactly one of the two carries the check mark.
            TextButton(onClick = remember(scope, store) { {
                runCommunityAction(scope, busyState, noticeState) {
                    myOnlyState.value = true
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
                        imageRevisionState
                    )
                }
            } }, enabled = !busyState.value) { Text(if (myOnlyState.value) "✓ 我的" else "我的") }
            // Refresh changes neither the filter nor the topic and reloads with whatever query,
            // topic and filter are current.
            TextButton(onClick = remember(scope, store) {
                {
                    runCommunityAction(scope, busyState, noticeState) {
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
                            imageRevisionState
                        )
                    }
                }
            }, enabled = !busyState.value) { Text("刷新") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start) {
            // An empty topic stands for all topics
            val topics = listOf("") + communityTopics
            // A chip is selected only when topicState equals its value exactly, so a topicState
            // value that is not in this list selects no chip.
            topics.forEach { topic ->
                FilterChip(
                    selected = topicState.value == topic,
                    onClick = remember(scope, topic, store) {
                        {
                            runCommunityAction(scope, busyState, noticeState) {
                                // The topic is written before loading for the same reason as the
                                // filter above; runCommunityAction's block receives it through the remembered
                                // closure keyed on topic.
                                topicState.value = topic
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
                                    imageRevisionState
                                )
                            }
                        }
                    },
                    label = { Text(topic) },
                    enabled = !busyState.value,
                )
                // The spacer sits after every chip, including the last.
                Spacer(Modifier.width(6.dp))
            }
        }
        // Shown whenever cachedState is true, which loadFeed receives and may set; the text says
        // the list comes from the previous load and that posting and interaction need a
        // connection.
        if (cachedState.value) Text("显示上次加载的内容；联网刷新后更新。离线时不能发布或互动。", style = MaterialTheme.typography.bodySmall)
        // optBoolean yields false for a missing key and the ?. call yields null for a null
        // profile, so the notice appears only when a loaded profile has restricted set to true.
        if (profileState.value?.optBoolean("restricted") == true) Text("社区发布功能已受限。你仍可阅读，私人陪伴功能不受影响。")
    }
}

/**
 * Like Content, this emits siblings into the current lazy item; it never assigns draft.value
 * itself, leaving every write to saveDraft.
 */
@Composable
internal fun LazyItemScope.CommunityPublishForm(
    store: CloudCommunityStore,
    profile: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    nickname: MutableState<String>,
    avatar: MutableIntState,
    profileDialog: MutableState<Boolean>,
    draft: MutableState<CloudCommunityDraft>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    importRecords: MutableState<Boolean>
) {
    Text("草稿保存在这台手机。只会发布下面可见的文字和图片，最多3张；本轮不支持视频。")
    // Only an exact true passes the != true check, so the set-profile button shows when the
    // profile is null, lacks configured, or has it false.
    if (profile.value?.optBoolean("configured") != true) {
        OutlinedButton(
            onClick = { profileAction(profile, nickname, avatar, profileDialog) },
            enabled = !busy.value
        ) {
            Text(stringResource(R.string.community_set_profile_before_publish))
        }
    }
    // While pending is true, this notice shows and every input below is disabled through
    // !draft.value.pending, so the draft cannot change until pending is cleared outside this form.
    if (draft.value.pending) {
        Text("上次发布尚未确认。为避免重复或内容错位，草稿已锁定，请重试原请求；也可先在“我的帖子”查看。", color = MaterialTheme.colorScheme.primary)
    }
    // Uses the same whole-edit rejection as the search field, with a cap of 50 characters; each
    // accepted keystroke calls saveDraft once.
    OutlinedTextField(
        value = draft.value.title,
        onValueChange = { value ->
            if (value.length <= 50) saveDraft(store, draft, draft.value.copy(title = value))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !draft.value.pending,
        label = { Text(stringResource(R.string.community_title_label_50)) }
    )
    // Capped at 2000 characters; minLines and the 170dp minimum height keep the field tall even
    // when it is empty.
    OutlinedTextField(
        value = draft.value.content,
        onValueChange = { value ->
            if (value.length <= 2000) saveDraft(store, draft, draft.value.copy(content = value))
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 170.dp),
        enabled = !busy.value && !draft.value.pending,
        label = { Text(stringResource(R.string.community_content_label_2000)) },
        minLines = 5
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState())
    ) {
        // Unlike the feed row there is no empty entry, so this row can only set the draft topic to
        // one of communityTopics; tapping the selected chip saves the same topic again rather than
        // clearing it.
        communityTopics.forEach { topicValue ->
            FilterChip(
                selected = draft.value.topic == topicValue,
                onClick = { saveDraft(store, draft, draft.value.copy(topic = topicValue)) },
                enabled = !busy.value && !draft.value.pending,
                label = { Text(topicValue) }
            )
            Spacer(Modifier.width(6.dp))
        }
    }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState())
    ) {
        // The picker is limited to images, and the button stays enabled while fewer than 3
        // pictures are attached, so it is still enabled with 2; the picked URIs arrive through the
        // launcher's callback, which the caller supplies.
        OutlinedButton(
            onClick = {
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = !busy.value && !draft.value.pending && draft.value.pictures.size < 3
        ) {
            // The label receives the current count and the fixed limit, for example 2 and 3.
            Text(stringResource(R.string.community_photo_add_with_count, draft.value.pictures.size, 3))
        }
        // This only raises the importRecords flag; the form never resets it.
        TextButton(
            onClick = { importRecords.value = true },
            enabled = !busy.value && !draft.value.pending
        ) {
            Text(stringResource(R.string.community_import_task_report))
        }
    }
}
