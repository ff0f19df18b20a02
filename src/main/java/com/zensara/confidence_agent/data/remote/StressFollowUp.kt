/*
 * Pairs a follow-up prompt with its id and a ready flag.
 */
package com.zensara.confidence_agent.data.remote

data class StressFollowUp(val id: Long, val prompt: String, val ready: Boolean)
