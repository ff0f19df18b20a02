/*
 * Holds one stress event's excerpt, date, level and source type; either source id may be null.
 */
package com.zensara.confidence_agent.data.remote

data class StressEvidence(val eventId: Long, val date: String, val excerpt: String, val sourceType: String, val sourceMessageId: Long?, val sourceRecordId: Long?, val level: String)
