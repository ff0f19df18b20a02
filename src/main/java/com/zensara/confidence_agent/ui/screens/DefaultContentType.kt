package com.zensara.confidence_agent.ui.screens

/**
 * Every item gets a null content type, so no items differ by type.
 */
internal val DefaultContentType: (Any?) -> Any? = { null }
