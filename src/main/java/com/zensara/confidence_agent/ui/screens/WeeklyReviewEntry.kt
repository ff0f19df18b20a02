/*
 * Pairs a start and end LocalDate with a ReviewSummary that may be null.
 */
package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.remote.ReviewSummary

import java.time.LocalDate

data class WeeklyReviewEntry(
    val start: LocalDate,
    val end: LocalDate,
    val review: ReviewSummary?,
)
