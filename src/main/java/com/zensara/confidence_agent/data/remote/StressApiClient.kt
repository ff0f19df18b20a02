package com.zensara.confidence_agent.data.remote

import android.net.Uri
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StressApiClient(private val baseUrl: String? = null) {

    /**
     * Without an explicit baseUrl, the endpoint is read on every request, so a changed
     * ServerEndpoint applies to the next call.
     */
    private fun getResolvedBaseUrl(): String = baseUrl ?: ServerEndpoint.current()

    suspend fun active(deviceId: String): StressAlertDetail? = withContext(Dispatchers.IO) {
        // A reply without an "alert" object yields null.
        request("/api/v1/stress-alerts/active?device_id=${Uri.encode(deviceId)}", "GET").optJSONObject("alert")
            ?.let(::parseStressAlert)
    }

    suspend fun detail(deviceId: String, alertId: Long): StressAlertDetail = withContext(Dispatchers.IO) {
        parseStressAlert(request("/api/v1/stress-alerts/$alertId?device_id=${Uri.encode(deviceId)}", "GET"))
    }

    suspend fun refresh(deviceId: String): StressAlertDetail? = withContext(Dispatchers.IO) {
        request("/api/v1/stress-alerts/refresh", "POST", JSONObject().put("device_id", deviceId))
            .optJSONObject("alert")
            ?.let(::parseStressAlert)
    }

    suspend fun trend(deviceId: String): StressTrendReport = withContext(Dispatchers.IO) {
        parseStressTrendMap(
            request("/api/v1/stress-alerts/trend", "POST", JSONObject().put("device_id", deviceId)).toValueMap()
        )
    }

    suspend fun submitSelfCheck(
        deviceId: String,
        alertId: Long,
        impact: String,
        coping: String,
    ): StressAlertDetail = post(
        "/api/v1/stress-alerts/$alertId/self-check",
        JSONObject().put("device_id", deviceId).put("impact", impact).put("coping", coping),
    )

    suspend fun scheduleFollowUp(deviceId: String, alertId: Long): StressAlertDetail = post(
        "/api/v1/stress-alerts/$alertId/follow-up",
        JSONObject().put("device_id", deviceId),
    )

    suspend fun dismiss(deviceId: String, alertId: Long): StressAlertDetail = post(
        "/api/v1/stress-alerts/$alertId/dismiss",
        JSONObject().put("device_id", deviceId),
    )

    private suspend fun post(path: String, body: JSONObject): StressAlertDetail = withContext(Dispatchers.IO) {
        parseStressAlert(request(path, "POST", body))
    }

    private fun request(path: String, method: String, body: JSONObject? = null): JSONObject {
        // Paths start with '/', so a trailing slash on the base is trimmed to avoid "//".
        val connection = openAuthorizedConnection(URL(getResolvedBaseUrl().trimEnd('/') + path)).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 40_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body is sent before the response code is read; its UTF-8 bytes match the
                // Content-Type charset.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = checkedResponseCode(connection)
            // A failed response may have no error stream; the null then becomes empty text, which
            // the JSON parse below turns into the fallback message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Prefer the server's "detail" message when the error body carries one.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
                throw IllegalStateException(detail.ifBlank { "压力提醒服务返回 $code" })
            }
            // A 2xx body must be a JSON object; an empty or non-object body throws JSONException
            // here.
            return JSONObject(text)
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }
}
