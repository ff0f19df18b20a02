package com.zensara.confidence_agent.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.R
import com.zensara.confidence_agent.data.repository.CloudCommunityDraft
import com.zensara.confidence_agent.data.repository.CloudCommunityStore
import org.json.JSONObject

@Composable
internal fun LazyItemScope.communityItemContent(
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
    // The button shows unless "configured" is exactly true, including when the profile is null or
    // the key is absent.
    if (profile.value?.optBoolean("configured") != true) {
        OutlinedButton(
            onClick = { profileAction(profile, nickname, avatar, profileDialog) },
            enabled = !busy.value
        ) {
            Text(stringResource(R.string.community_set_profile_before_publish))
        }
    }
    // A pending draft disables every input below, so nothing in the draft can change until the
    // earlier publish is settled.
    if (draft.value.pending) {
        Text("上次发布尚未确认。为避免重复或内容错位，草稿已锁定，请重试原请求；也可先在“我的帖子”查看。", color = MaterialTheme.colorScheme.primary)
    }
    OutlinedTextField(
        value = draft.value.title,
        onValueChange = { value ->
            if (value.length <= 50) saveDraft(store, draft, draft.value.copy(title = value))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && !draft.value.pending,
        label = { Text(stringResource(R.string.community_title_label_50)) }
    )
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
        OutlinedButton(
            onClick = {
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = !busy.value && !draft.value.pending && draft.value.pictures.size < 3
        ) {
            Text(stringResource(R.string.community_photo_add_with_count, draft.value.pictures.size, 3))
        }
        TextButton(
            onClick = { importRecords.value = true },
            enabled = !busy.value && !draft.value.pending
        ) {
            Text(stringResource(R.string.community_import_task_report))
        }
    }
}
