/*
 * Talks to the chat, transcription and support endpoints through homeJsonRequest. It keeps the
 * chat history in one StateFlow held by the companion object. refresh replaces that list with what
 * the server returns, while each text or image send merges the stored user message and the reply
 * into it through parseReply. Image bytes are written under the app's files directory, named by
 * the stored message id, and parseMessage links them back when a message says it has an image.
 * Support suggestions and feedback are plain request-and-parse calls that leave the history
 * untouched.
 */
package com.zensara.confidence_agent.data.repository

import android.app.Application
import android.net.Uri
import com.zensara.confidence_agent.data.model.ChatMessage
import com.zensara.confidence_agent.data.remote.SupportFeedbackRecord
import com.zensara.confidence_agent.data.remote.homeJsonRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Something earlier that the duck's reply recalls; either source may be missing. */
data class ChatEvidence(val summary: String, val sourceId: Long?, val sourceRecordId: Long?)

/**
 * reply and userMessageId come from the two messages added to the history. isMock and
 * checkInScheduled are false when the server omits them.
 */
data class ChatReply(
    val reply: String,
    val userMessageId: Long?,
    val isMock: Boolean,
    val evidence: List<ChatEvidence>,
    val checkInScheduled: Boolean,
)

/** Who to reach out to, a message to send them, and small steps to go through one by one. */
data class SupportSuggestion(
    val sourceMessageId: Long?,
    val supporterName: String,
    val reason: String,
    val message: String,
    val steps: List<String>,
)

/** The home chat with the duck. All instances share one history, so every observer sees each send. */
class ChatRepository(private val application: Application) {
    /**
     * A getter, so each use builds the File again from filesDir.
     */
    private val imageDir get() = File(application.filesDir, "chat_images")

    /** Emits the history, loading the latest page from the server when collection starts. */
    fun observeHistory(): Flow<List<ChatMessage>> = history.onStart { runCatching { refresh() } }

    /** Reloads the latest messages, or the whole history with [all]. */
    suspend fun refresh(all: Boolean = false) {
        // Unlike the merge in parseReply, this replaces the whole list, so any message not in the
        // returned page drops out.
        val messages = homeJsonRequest("/api/v1/chat/history" + if (all) "?all=true" else "", "GET")
            .getJSONArray("messages")
        history.value = (0 until messages.length()).map { parseMessage(messages.getJSONObject(it)) }
    }

    suspend fun send(text: String): ChatReply =
        parseReply(homeJsonRequest("/api/v1/chat/messages", "POST", JSONObject().put("text", text)))

    /** Uploads the image with its prompt; the bytes are kept locally under the stored message's id. */
    suspend fun sendImage(text: String, fileName: String, mimeType: String, bytes: ByteArray): ChatReply {
        // The text and file name travel in the query, URI-encoded, while the raw bytes form the
        // body with the given MIME type.
        val json = homeJsonRequest(
            "/api/v1/chat/images?text=${Uri.encode(text)}&file_name=${Uri.encode(fileName)}",
            "POST",
            bytes,
            mimeType,
        )
        // The file is written before parseReply runs, so parseMessage already finds it and the new
        // user message gets its imagePath at once.
        withContext(Dispatchers.IO) {
            imageDir.mkdirs()
            File(imageDir, json.getJSONObject("user_message").getLong("id").toString()).writeBytes(bytes)
        }
        return parseReply(json)
    }

    /** Sends a WAV recording and returns its text (blank when nothing was heard). */
    suspend fun transcribeAudio(file: File): String {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        // optString gives empty text when the reply has no text field.
        return homeJsonRequest("/api/v1/chat/transcriptions", "POST", bytes, "audio/wav").optString("text")
    }

    suspend fun requestSupport(text: String, messageId: Long?): SupportSuggestion {
        // JSONObject.NULL keeps message_id present as a JSON null; put with a Kotlin null would
        // drop the key.
        val body = JSONObject().put("text", text).put("message_id", messageId ?: JSONObject.NULL)
        val json = homeJsonRequest("/api/v1/support/suggestion", "POST", body).getJSONObject("suggestion")
        val steps = json.getJSONArray("steps")
        // sourceMessageId is the id that was passed in, not one read back, so later feedback
        // refers to the same message.
        return SupportSuggestion(
            sourceMessageId = messageId,
            supporterName = json.getString("supporter_name"),
            reason = json.getString("reason"),
            message = json.getString("message"),
            steps = (0 until steps.length()).map { steps.getString(it) },
        )
    }

    suspend fun submitSupportFeedback(
        suggestion: SupportSuggestion,
        outcome: String,
        ownEffort: String?,
        supportReceived: String?,
    ): SupportFeedbackRecord {
        val body = JSONObject()
            .put("message_id", suggestion.sourceMessageId ?: JSONObject.NULL)
            .put("supporter_name", suggestion.supporterName)
            .put("outcome", outcome)
            .put("own_effort", ownEffort ?: JSONObject.NULL)
            .put("support_received", supportReceived ?: JSONObject.NULL)
        val json = homeJsonRequest("/api/v1/support/feedback", "POST", body).getJSONObject("feedback")
        // isNull is true for both missing and JSON-null keys, so in either case the optional
        // fields become null rather than empty text.
        return SupportFeedbackRecord(
            id = json.getLong("id"),
            supporterName = json.getString("supporter_name"),
            outcome = json.getString("outcome"),
            ownEffort = json.optString("own_effort").takeUnless { json.isNull("own_effort") },
            supportReceived = json.optString("support_received").takeUnless { json.isNull("support_received") },
            createdAt = json.getString("created_at"),
        )
    }

    private fun parseMessage(json: JSONObject): ChatMessage {
        val id = json.getLong("id")
        // The image is looked up by message id alone, so a message marked has_image with no local
        // file gets no imagePath.
        val image = File(imageDir, id.toString())
        return ChatMessage(
            id = id,
            text = json.getString("text"),
            fromUser = json.getBoolean("from_user"),
            imagePath = image.path.takeIf { json.optBoolean("has_image") && image.exists() },
        )
    }

    /** Adds the stored user message and the reply to the shared history before returning. */
    private fun parseReply(json: JSONObject): ChatReply {
        val sent = listOf(parseMessage(json.getJSONObject("user_message")), parseMessage(json.getJSONObject("reply")))
        // Messages whose id is already in the history are removed and the pair is appended at the
        // end. For example, history [1, 2] with sent [2', 3] becomes [1, 2', 3].
        history.update { old -> old.filter { m -> sent.none { it.id == m.id } } + sent }
        val evidence = json.optJSONArray("evidence")
        return ChatReply(
            reply = sent[1].text,
            userMessageId = sent[0].id,
            isMock = json.optBoolean("is_mock"),
            evidence = (0 until (evidence?.length() ?: 0)).map {
                // Reached only when the range is non-empty, so evidence is non-null here.
                val item = evidence!!.getJSONObject(it)
                ChatEvidence(
                    summary = item.getString("summary"),
                    sourceId = if (item.isNull("source_message_id")) null else item.optLong("source_message_id"),
                    sourceRecordId = if (item.isNull("source_record_id")) null else item.optLong("source_record_id"),
                )
            },
            checkInScheduled = json.optBoolean("check_in_scheduled"),
        )
    }

    private companion object {
        /**
         * Held in the companion object, so it lives for the whole process rather than for one
         * repository instance.
         */
        val history = MutableStateFlow<List<ChatMessage>>(emptyList())
    }
}
