/*
 * Draws a right-aligned row in the home screen's lazy list from one HomeUiState snapshot: a small
 * spinner and status text while support is loading, otherwise a button that asks the view model
 * for support on the latest user message. If nothing is loading and no user message exists, the
 * row stays empty.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.SageDark

@Composable
internal fun LazyItemScope.HomeScreenLatestItem(
    state: State<HomeUiState>,
    viewModel: HomeViewModel,
) {
    // Newest message sent by the user
    val lastUser = state.value.messages.lastOrNull { it.fromUser }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading is checked first, so the button stays hidden while a request runs, even if a
        // user message exists.
        if (state.value.supportLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = SageDark,
                strokeWidth = 2.dp,
            )
            Text(
                text = " 正在想一个轻一点的办法…",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (lastUser != null) {
            OutlinedButton(
                onClick = { viewModel.requestSupport(lastUser.text, lastUser.id) },
                shape = appButtonShape,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text("不知道说什么？试试这个")
            }
        }
    }
}
