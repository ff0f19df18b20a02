/*
 * Calls the stress-alert HTTP endpoints and turns their JSON replies into typed models. Each
 * public call moves to the IO dispatcher and builds a path with the device id, sent as a query
 * parameter for GETs and in the JSON body for POSTs. The shared request method returns the parsed
 * body or throws. Replies are first flattened by toValueMap into plain maps and lists, with
 * JSONObject.NULL turned into null, and are then read by parseStressAlertMap or
 * parseStressTrendMap. A required key that is missing or has the wrong type makes the whole parse
 * throw.
 */
package com.zensara.confidence_agent.data.remote

import android.net.Uri
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StressApiClient(private val baseUrl: String? = null) {

    /**
     * With no explicit baseUrl, ServerEndpoint.current() is re-evaluated on every request rather
     * than cached once.
     */
    private val resolvedBaseUrl: String get() = baseUrl ?: ServerEndpoint.current()

    suspend fun active(deviceId: String): StressAlertDetail? = withContext(Dispatchers.IO) {
        // Uri.encode keeps characters such as '&' or spaces in the device id from breaking the
        // query string. If "alert" is absent, JSON null or not an object, optJSONObject yields
        // null, so the result is null.
        request("/api/v1/stress-alerts/active?device_id=${Uri.encode(deviceId)}", "GET").optJSONObject("alert")
            ?.let(::parseStressAlert)
    }

    suspend fun detail(deviceId: String, alertId: Long): StressAlertDetail = withContext(Dispatchers.IO) {
        parseStressAlert(request("/api/v1/stress-alerts/$alertId?device_id=${Uri.encode(deviceId)}", "GET"))
    }

    suspend fun refresh(deviceId: String): StressAlertDetail? = withContext(Dispatchers.IO) {
        // Same reply shape as active, but sent as a POST with the device id in the body.
        request("/api/v1/stress-alerts/refresh", "POST", JSONObject().put("device_id", deviceId))
            .optJSONObject("alert")
            ?.let(::parseStressAlert)
    }

    /**
     * Unlike the alert endpoints, the trend reply is converted to a map here because
     * parseStressTrendMap only reads maps.
     */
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

    /** Records what the user did with the alert: "viewed", "accepted" or "dismissed". */
    suspend fun updateAlertAction(deviceId: String, alertId: Long, action: String): StressAlertDetail = post(
        "/api/v1/stress-alerts/$alertId/action",
        JSONObject().put("device_id", deviceId).put("action", action),
    )

    /**
     * The helper already switches to Dispatchers.IO, so the four mutating endpoints that use it
     * need no withContext of their own.
     */
    private suspend fun post(path: String, body: JSONObject): StressAlertDetail = withContext(Dispatchers.IO) {
        parseStressAlert(request(path, "POST", body))
    }

    private fun request(path: String, method: String, body: JSONObject? = null): JSONObject {
        val connection = openAuthorizedConnection(URL(resolvedBaseUrl.trimEnd('/') + path)).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 40_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                // doOutput must be set before the connection opens, or the body cannot be written.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body is written before the response code is read, since reading the code
                // completes the exchange.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = checkedResponseCode(connection)
            // errorStream can be null when there is no error body. The ?. and orEmpty below then
            // leave text as "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Prefer the server's "detail" message when the error body carries one.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
                // A blank detail falls back to a fixed message that carries the status code, for
                // example 503.
                throw IllegalStateException(detail.ifBlank { "压力提醒服务返回 $code" })
            }
            // A 2xx reply must be a JSON object; an empty body or an array makes this throw
            // JSONException.
            return JSONObject(text)
        } finally {
            // disconnect runs in finally, so it happens on both the return path and the throw
            // path.
            connection.disconnect()
        }
    }
}

/**
 * Trend points here carry five fields, while those built inside an alert carry only date, level
 * and signal_count.
 */
