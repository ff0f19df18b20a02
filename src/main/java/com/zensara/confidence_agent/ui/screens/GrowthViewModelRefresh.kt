/*
 * Fetches growth events and the period's data for the given anchor at the same time, and returns
 * both outcomes as Results.
 */
package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.GrowthEvent
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun GrowthViewModel.refreshInternal(period: String, anchor: LocalDate): Pair<Result<List<GrowthEvent>>, Result<PeriodData>> = coroutineScope {
    val eventsDeferred = async { runCatching { api.events(deviceId, true) } }
    val periodDeferred = async { runCatching { loadPeriodData(period, anchor) } }
    // Each await yields a Result, so if one request fails, the other's value is still returned.
    Pair(eventsDeferred.await(), periodDeferred.await())
}
