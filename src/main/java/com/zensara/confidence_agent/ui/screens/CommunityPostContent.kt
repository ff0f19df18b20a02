/*
 * Renders one community post as a padded column holding its title, its body, an optional local
 * picture and an optional video button. The edit button runs reeditPost inside runCommunityAction,
 * which gets the shared busy and notice states, and it hands over the store, the draft and the
 * page state. While a draft is pending, the edit button stays disabled and an extra text line is
 * shown.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.data.model.CommunityPost
import com.zensara.confidence_agent.data.repository.CloudCommunityDraft
import com.zensara.confidence_agent.data.repository.CloudCommunityStore

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.CommunityPostContent(
    post: CommunityPost,
    scope: CoroutineScope,
    store: CloudCommunityStore,
    busy: MutableState<Boolean>,
    draft: MutableState<CloudCommunityDraft>,
    page: MutableState<String>,
    notice: MutableState<String>,
    videoToPlay: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(post.title, style = MaterialTheme.typography.titleMedium)
        Text(post.content)
        // The picture is rendered only when imagePath is non-null.
        post.imagePath?.let { LocalCommunityPicture(it) }
        // Editing is blocked in two cases: while any community action is still running, and while
        // the current draft is pending.
        val editEnabled = !busy.value && !draft.value.pending
        OutlinedButton(
            onClick = { runCommunityAction(scope, busy, notice) { reeditPost(post, store, draft, page) } },
            enabled = editEnabled,
        ) { Text("\u4fee\u6539\u540e\u53d1\u5e03") }
        post.videoPath?.let {
            // Only sets videoToPlay to this video path; playback depends on what observes
            // that state.
            TextButton(onClick = { videoToPlay.value = it }) { Text("\u64ad\u653e\u89c6\u9891") }
        }
        // This text uses the same pending flag that disables the edit button.
        if (draft.value.pending) Text("\u8bf7\u5148\u5904\u7406\u5c1a\u672a\u786e\u8ba4\u7684\u53d1\u5e03\u8349\u7a3f\u3002")
    }
}
