package com.zensara.confidence_agent.data.remote

import android.net.Uri
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A check-in the duck asks on its own; alertId ties it to a stress alert's follow-up. */
data class ProactiveCheckIn(
    val id: Long,
    val prompt: String,
    val scheduledFor: String,
    val alertId: Long? = null,
)

/** The answer to a check-in reply; a blank stressAlert message means the alert is unchanged. */
data class CheckInResponse(
    val acknowledgement: String,
    val nextCheckIn: ProactiveCheckIn?,
    val stressAlert: StressAlertDetail,
)

class CheckInApiClient {
    suspend fun pending(deviceId: String): ProactiveCheckIn? =
        homeJsonRequest("/api/v1/check-ins/pending?device_id=${Uri.encode(deviceId)}", "GET")
            .optJSONObject("check_in")?.let(::parseCheckIn)

    suspend fun submitFollowUp(deviceId: String, checkIn: ProactiveCheckIn, choice: String): CheckInResponse {
        val body = JSONObject().put("device_id", deviceId).put("choice", choice).put("alert_id", checkIn.alertId ?: JSONObject.NULL)
        val json = homeJsonRequest("/api/v1/check-ins/${checkIn.id}/follow-up", "POST", body)
        return CheckInResponse(
            acknowledgement = json.getString("acknowledgement"),
            nextCheckIn = json.optJSONObject("next_check_in")?.let(::parseCheckIn),
            stressAlert = parseStressAlert(json.optJSONObject("stress_alert") ?: unchangedAlert()),
        )
    }

    private fun parseCheckIn(json: JSONObject) = ProactiveCheckIn(
        id = json.getLong("id"),
        prompt = json.getString("prompt"),
        scheduledFor = json.optString("scheduled_for"),
        alertId = if (json.isNull("alert_id")) null else json.optLong("alert_id"),
    )

    // Stands for "no alert change": every text blank, so callers skip saving it.
    private fun unchangedAlert() = JSONObject("""{"id":0,"level":"","status":"","title":"","prompt":"","trend":[],"factors":[],"evidence":[],
        "support":{"supporter_name":"","reason":"","editable_message":"","small_step":"","lighter_option":""},
        "support_copy":"","professional_support_hint":"","created_at":""}""")
}

/**
 * JSON request for the home clients (chat, check-ins, support). A ByteArray body goes as is with
 * [contentType]; anything else is sent as JSON text. Error bodies carry "detail".
 */
internal suspend fun homeJsonRequest(
    path: String,
    method: String,
    body: Any? = null,
    contentType: String = "application/json; charset=utf-8",
): JSONObject = withContext(Dispatchers.IO) {
    val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray(Charsets.UTF_8)
    val connection = openAuthorizedConnection(URL(ServerEndpoint.current() + path)).apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 60_000
        setRequestProperty("Accept", "application/json")
        if (bytes != null) {
            doOutput = true
            setRequestProperty("Content-Type", contentType)
        }
    }
    try {
        if (bytes != null) connection.outputStream.use { it.write(bytes) }
        val code = checkedResponseCode(connection)
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
            throw IllegalStateException(detail.ifBlank { "小鸭服务返回 $code" })
        }
        JSONObject(text)
    } finally {
        connection.disconnect()
    }
}
