/*
 * Pairs a calendar date with a mood band, which may be null.
 */
package com.zensara.confidence_agent.ui.screens

import java.time.LocalDate

data class DailyMood(
    val date: LocalDate,
    val mood: MoodBand?,
)
