package com.zensara.confidence_agent.data.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Required keys are read with getValue, so a missing key throws NoSuchElementException and a wrong
 * type throws ClassCastException. Only "alert" may be absent or not an object, which gives null.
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

/**
 * Absent required fields throw. "self_check", "follow_up" and both source ids are optional, and
 * blank impact or coping text becomes null.
 */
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
    impactEstimate = (json["self_check"] as? Map<*, *>)?.asStringMap()?.get("impact")?.toString()?.takeIf { it.isNotBlank() },
    suggestedCoping = (json["self_check"] as? Map<*, *>)?.asStringMap()?.get("coping")?.toString()?.takeIf { it.isNotBlank() },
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
        // "ready" has no fallback, so a missing or non-Boolean value makes the cast throw.
        StressFollowUp(
            it.getValue("id").asNumber().toLong(),
            it.getValue("prompt").toString(),
            it["ready"] as Boolean,
        )
    },
    createdAt = json.getValue("created_at").toString(),
)

/**
 * JSONObject.NULL becomes Kotlin null so optional `as?` casts yield null. Nested objects and
 * arrays are converted recursively.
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
 * Keys are turned into strings so any Map can be read by name. A value that is not a map throws
 * ClassCastException.
 */
private fun Any?.asStringMap(): Map<String, Any?> = (this as Map<*, *>).entries.associate { it.key.toString() to it.value }

private fun Any?.asList(): List<Any?> = this as List<Any?>

/**
 * Callers narrow with toInt or toLong, which truncates fractions, so 3.7 becomes 3.
 */
private fun Any?.asNumber(): Number = this as Number

private fun Map<String, Any?>.obj(name: String): Map<String, Any?> = getValue(name).asStringMap()
