package com.zensara.confidence_agent.data.repository

import android.net.Uri
import com.zensara.confidence_agent.data.remote.cloudJson
import java.time.LocalDate
import org.json.JSONObject

/** This device's history on the cloud server: export it, or delete it. */
class DataManagementRepository {
    /** Without from/to, the whole history; otherwise the records dated from..to (inclusive). */
    suspend fun export(deviceId: String, from: LocalDate? = null, to: LocalDate? = null): JSONObject =
        cloudJson(
            "GET",
            "/api/v1/data/export?device_id=${Uri.encode(deviceId)}" +
                (from?.let { "&from=$it" } ?: "") + (to?.let { "&to=$it" } ?: ""),
        )

    /** Empties the device's records, check-ins, chat, stress alerts and survey answers; answers the counts removed. */
    suspend fun delete(deviceId: String): JSONObject =
        cloudJson("DELETE", "/api/v1/data?device_id=${Uri.encode(deviceId)}")
}
