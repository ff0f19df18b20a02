/*
 * Sends JSON requests to the server's wellbeing actions for one device, and wraps several of them
 * so callers get a Result. Every call goes through the main request: it builds the URL from the
 * current server endpoint, appends device_id, runs on the IO dispatcher and throws on any status
 * outside 200..299. The wrappers turn those throws into failed Results with runCatching. searchUrl
 * only builds a browser link and sends nothing.
 */
package com.zensara.confidence_agent.data.remote

import android.net.Uri
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Wellbeing (stress temperature), self-check, safety line and trusted-contact calls under /api/v1/wellbeing/. */
class WellbeingApiClient {

    /** path is the action, optionally with its own query ("history?days=7"). */
    suspend fun request(path: String, user: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // device_id is joined with & when path already has a query, so "history?days=7"
            // becomes .../history?days=7&device_id=..., while "today" gets ?device_id=.
            val url = ServerEndpoint.current().trimEnd('/') + "/api/v1/wellbeing/" + path +
                (if ('?' in path) "&" else "?") + "device_id=" + Uri.encode(user)
            val connection = openAuthorizedConnection(URL(url)).apply {
                requestMethod = method
                // Timeouts are in milliseconds: 10 seconds to connect and 30 seconds for each
                // read.
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                // doOutput and the content type are set only when there is a body, so GET calls
                // send no body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                // The body is written, and its stream closed, before the status is checked.
                if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = checkedResponseCode(connection)
                // errorStream can be null, and the ?. chain with orEmpty turns that into empty
                // text.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    // An error body that is not JSON, or that has no detail, falls back to a
                    // message carrying the status code.
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
                    throw IllegalStateException(detail.ifBlank { "压力温度服务返回 $code" })
                }
                JSONObject(text)
            } finally {
                // disconnect runs in finally, so it happens after success and after any throw.
                connection.disconnect()
            }
        }

    /** A body without a method is a POST. */
    suspend fun request(path: String, user: String, body: JSONObject): JSONObject = request(path, user, "POST", body)

    /** Today's result with preferences, and the day range's history under "week". */
    suspend fun fetchScreen(device: String, days: Int): Result<JSONObject> = runCatching {
        // The two calls run one after the other: today's object gets the history object added
        // under week. A failure in either call gives a failed Result.
        request("today", device).put("week", request("history?days=$days", device))
    }

    suspend fun postCheck(device: String, mood: Int, pressure: Int): Result<JSONObject> = runCatching {
        // No method is given, so this call and the ones below use the body overload and are sent
        // as POST.
        request("checkin", device, JSONObject().put("mood", mood).put("pressure", pressure))
    }

    suspend fun saveSettings(device: String, threshold: Int, weight: Int): Result<JSONObject> = runCatching {
        request("settings", device, JSONObject().put("reminder_threshold", threshold).put("weight_question_ratio", weight))
    }

    /** id 0 adds a contact; the reply carries the saved "person" with its id. */
    suspend fun saveSupportPerson(
        device: String,
        id: Long,
        name: String,
        relationship: String,
        phone: String,
        kind: String,
        scenarios: List<String>,
        emergencyEnabled: Boolean,
        consent: Boolean,
    ): JSONObject = request(
        "contacts", device, JSONObject().put("id", id).put("name", name).put("relationship", relationship)
            .put("phone", phone).put("kind", kind).put("scenarios", JSONArray(scenarios))
            .put("emergency_enabled", emergencyEnabled).put("consent", consent),
    )

    /** The server's targeted search for outside services, opened in the browser. */
    fun searchUrl(region: String, capability: String, query: String?, requestType: String, hotline: String? = null): Uri =
        Uri.parse(ServerEndpoint.current().trimEnd('/') + "/api/v1/wellbeing/search").buildUpon()
            .appendQueryParameter("region", region).appendQueryParameter("capability", capability)
            .appendQueryParameter("request_type", requestType)
            .apply { query?.let { appendQueryParameter("q", it) }; hotline?.let { appendQueryParameter("hotline", it) } }
            .build()
}

/** A missing or JSON-null score is null. */
fun JSONObject.nullableScore(key: String): Int? = if (isNull(key)) null else optInt(key)
