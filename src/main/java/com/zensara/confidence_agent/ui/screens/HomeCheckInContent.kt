/*
 * Renders a check-in card from a HomeUiState snapshot held in Compose State. It shows a fixed
 * header, then either the pending check-in's prompt with three response buttons, or, when no
 * check-in is pending, an optional acknowledgement. Each button sends a fixed response key to
 * HomeViewModel.respondToCheckIn. While checkInLoading is true, all three buttons are disabled and
 * a spinner shows, so these buttons cannot send another response until the view model clears the
 * flag. Reading state.value in the body makes the card recompose whenever a new state is
 * published.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensara.confidence_agent.ui.components.appButtonShape
import com.zensara.confidence_agent.ui.theme.SageDark

@Composable
internal fun HomeCheckInContent(
    state: State<HomeUiState>,
    viewModel: HomeViewModel,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "小鸭来问问",
            color = SageDark,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The prompt and buttons appear only while proactiveCheckIn is non-null; with null this
        // whole block, spinner included, is skipped.
        state.value.proactiveCheckIn?.let { checkIn ->
            Text(
                text = checkIn.prompt,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each of the three buttons gets weight 1f, so they share the row width equally: a
                // 300dp row minus two 4dp gaps leaves about 97dp each.
                Button(
                    onClick = { viewModel.respondToCheckIn("talk") },
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.checkInLoading,
                    shape = appButtonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SageDark,
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                ) {
                    Text("说说")
                }
                TextButton(
                    onClick = { viewModel.respondToCheckIn("improved") },
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.checkInLoading,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                ) {
                    Text("轻些")
                }
                TextButton(
                    onClick = { viewModel.respondToCheckIn("not_now") },
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.checkInLoading,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                ) {
                    Text("不打扰")
                }
            }
            // The spinner sits inside the let block, so it shows only while a check-in is pending;
            // align works here because this is still the Column's scope.
            if (state.value.checkInLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.CenterHorizontally),
                    color = SageDark,
                    strokeWidth = 2.dp,
                )
            }
        }
        // The acknowledgement shows only when no check-in is pending, so it never appears beside a
        // prompt; a null acknowledgement renders nothing.
        if (state.value.proactiveCheckIn == null) {
            state.value.checkInAcknowledgement?.let { ack ->
                Text(
                    text = ack,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
