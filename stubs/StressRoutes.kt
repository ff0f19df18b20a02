// Stand-in for the app's cloud server: stress alerts, the experience survey, data export and deletion.
// The stress reading is a plain rule over what the device sent (records in state("records"), check-ins
// in state("checkins"), the user's chat in state("chat")): stress words and pressure ratings of 70+ per day.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private typealias PerDevice = ConcurrentHashMap<String, MutableList<JSONObject>>

private val china = ZoneId.of("Asia/Shanghai")
private val stressWords = mapOf(
    "学业" to listOf("考试", "作业", "论文", "复习"),
    "睡眠" to listOf("失眠", "睡不着", "熬夜"),
    "工作" to listOf("加班", "deadline", "工作"),
    "情绪" to listOf("压力", "焦虑", "紧张", "崩溃", "烦", "累"),
)

private fun dateOf(item: JSONObject): String? = when (val raw = item.opt("created_at") ?: item.opt("date")) {
    is Number -> Instant.ofEpochMilli(raw.toLong()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    null -> null
    else -> raw.toString().take(10)
}

private fun textOf(item: JSONObject) = listOf("text", "content", "photo_comment", "photo_description")
    .map { item.optString(it).trim() }.filter { it.isNotEmpty() }.joinToString(" ")

private class Reading(val report: JSONObject, val level: String, val factors: List<String>, val evidence: JSONArray)

/** The 7-day reading of one device. */
private fun StubServer.read(device: String): Reading {
    val today = LocalDate.now()
    val dates = (6 downTo 0).map { today.minusDays(it.toLong()).toString() }
    fun rows(key: String) = state(key) { PerDevice() }[device].orEmpty().let { synchronized(it) { it.toList() } }
    val records = rows("records").filter { !it.optBoolean("demo") && it.optString("status", "saved") == "saved" }
    val chat = rows("chat").filter { it.optBoolean("from_user", it.optString("role", "user") == "user") }
    val checkins = rows("checkins")
    val (trend, evidence) = List(2) { JSONArray() }
    val factors = linkedSetOf<String>()
    var total = 0
    var observed = 0
    dates.forEach { date ->
        val texts = records.filter { dateOf(it) == date }.map { it to "record" } + chat.filter { dateOf(it) == date }.map { it to "chat" }
        var signals = checkins.count { dateOf(it) == date && it.optInt("pressure") >= 70 }
        texts.forEach { (item, type) ->
            val text = textOf(item)
            val hits = stressWords.filter { (_, words) -> words.any { it in text } }.keys
            if (hits.isEmpty()) return@forEach
            signals += hits.size
            factors += hits
            val level = if (hits.size >= 2) "high" else "watch"
            evidence.put(
                JSONObject().put("event_id", evidence.length() + 1).put("date", date).put("excerpt", text.take(60))
                    .put("source_type", type).put("level", level)
                    .put("source_message_id", if (type == "chat") item.opt("id") else null).put("source_record_id", item.opt("server_id")),
            )
        }
        val counted = texts.isNotEmpty() || signals > 0
        if (counted) observed++
        total += signals
        val level = when { !counted -> "none"; signals >= 3 -> "high"; signals >= 1 -> "watch"; else -> "steady" }
        trend.put(
            JSONObject().put("date", date).put("level", level).put("signal_count", signals)
                .put("record_count", texts.count { it.second == "record" }).put("message_count", texts.count { it.second == "chat" }),
        )
    }
    val level = when {
        observed == 0 -> "none"
        total >= 5 || (0 until trend.length()).any { trend.getJSONObject(it).getString("level") == "high" } -> "high"
        total >= 2 -> "watch"
        else -> "steady"
    }
    // Evidence doubles as the report's sources (same date, source_type, excerpt and level).
    val report = JSONObject().put("level", level).put("trend", trend).put("sources", evidence)
        .put("record_count", records.count { dateOf(it) in dates }).put("message_count", chat.count { dateOf(it) in dates })
        .put("observed_days", observed)
    return Reading(report, level, factors.toList(), evidence)
}

private fun StubServer.alerts(device: String) = state("stress_alerts") { PerDevice() }.getOrPut(device) { mutableListOf() }

private fun latest(list: List<JSONObject>) = synchronized(list) { list.lastOrNull { it.getString("status") != "dismissed" } }

/** The alert as the app reads it; a follow-up is ready once its day has come in China. */
private fun present(alert: JSONObject): JSONObject = JSONObject(alert.toString()).apply {
    optJSONObject("follow_up")?.let { it.put("ready", LocalDate.now(china).toString() >= it.getString("due")) }
}

/** Recomputes the reading; a watch or high level updates the active alert or opens a new one. */
private fun StubServer.refreshAlert(device: String): Pair<Reading, JSONObject?> {
    val reading = read(device)
    val list = alerts(device)
    synchronized(list) {
        var active = latest(list)
        if (reading.level == "high" || reading.level == "watch") {
            if (active == null) {
                val id = state("stress_alert_ids") { AtomicLong() }.incrementAndGet()
                active = JSONObject().put("id", id).put("status", "active").put("created_at", OffsetDateTime.now(china).toString())
                    .put(
                        "support",
                        JSONObject().put("supporter_name", "你信任的人").put("reason", "TA 了解你最近的状态")
                            .put("editable_message", "最近压力有点大，想找你聊聊，方便吗？").put("small_step", "今天给 TA 发一条消息")
                            .put("lighter_option", "先写下最让你紧张的一件事"),
                    )
                    .put("support_copy", "压力大的时候，说出来会轻一些。")
                    .put("professional_support_hint", "若持续两周睡不好或低落，可找专业心理咨询。")
                list += active
            }
            val words = reading.factors.ifEmpty { listOf("压力打卡") }
            active.put("level", reading.level)
                .put("title", if (reading.level == "high") "最近压力有点高" else "最近出现一些压力线索")
                .put("prompt", "近7天多次提到${words.joinToString("、")}，停下来看看自己吧。")
                .put("trend", reading.report.getJSONArray("trend"))
                .put("factors", JSONArray(words)).put("evidence", reading.evidence)
        }
        return reading to active?.let(::present)
    }
}

/** Saved records, chat lines or check-ins that carry a stress signal apply the alert rule at once; others change nothing. */
fun StubServer.noteStressSignals(device: String, items: List<JSONObject>) {
    val signal = items.any { item ->
        !item.optBoolean("demo") && item.optString("status", "saved") == "saved" &&
            (item.optInt("pressure") >= 70 || stressWords.values.flatten().any { it in textOf(item) })
    }
    if (signal) refreshAlert(device)
}

private fun StubServer.alertCall(call: StubCall, change: (JSONObject) -> Unit): StubReply {
    val list = alerts(call.deviceId)
    synchronized(list) {
        val alert = list.firstOrNull { it.getLong("id") == call.params["id"]?.toLongOrNull() } ?: return fail(404, "没有找到这条压力提醒")
        change(alert)
        return ok(present(alert))
    }
}

fun StubServer.installStress() {
    route("GET", "/api/v1/stress-alerts/active") { call ->
        ok(JSONObject().put("alert", latest(alerts(call.deviceId))?.let(::present) ?: JSONObject.NULL))
    }
    route("POST", "/api/v1/stress-alerts/refresh") { call -> ok(JSONObject().put("alert", refreshAlert(call.deviceId).second ?: JSONObject.NULL)) }
    route("POST", "/api/v1/stress-alerts/trend") { call ->
        val (reading, alert) = refreshAlert(call.deviceId)
        ok(reading.report.put("alert", alert ?: JSONObject.NULL))
    }
    route("GET", "/api/v1/stress-alerts/{id}") { call -> alertCall(call) {} }
    route("POST", "/api/v1/stress-alerts/{id}/self-check") { call ->
        alertCall(call) { it.put("self_check", JSONObject().put("impact", call.json.optString("impact")).put("coping", call.json.optString("coping"))) }
    }
    route("POST", "/api/v1/stress-alerts/{id}/follow-up") { call ->
        alertCall(call) {
            it.put("follow_up", JSONObject().put("id", it.getLong("id")).put("prompt", "昨天提到的压力，今天感觉怎么样？")
                .put("due", LocalDate.now(china).plusDays(1).toString()))
        }
    }
    route("POST", "/api/v1/stress-alerts/{id}/dismiss") { call -> alertCall(call) { it.put("status", "dismissed") } }
    route("POST", "/api/v1/stress-alerts/{id}/action") { call ->
        val action = call.json.optString("action")
        require(action in listOf("viewed", "accepted", "dismissed")) { "未知操作：$action" }
        alertCall(call) { if (action == "viewed") it.put("viewed_at", OffsetDateTime.now(china).toString()) else it.put("status", action) }
    }

    route("POST", "/api/v1/feedback/experience") { call ->
        val body = call.json
        val answers = body.optJSONObject("answers")
        val values = answers?.keys()?.asSequence()?.map { answers.optJSONArray(it) }?.toList().orEmpty()
        val valid = body.optBoolean("consent") && body.optString("survey_version").isNotBlank() && values.isNotEmpty() &&
            values.all { a -> a != null && a.length() > 0 && (0 until a.length()).all { a.optString(it).length in 1..500 } }
        if (!valid) return@route fail(422, "问卷内容无效，草稿已作废。")
        val submittedAt = Instant.now().toString()
        val list = state("stress_feedback") { PerDevice() }.getOrPut(call.deviceId) { mutableListOf() }
        synchronized(list) { list += JSONObject(body.toString()).put("submitted_at", submittedAt) }
        ok(JSONObject().put("submitted_at", submittedAt).put("count", list.size), 201)
    }

    val stores = listOf("records", "checkins", "chat", "stress_alerts", "stress_feedback")
    route("GET", "/api/v1/data/export") { call ->
        val from = call.query["from"]
        val to = call.query["to"]
        val out = JSONObject().put("device_id", call.deviceId).put("exported_at", OffsetDateTime.now(china).toString())
            .put("from", from ?: JSONObject.NULL).put("to", to ?: JSONObject.NULL)
        stores.forEach { key ->
            val items = state(key) { PerDevice() }[call.deviceId].orEmpty().toList().filter {
                key != "records" || (dateOf(it) ?: "").let { d -> (from == null || d >= from) && (to == null || d <= to) }
            }
            out.put(key, JSONArray(items))
        }
        ok(out)
    }
    route("DELETE", "/api/v1/data") { call ->
        val deleted = JSONObject()
        stores.forEach { key -> deleted.put(key, state(key) { PerDevice() }.remove(call.deviceId)?.size ?: 0) }
        ok(JSONObject().put("deleted", deleted))
    }
}
