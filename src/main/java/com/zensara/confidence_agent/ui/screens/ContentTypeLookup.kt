package com.zensara.confidence_agent.ui.screens

internal class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Indexes outside items throw, and the lambda receives whatever item is stored, including
     * null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
