/*
 * Renders the support-suggestion part of the home card, and shows nothing while the UI state has
 * no supportSuggestion. When a suggestion is present it draws a header row whose button calls
 * viewModel.nextStep, a horizontal pager whose pages come from supportPageContent, and a row of
 * dots driven by the same PagerState. The pager and the dots share that one PagerState, so swiping
 * updates the dots without extra state. The text and choice holders are owned by the caller and
 * passed unchanged to every page, so their values live outside any single page.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The caller creates the pager state and every MutableState, so they persist across recompositions
 * of this function.
 */
@Composable
internal fun HomeWarmCardContent(
    scope: ColumnScope,
    state: State<HomeUiState>,
    supportPagerState: PagerState,
    viewModel: HomeViewModel,
    editableSupportMessage: MutableState<String>,
    context: Context,
    effortText: MutableState<String>,
    helpText: MutableState<String>,
    feedbackChoice: MutableState<String>
) {
    with(scope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Reading state.value here makes this block recompose whenever the UI state changes.
            // When supportSuggestion is null, the header, pager and dots are all skipped.
            state.value.supportSuggestion?.let { supportSuggestion ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Giving the title weight(1f) lets it take the leftover width, which pushes
                    // the button to the end of the row.
                    Text(
                        text = "一起想下一步",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Passed as a method reference, so each tap calls the view model directly with
                    // no extra arguments.
                    TextButton(onClick = viewModel::nextStep) {
                        Text(text = "下一步")
                    }
                }
                // The page count comes from supportPagerState, but the dots below assume two
                // pages. animateContentSize smooths the height change when pages of different
                // heights are swiped in.
                HorizontalPager(
                    state = supportPagerState,
                    pageSpacing = 16.dp,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize()
                ) { pageIndex ->
                    supportPageContent(
                        page = pageIndex,
                        supportSuggestion = supportSuggestion,
                        editableSupportMessage = editableSupportMessage,
                        context = context,
                        state = state,
                        viewModel = viewModel,
                        effortText = effortText,
                        helpText = helpText,
                        feedbackChoice = feedbackChoice
                    )
                }
                // Page indicator dots for the two suggestion pages
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .background(color = Color(0xFFD7DAD6), shape = CircleShape)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .semantics {
                            contentDescription = "建议分页"
                            // currentPage starts at 0, so adding 1 gives the spoken position. For
                            // example, currentPage 1 is read as page 2 of 2.
                            stateDescription = "第 ${supportPagerState.currentPage + 1} 页，共 2 页"
                        },
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Draws dots for indices 0 and 1. Only the dot whose index equals currentPage
                    // is white, and the dots recompose as the pager settles on a new page.
                    repeat(2) { index ->
                        val isActive = supportPagerState.currentPage == index
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(
                                    color = if (isActive) Color.White else Color(0xFF92968F),
                                    shape = CircleShape
                                )
                        )
                    }
                }
            }
        }
    }
}
