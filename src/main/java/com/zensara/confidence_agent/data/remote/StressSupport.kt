/*
 * Groups five non-null strings: supporter name, reason, editable message, small step and lighter
 * option.
 */
package com.zensara.confidence_agent.data.remote

data class StressSupport(val supporterName: String, val reason: String, val editableMessage: String, val smallStep: String, val lighterOption: String)
