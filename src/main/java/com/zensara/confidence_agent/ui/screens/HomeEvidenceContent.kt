/*
 * Renders a card of evidence items from the home UI state, showing only the first item when
 * collapsed and the whole list when expanded. Expansion is read from the evidenceExpanded state
 * passed in by the caller and flipped by the header button. Each item can offer buttons that first
 * dismiss the evidence through the view model, then either store a requested source message id or
 * pass a record id to onOpenRecordSource.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zensara.confidence_agent.ui.theme.SageDark

internal class HomeEvidenceContent(
    private val evidenceExpanded: MutableState<Boolean>,
    private val state: State<HomeUiState>,
    private val viewModel: HomeViewModel,
    private val requestedSourceId: MutableState<Long?>,
    private val onOpenRecordSource: (Long) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
          Row(
            verticalAlignment = Alignment.CenterVertically
          ) {
            // The suffix counts the items beyond the first, so with three evidence items it
            // reports 2 more.
            Text(
                text = if (state.value.lastEvidence.size == 1) "想起一件事" else "想起一件事 · 另有 ${state.value.lastEvidence.size - 1} 条",
                style = MaterialTheme.typography.bodyMedium,
                color = SageDark,
                modifier = Modifier.weight(1.0f),
            )
            // The toggle appears only when there is more than one item, since a single item is
            // already fully shown.
            if (state.value.lastEvidence.size > 1) {
              TextButton(
                onClick = { evidenceExpanded.value = !evidenceExpanded.value }
              ) {
                Text(
                        text = if (evidenceExpanded.value) "收起" else "查看",
                )
              }
            }
          }
          // take(1) keeps just the first item while collapsed, and yields an empty list when there
          // is no evidence.
          val evidenceList = if (evidenceExpanded.value) state.value.lastEvidence else state.value.lastEvidence.take(1)
          for (evidence in evidenceList) {
            Row(
              verticalAlignment = Alignment.CenterVertically
            ) {
              // Expanded items allow up to four lines and collapsed ones two, with an ellipsis
              // past that.
              Text(
                text = evidence.summary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (evidenceExpanded.value) 4 else 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1.0f),
              )
              val sourceId = evidence.sourceId
              // Each button appears only when the item carries the matching id, so an item may
              // show both, one or neither.
              if (sourceId != null) {
                // requestedSourceId is set whether or not the message is loaded, and
                // refreshHistory(true) runs only when no current message has that id.
                TextButton(
                  onClick = {
                      viewModel.dismissEvidence()
                      requestedSourceId.value = sourceId
                      // The cited message is not loaded yet, so reload the history.
                      if (state.value.messages.none { message -> message.id == sourceId }) {
                          viewModel.refreshHistory(true)
                      }
                    },
                        content = { Text("查看来源") }
                )
              }
              val sourceRecordId = evidence.sourceRecordId
              if (sourceRecordId != null) {
                // Record sources go straight to the callback, with no check against the loaded
                // messages.
                TextButton(
                  onClick = {
                      viewModel.dismissEvidence()
                      onOpenRecordSource(sourceRecordId)
                    },
                        content = { Text("查看记录") }
                )
              }
            }
          }
        }
    }
}
