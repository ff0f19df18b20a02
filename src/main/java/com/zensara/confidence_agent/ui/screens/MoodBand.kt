/*
 * Four mood levels, each with a display label and score 1–4.
 */
package com.zensara.confidence_agent.ui.screens

enum class MoodBand(val label: String, val score: Int) {
    LOW("低落", 1),
    TENSE("忐忑", 2),
    STEADY("平稳", 3),
    BRIGHT("轻松", 4),
}
