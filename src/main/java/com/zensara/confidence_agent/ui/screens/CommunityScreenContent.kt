/*
 * Renders the community identity editor: a privacy notice, a single-line nickname field and a
 * horizontally scrolling row of avatar buttons. Both values live in state holders supplied by the
 * caller. Edits write straight back into those holders, so anything else reading them sees the
 * change on the next recomposition.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 社区身份：独立昵称（最多 20 个字符）与预设头像。
 */
@Composable
internal fun CommunityScreenContent(nicknameState: MutableState<String>, avatarState: MutableIntState) {
    // Property delegation reads and writes nicknameState.value, and avatarIndex does the same with
    // avatarState.
    var nickname by nicknameState
    var avatarIndex by avatarState
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "社区使用独立昵称和预设头像。这里不会展示你的私人画像或联系方式。")
        // The onValueChange rejects any edit that would exceed 20 characters instead of truncating
        // it, so a 25-character paste leaves the field unchanged.
        OutlinedTextField(
            value = nickname,
            onValueChange = { if (it.length <= 20) nickname = it },
            label = { Text("all.screen_community3") },
            singleLine = true,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
        ) {
            // The selection is stored as the avatar's position in communityAvatars, not as its
            // text.
            communityAvatars.forEachIndexed { index, avatar ->
                TextButton(onClick = { avatarIndex = index }) {
                    // The selected avatar gets a fixed blue. The others use Color.Unspecified,
                    // which falls back to the button's content color.
                    Text(
                        text = avatar,
                        color = if (avatarIndex == index) Color(0xFF2563EB) else Color.Unspecified,
                    )
                }
            }
        }
    }
}
