package com.zensara.confidence_agent.data.repository

import android.content.Context
import android.util.AtomicFile
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.model.toJson
import com.zensara.confidence_agent.data.model.toRecordDraft
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import java.io.File
import org.json.JSONArray

/** The device's own records (saved and drafts), kept in one JSON file; audio and photos stay as local paths. */
class LocalRecordRepository(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "records.json"))

    /** Newest first; a missing or unreadable file reads as no records. */
    fun load(): List<RecordDraft> = synchronized(lock) {
        val array = runCatching { JSONArray(String(file.readFully(), Charsets.UTF_8)) }.getOrElse { JSONArray() }
        (0 until array.length()).map { array.getJSONObject(it).toRecordDraft() }.sortedByDescending { it.createdAt }
    }

    /** Adds the record, or replaces the one with the same id. */
    fun save(record: RecordDraft) = synchronized(lock) {
        write(listOf(record) + load().filter { it.id != record.id })
    }

    private fun write(records: List<RecordDraft>) {
        val out = file.startWrite()
        runCatching { out.write(JSONArray(records.map { it.toJson() }).toString().toByteArray(Charsets.UTF_8)) }
            .onSuccess { file.finishWrite(out) }
            .onFailure { file.failWrite(out); throw it }
    }

    /** Sends the saved records of the last [days] days into the growth review before it is read. */
    suspend fun ingestRecentReview(apiClient: ReviewApiClient, memberId: String, days: Int) {
        val since = System.currentTimeMillis() - days * 86_400_000L
        apiClient.syncRecords(memberId, load().filter { it.status == "saved" && it.createdAt >= since })
    }

    private companion object {
        val lock = Any()
    }
}
