package com.zensara.confidence_agent.data.remote

import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The server rejected the survey draft itself (400/422), so sending it again cannot succeed. */
class InvalidFeedbackException(message: String) : IllegalStateException(message)

class ExperienceFeedbackClient {
    /** Sends the survey payload (a JSON object as text); the reply carries "submitted_at". */
    suspend fun submit(payload: String): JSONObject =
        cloudJson("POST", "/api/v1/feedback/experience", payload) { code, detail ->
            if (code == 400 || code == 422) InvalidFeedbackException(detail.ifBlank { "问卷内容无效，草稿已清除。" }) else null
        }
}

/**
 * One JSON call to the cloud server. Error bodies carry "detail"; mapError may turn a status into
 * its own exception, otherwise an IllegalStateException carries the detail.
 */
internal suspend fun cloudJson(
    method: String,
    path: String,
    body: String? = null,
    mapError: (Int, String) -> Exception? = { _, _ -> null },
): JSONObject = withContext(Dispatchers.IO) {
    val connection = openAuthorizedConnection(URL(ServerEndpoint.current() + path)).apply {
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
        if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = checkedResponseCode(connection)
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
            throw mapError(code, detail) ?: IllegalStateException(detail.ifBlank { "云端服务返回 $code" })
        }
        JSONObject(text.ifBlank { "{}" })
    } finally {
        connection.disconnect()
    }
}
