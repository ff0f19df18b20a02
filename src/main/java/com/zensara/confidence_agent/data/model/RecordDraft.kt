package com.zensara.confidence_agent.data.model

/**
 * One record of the device. text holds the written note or the (edited) voice transcript; audio
 * and photo stay on the device as file paths. status is "saved" (in the growth review) or "draft".
 */
data class RecordDraft(
    val id: String,
    val mode: RecordMode,
    val createdAt: Long,
    val status: String = "draft",
    val text: String = "",
    val audioPath: String? = null,
    val photoPath: String? = null,
    val photoComment: String = "",
    val photoDescription: String = "",
)

/** JSON form of a record, as the local store keeps it. */
fun RecordDraft.toJson(): org.json.JSONObject = org.json.JSONObject()
    .put("id", id).put("mode", mode.name).put("created_at", createdAt).put("status", status).put("text", text)
    .put("audio_path", audioPath).put("photo_path", photoPath)
    .put("photo_comment", photoComment).put("photo_description", photoDescription)

fun org.json.JSONObject.toRecordDraft(): RecordDraft = RecordDraft(
    id = getString("id"),
    mode = runCatching { RecordMode.valueOf(optString("mode").uppercase()) }.getOrDefault(RecordMode.TEXT),
    createdAt = optLong("created_at"),
    status = optString("status", "draft"),
    text = optString("text"),
    audioPath = optString("audio_path").ifBlank { null },
    photoPath = optString("photo_path").ifBlank { null },
    photoComment = optString("photo_comment"),
    photoDescription = optString("photo_description"),
)
