package com.zensara.confidence_agent.ui.screens

import com.zensara.confidence_agent.data.model.RecordDraft

// Prefers the locally stored copy of the record; passes null when the server request fails.
internal suspend fun GrowthViewModel.loadRecordForEdit(serverId: Long, onLoaded: (RecordDraft?) -> Unit) {
    val server = runCatching { api.record(deviceId, serverId) }.getOrNull()
    // The local lookup runs only after a server answer, so a failed request yields null even when
    // a local copy exists.
    val local = server?.let { s -> localRecords.load().find { it.id == s.id } }
    onLoaded(local ?: server)
}
