/*
 * Plain value holding a date, title and source as strings.
 */
package com.zensara.confidence_agent.data.model

data class GrowthMoment(
    val date: String,
    val title: String,
    val source: String
)
