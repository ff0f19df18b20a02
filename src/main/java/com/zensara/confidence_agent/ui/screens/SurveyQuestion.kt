package com.zensara.confidence_agent.ui.screens

/**
 * Private, so only code in this file can build or read it.
 */
private data class SurveyQuestion(
    val id: String,
    val title: String,
    val page: Int,
    val kind: String,
    val options: List<SurveyOption>,
    val required: Boolean,
    val limit: Int,
    val exclusive: Set<String>,
    val condition: String,
    val maxLength: Int,
)
