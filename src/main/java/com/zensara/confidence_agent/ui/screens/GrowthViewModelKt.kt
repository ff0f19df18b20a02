package com.zensara.confidence_agent.ui.screens

import java.time.LocalDate
import java.time.YearMonth

/**
 * Clamps to maximum; a date equal to maximum returns the receiver.
 */
internal fun LocalDate.coerceAtMost(maximum: LocalDate): LocalDate = if (isAfter(maximum)) maximum else this

internal fun YearMonth.coerceAtMost(maximum: YearMonth): YearMonth = if (this > maximum) maximum else this
