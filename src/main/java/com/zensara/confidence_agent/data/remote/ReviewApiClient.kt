package com.zensara.confidence_agent.data.remote

import android.net.Uri
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.toJson
import com.zensara.confidence_agent.data.model.toRecordDraft
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import com.zensara.confidence_agent.data.repository.objects
import com.zensara.confidence_agent.data.repository.strings
import java.io.File
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One growth clue the server derived from a saved record (kind "record", with the record's server id
 * and own id) or from a chat line (kind "chat", with the message id).
 */
data class GrowthEvent(
    val id: Long,
    val kind: String,
    val date: LocalDate,
    val occurredAt: Long,
    val title: String,
    val excerpt: String,
    val mood: String?,
    val keywords: List<String>,
    val recordId: Long?,
    val recordClientId: String?,
    val messageId: Long?,
    val demo: Boolean,
)

/** A rule-based review of a day, week or month; sourceEventIds are the events it was made from. */
data class ReviewSummary(
    val title: String,
    val summary: String,
    val recordDays: Int,
    val eventCount: Int,
    val wordCount: Int,
    val mood: String?,
    val highlights: List<String>,
    val keywords: List<String>,
    val sourceEventIds: List<Long>,
)

/** The server id the server gave a synced record, beside the record's own (client) id. */
data class SyncedRecord(val serverId: Long, val clientId: String)

class ReviewApiClient(private val baseUrl: String? = null) {

    /** The device's growth events; with [rebuild] the server derives them again from records and chat first. */
    suspend fun events(deviceId: String, rebuild: Boolean = false): List<GrowthEvent> = withContext(Dispatchers.IO) {
        val json = JSONObject(String(request("/api/v1/growth/events?device_id=${Uri.encode(deviceId)}&rebuild=$rebuild", "GET")))
        json.optJSONArray("events").objects().map(::parseGrowthEvent)
    }

    /** Sends the records (text only: audio and photos stay on the device); the server keeps or updates each by its id. */
    suspend fun syncRecords(deviceId: String, records: List<RecordDraft>): List<SyncedRecord> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_id", deviceId).put("records", JSONArray(records.map { record ->
            record.toJson().apply { remove("audio_path"); remove("photo_path") }
        }))
        JSONObject(String(request("/api/v1/growth/records/sync", "POST", body))).optJSONArray("records").objects().map {
            SyncedRecord(it.getLong("server_id"), it.getString("id"))
        }
    }

    /** The server's copy of one record, looked up by its server id. */
    suspend fun record(deviceId: String, serverId: Long): RecordDraft = withContext(Dispatchers.IO) {
        JSONObject(String(request("/api/v1/growth/records/$serverId?device_id=${Uri.encode(deviceId)}", "GET"))).toRecordDraft()
    }

    /** The raw reviews of a "week" or "month" from [start]: `review`, `days` [{date, review}] and `weeks` [{start, end, review}]. */
    suspend fun periodReviews(deviceId: String, period: String, start: LocalDate): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(String(request("/api/v1/growth/reviews?device_id=${Uri.encode(deviceId)}&period=$period&start=$start", "GET")))
    }

    /** Lets the server add demo records ("example" or "exam_week"); returns the first day of the demo week. */
    suspend fun createDemo(deviceId: String, kind: String): LocalDate = withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_id", deviceId).put("kind", kind)
        LocalDate.parse(JSONObject(String(request("/api/v1/growth/demo", "POST", body))).getString("week_start"))
    }

    suspend fun clearDemo(deviceId: String): Unit = withContext(Dispatchers.IO) {
        request("/api/v1/growth/demo?device_id=${Uri.encode(deviceId)}", "DELETE")
    }

    /** Asks the server to make a growth clip from the events and stores the file it sends back in [target]. */
    suspend fun growthClip(deviceId: String, events: List<GrowthEvent>, target: File): File = withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_id", deviceId).put("events", JSONArray(events.map {
            JSONObject().put("id", it.id).put("date", it.date.toString()).put("title", it.title).put("excerpt", it.excerpt)
        }))
        target.parentFile?.mkdirs()
        target.apply { writeBytes(request("/api/v1/growth/clip", "POST", body)) }
    }

    private fun request(path: String, method: String, body: JSONObject? = null): ByteArray {
        val connection = openAuthorizedConnection(URL((baseUrl ?: ServerEndpoint.current()).trimEnd('/') + path)).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 40_000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = checkedResponseCode(connection)
            val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                val detail = runCatching { JSONObject(String(bytes)).optString("detail") }.getOrNull().orEmpty()
                throw IllegalStateException(detail.ifBlank { "成长回望服务返回 $code" })
            }
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}

fun parseGrowthEvent(json: JSONObject) = GrowthEvent(
    id = json.getLong("id"),
    kind = json.getString("kind"),
    date = LocalDate.parse(json.getString("date")),
    occurredAt = json.optLong("occurred_at"),
    title = json.optString("title"),
    excerpt = json.optString("excerpt"),
    mood = json.optString("mood").ifBlank { null },
    keywords = json.optJSONArray("keywords").strings(),
    recordId = if (json.isNull("record_id")) null else json.optLong("record_id"),
    recordClientId = json.optString("record_client_id").ifBlank { null },
    messageId = if (json.isNull("message_id")) null else json.optLong("message_id"),
    demo = json.optBoolean("demo"),
)

/** A missing or null review gives null. */
fun parseReviewSummary(json: JSONObject?): ReviewSummary? = json?.let {
    ReviewSummary(
        title = it.optString("title"),
        summary = it.optString("summary"),
        recordDays = it.optInt("record_days"),
        eventCount = it.optInt("event_count"),
        wordCount = it.optInt("word_count"),
        mood = it.optString("mood").ifBlank { null },
        highlights = it.optJSONArray("highlights").strings(),
        keywords = it.optJSONArray("keywords").strings(),
        sourceEventIds = it.optJSONArray("source_event_ids").let { ids -> if (ids == null) emptyList() else (0 until ids.length()).map(ids::getLong) },
    )
}
