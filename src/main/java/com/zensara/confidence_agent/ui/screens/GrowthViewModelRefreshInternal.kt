/*
 * Refreshes the growth screen's state. On a non-fresh refresh it syncs local records first, then
 * loads events and period data in parallel, updates the journey store and widgets when events
 * arrive, and merges everything into state unless a newer request has since started.
 */
package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.preferences.ProfileJourneyStore
import com.zensara.confidence_agent.widget.WidgetUpdater
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun GrowthViewModel.refreshInternalBody(
    fresh: Boolean,
    cachedData: PeriodData?,
    version: Int,
    period: String,
    anchor: LocalDate,
) {
    // A fresh refresh hands off entirely and skips syncing.
    if (fresh) {
        refreshSourceEventsAndRecordIds()
        return
    }

    // A failed sync gives an empty list, so recordIds keep their previous value below.
    val syncResult = runCatching { api.syncRecords(deviceId, localRecords.load()) }
    val syncFailed = syncResult.isFailure
    val synced = syncResult.getOrElse { emptyList() }

    // Each call is wrapped in runCatching, so one failure doesn't cancel the other inside
    // coroutineScope.
    val (eventsResult, periodResult) = coroutineScope {
        val eventsDeferred = async { runCatching { api.events(deviceId, true) } }
        val periodDeferred = async { runCatching { loadPeriodData(period, anchor) } }
        eventsDeferred.await() to periodDeferred.await()
    }
    val events = eventsResult.getOrElse { _state.value.events }
    if (eventsResult.isSuccess) {
        ProfileJourneyStore(getApplication()).reconcile(
            events.filter { it.id > 0L },
            synced.associate { it.serverId to it.clientId },
        )
        runCatching { WidgetUpdater.refreshGrowthWidgets(getApplication(), events.filter { it.id > 0L }) }
    }

    // Falls back to cachedData when loading fails.
    val periodData = periodResult.getOrNull() ?: cachedData
    // The cache is marked dirty even if the version check below then drops this result.
    if (syncFailed || periodResult.isFailure) reviewCache.markDirty()
    // A newer refresh started meanwhile, so this result is stale and isn't applied.
    if (version != requestVersion) return
    _state.update { current ->
        current.copy(
            events = events,
            review = periodData?.review ?: current.review,
            dailyReviews = periodData?.dailyReviews ?: current.dailyReviews,
            weeklyReviews = periodData?.weeklyReviews ?: current.weeklyReviews,
            recordIds = if (synced.isEmpty()) current.recordIds else synced.associate { it.serverId to it.clientId },
            isLoading = false,
            isRefreshing = false,
            errorMessage = if (periodResult.isSuccess) {
                // Success clears the error, a cached fallback shows a stale-data notice, and
                // otherwise periodError describes the failure.
                null
            } else if (cachedData != null) {
                "正在显示上次回望，本次更新暂时失败。"
            } else {
                periodError(periodResult.exceptionOrNull())
            },
        )
    }
}
