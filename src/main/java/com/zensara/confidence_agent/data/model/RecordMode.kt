package com.zensara.confidence_agent.data.model

/** How a record was made: written, spoken (transcribed) or a photo with a comment. */
enum class RecordMode { TEXT, VOICE, PHOTO }
