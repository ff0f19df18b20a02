/*
 * Groups an optional review summary with daily and weekly review lists, which default to empty.
 */
package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.ReviewSummary

internal data class PeriodData(
    val review: ReviewSummary?,
    val dailyReviews: List<DailyReviewEntry> = emptyList(),
    val weeklyReviews: List<WeeklyReviewEntry> = emptyList(),
)
