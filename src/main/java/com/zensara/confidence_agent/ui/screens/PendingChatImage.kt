/*
 * Holds an image's file name, MIME type and raw bytes before sending.
 */
package com.zensara.confidence_agent.ui.screens

data class PendingChatImage(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
