/*
 * Holds an in-progress community post and converts it to and from JSON. payload builds the post
 * fields with trimmed title and content and the uploaded ids under media_ids; json adds the
 * picture paths and the pending flag; parse reads that stored form back.
 */
package com.zensara.confidence_agent.data.repository

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class CloudCommunityDraft(
    val title: String = "",
    val content: String = "",
    val topic: String = "成长分享",
    val pictures: List<String> = emptyList(),
    val uploaded: List<String> = emptyList(),
    val clientId: String = UUID.randomUUID().toString(),
    val pending: Boolean = false,
) {
    fun payload(): JSONObject = JSONObject()
        .put("client_id", clientId)
        .put("title", title.trim())
        .put("content", content.trim())
        .put("topic", topic)
        .put("media_ids", JSONArray(uploaded))

    /**
     * Adds pictures and pending on top of payload so that parse can restore the whole draft.
     */
    fun json(): JSONObject = payload()
        .put("pictures", JSONArray(pictures))
        .put("pending", pending)

    companion object {
        // A missing key falls back to the same value as the constructor default, and a missing
        // client_id gets a new random id on every parse.
        fun parse(row: JSONObject) = CloudCommunityDraft(
            title = row.optString("title"),
            content = row.optString("content"),
            topic = row.optString("topic", "成长分享"),
            pictures = row.optJSONArray("pictures").strings(),
            uploaded = row.optJSONArray("media_ids").strings(),
            clientId = row.optString("client_id", UUID.randomUUID().toString()),
            pending = row.optBoolean("pending"),
        )
    }
}
