/*
 * Shows one lazy-list item as a WarmCard whose body is drawn by StressToolsWarmCardContent. The
 * notice, busy flag, scope, repository, context, device id and confirmation flag are passed
 * through unchanged, so both classes share one set of state.
 */
package com.zensara.confidence_agent.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.repository.DataManagementRepository
import com.zensara.confidence_agent.ui.components.WarmCard
import kotlinx.coroutines.CoroutineScope

internal class DataToolsItemContent(
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: DataManagementRepository,
    private val context: Context,
    private val deviceId: String,
    private val showDeleteConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The content lambda builds a new StressToolsWarmCardContent on each composition and calls
        // it with the lambda's receiver, which must be a ColumnScope to match its invoke
        // parameter.
        WarmCard(
            content = { StressToolsWarmCardContent(
                notice, busy, scope, repository, context, deviceId, showDeleteConfirmation,
            )(this) },
        )
    }
}
