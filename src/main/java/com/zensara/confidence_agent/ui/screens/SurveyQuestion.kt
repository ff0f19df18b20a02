package com.zensara.confidence_agent.ui.screens

/**
 * One survey question; kind is "single", "multi" or "text". Internal, so the survey screen's files share it.
 */
internal data class SurveyQuestion(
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

/** One choice of a single or multi question. */
internal data class SurveyOption(val id: String, val label: String)
