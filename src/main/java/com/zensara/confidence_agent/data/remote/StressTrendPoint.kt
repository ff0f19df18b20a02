/*
 * Holds one dated stress level with its signal count; the record and message counts default to
 * zero.
 */
package com.zensara.confidence_agent.data.remote

data class StressTrendPoint(
    val date: String,
    val level: String,
    val signalCount: Int,
    val recordCount: Int = 0,
    val messageCount: Int = 0
)