fun parseStressTrendMap(json: Map<String, Any?>): StressTrendReport = StressTrendReport(
    level = json.getValue("level").toString(),
    trend = json.getValue("trend").asList().map {
        val item = it.asStringMap()
        StressTrendPoint(
            item.getValue("date").toString(),
            item.getValue("level").toString(),
            item.getValue("signal_count").asNumber().toInt(),
            item.getValue("record_count").asNumber().toInt(),
            item.getValue("message_count").asNumber().toInt(),
        )
    },
    sources = json.getValue("sources").asList().map {
        val item = it.asStringMap()
        StressTrendSource(
            item.getValue("date").toString(),
            item.getValue("source_type").toString(),
            item.getValue("excerpt").toString(),
            item.getValue("level").toString(),
        )
    },
    recordCount = json.getValue("record_count").asNumber().toInt(),
    messageCount = json.getValue("message_count").asNumber().toInt(),
    observedDays = json.getValue("observed_days").asNumber().toInt(),
    alert = (json["alert"] as? Map<*, *>)?.asStringMap()?.let { parseStressAlertMap(it) },
)

fun parseStressAlert(json: JSONObject): StressAlertDetail = parseStressAlertMap(json.toValueMap())

fun parseStressAlertMap(json: Map<String, Any?>): StressAlertDetail = StressAlertDetail(
    id = json.getValue("id").asNumber().toLong(),
    level = json.getValue("level").toString(),
    status = json.getValue("status").toString(),
    title = json.getValue("title").toString(),
    prompt = json.getValue("prompt").toString(),
    trend = json.getValue("trend").asList().map {
        val item = it.asStringMap()
        StressTrendPoint(
            item.getValue("date").toString(),
            item.getValue("level").toString(),
            item.getValue("signal_count").asNumber().toInt(),
        )
    },
    factors = json.getValue("factors").asList().map { it.toString() },
    evidence = json.getValue("evidence").asList().map {
        val item = it.asStringMap()
        StressEvidence(
            item.getValue("event_id").asNumber().toLong(),
            item.getValue("date").toString(),
            item.getValue("excerpt").toString(),
            item.getValue("source_type").toString(),
            (item["source_message_id"] as? Number)?.toLong(),
            (item["source_record_id"] as? Number)?.toLong(),
            item.getValue("level").toString(),
        )
    },
    selfCheckImpact = (json["self_check"] as? Map<*, *>)?.asStringMap()?.get("impact")?.toString()?.takeIf { it.isNotBlank() },
    selfCheckCoping = (json["self_check"] as? Map<*, *>)?.asStringMap()?.get("coping")?.toString()?.takeIf { it.isNotBlank() },
    support = json.obj("support").let {
        StressSupport(
            it.getValue("supporter_name").toString(),
            it.getValue("reason").toString(),
            it.getValue("editable_message").toString(),
            it.getValue("small_step").toString(),
            it.getValue("lighter_option").toString(),
        )
    },
    supportCopy = json.getValue("support_copy").toString(),
    professionalSupportHint = json.getValue("professional_support_hint").toString(),
    followUp = (json["follow_up"] as? Map<*, *>)?.asStringMap()?.let {
        StressFollowUp(
            it.getValue("id").asNumber().toLong(),
            it.getValue("prompt").toString(),
            it["ready"] as Boolean,
        )
    },
    createdAt = json.getValue("created_at").toString(),
)

/**
 * Nested objects and arrays are converted recursively. Mapping JSONObject.NULL to null lets the
 * parsers use as? casts and null checks.
 */
internal fun JSONObject.toValueMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toValueMap()
        is JSONArray -> value.toValueList()
        else -> value
    }
}

private fun JSONArray.toValueList(): List<Any?> = (0 until length()).map { index ->
    when (val value = get(index)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toValueMap()
        is JSONArray -> value.toValueList()
        else -> value
    }
}

/**
 * Keys are stringified, so any Map<*, *> produced by toValueMap can be read with String keys.
 */
private fun Any?.asStringMap(): Map<String, Any?> = (this as Map<*, *>).entries.associate { it.key.toString() to it.value }

/**
 * The cast is unchecked: element types are only checked when each item is cast later.
 */
private fun Any?.asList(): List<Any?> = this as List<Any?>

private fun Any?.asNumber(): Number = this as Number

private fun Map<String, Any?>.obj(name: String): Map<String, Any?> = getValue(name).asStringMap()
