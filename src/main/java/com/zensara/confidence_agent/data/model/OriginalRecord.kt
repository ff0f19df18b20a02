/*
 * Plain value holding date, weekday and content text as strings.
 */
package com.zensara.confidence_agent.data.model

data class OriginalRecord(
    val date: String,
    val weekday: String,
    val content: String
)
