// Stand-in for the app's cloud server: record sync and lookup, growth events, period reviews, demo data and the growth clip.
// Plain rules stand in for the AI: events are the saved records and the user's chat lines; reviews count days, clues and
// words and take the most frequent mood and keywords from small word lists; the "clip" is a tiny text container listing
// the events it was given (no video is rendered).
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private typealias Rows = ConcurrentHashMap<String, MutableList<JSONObject>>

private val zone = ZoneId.systemDefault()
private val moodWords = linkedMapOf(
    "LOW" to listOf("难过", "低落", "哭", "崩溃", "失落", "孤单", "沮丧"),
    "TENSE" to listOf("紧张", "焦虑", "担心", "压力", "忐忑", "害怕"),
    "BRIGHT" to listOf("开心", "轻松", "高兴", "顺利", "喜欢", "感谢", "成功"),
)
private val moodLabels = mapOf("LOW" to "低落", "TENSE" to "忐忑", "STEADY" to "平稳", "BRIGHT" to "轻松")
private val keywordList = listOf("考试", "学习", "复习", "工作", "朋友", "家人", "运动", "睡眠", "表达", "勇气", "休息", "计划")

private fun millisOf(item: JSONObject): Long = when (val v = item.opt("created_at")) {
    is Number -> v.toLong()
    is String -> runCatching { Instant.parse(v).toEpochMilli() }
        .getOrElse { LocalDate.parse(v.take(10)).atStartOfDay(zone).toInstant().toEpochMilli() }
    else -> System.currentTimeMillis()
}

private fun dayOf(item: JSONObject) = Instant.ofEpochMilli(millisOf(item)).atZone(zone).toLocalDate()

private fun textOf(item: JSONObject, vararg keys: String) = keys.map { item.optString(it).trim() }.filter(String::isNotEmpty).joinToString(" ")

private fun JSONArray.strings() = (0 until length()).map { getString(it) }

private fun StubServer.rows(device: String): MutableList<JSONObject> = state("records") { Rows() }.computeIfAbsent(device) { mutableListOf() }

private fun StubServer.invalidate(device: String) = state("growth_events") { ConcurrentHashMap<String, List<JSONObject>>() }.remove(device)

/** The device's events, newest first; derived again from records and chat when asked or after records changed. */
private fun StubServer.events(device: String, rebuild: Boolean): List<JSONObject> {
    val cache = state("growth_events") { ConcurrentHashMap<String, List<JSONObject>>() }
    if (!rebuild) cache[device]?.let { return it }
    val ids = state("growth_event_ids") { ConcurrentHashMap<String, Long>() }
    val next = state("growth_next_event") { AtomicLong(1) }
    fun event(key: String, kind: String, item: JSONObject, text: String) = JSONObject()
        .put("id", ids.computeIfAbsent("$device/$key") { next.getAndIncrement() })
        .put("kind", kind).put("date", dayOf(item).toString()).put("occurred_at", millisOf(item))
        .put("title", text.split('。', '！', '？', '\n', '!', '?').first().take(18)).put("excerpt", text.take(80))
        .put("words", text.count { !it.isWhitespace() })
        .put("mood", moodWords.entries.firstOrNull { (_, words) -> words.any { it in text } }?.key ?: "STEADY")
        .put("keywords", JSONArray(keywordList.filter { it in text }))
    val records = rows(device).let { synchronized(it) { it.toList() } }.filter { it.optString("status") == "saved" }.mapNotNull { r ->
        val text = textOf(r, "text", "photo_comment", "photo_description").ifEmpty { return@mapNotNull null }
        event("record:${r.getString("id")}", "record", r, text).put("record_id", r.getLong("server_id"))
            .put("record_client_id", r.getString("id")).put("demo", r.optBoolean("demo"))
    }
    val chat = state("chat") { Rows() }[device].orEmpty().let { synchronized(it) { it.toList() } }.filter {
        it.opt("id") is Number && it.optBoolean("from_user", it.optString("role", "user") == "user")
    }.mapNotNull { m ->
        val text = textOf(m, "text", "content").takeIf { it.length >= 6 } ?: return@mapNotNull null
        event("chat:${m.getLong("id")}", "chat", m, text).put("message_id", m.getLong("id"))
    }
    return (records + chat).sortedByDescending { it.getLong("occurred_at") }.also { cache[device] = it }
}

/** The rule-based review of some events; JSON null when there are none. */
private fun review(events: List<JSONObject>, title: String): Any {
    if (events.isEmpty()) return JSONObject.NULL
    val days = events.map { it.getString("date") }.distinct().size
    val mood = events.groupingBy { it.getString("mood") }.eachCount().maxBy { it.value }.key
    val keywords = events.flatMap { it.getJSONArray("keywords").strings() }.groupingBy { it }.eachCount()
        .entries.sortedByDescending { it.value }.take(3).map { it.key }
    return JSONObject().put("title", title).put("record_days", days).put("event_count", events.size)
        .put("word_count", events.sumOf { it.getInt("words") }).put("mood", mood)
        .put("summary", "这段时间有 $days 天留下了 ${events.size} 条成长线索，心情多是「${moodLabels[mood]}」。" +
            if (keywords.isEmpty()) "" else "常提到：${keywords.joinToString("、")}。")
        .put("highlights", JSONArray(events.take(3).map { it.getString("title") }))
        .put("keywords", JSONArray(keywords))
        .put("source_event_ids", JSONArray(events.map { it.getLong("id") }))
}

fun StubServer.installGrowth() {
    route("POST", "/api/v1/growth/records/sync") { call ->
        val rows = rows(call.deviceId)
        val next = state("growth_next_record") { AtomicLong(1) }
        val out = JSONArray()
        synchronized(rows) {
            call.json.optJSONArray("records")?.objectList().orEmpty().forEach { record ->
                val old = rows.firstOrNull { it.optString("id") == record.getString("id") }
                val serverId = old?.getLong("server_id") ?: next.getAndIncrement()
                if (old != null) rows.remove(old)
                rows += record.put("server_id", serverId)
                out.put(JSONObject().put("server_id", serverId).put("id", record.getString("id")))
            }
        }
        invalidate(call.deviceId)
        noteStressSignals(call.deviceId, call.json.optJSONArray("records")?.objectList().orEmpty())
        ok(JSONObject().put("records", out))
    }
    route("GET", "/api/v1/growth/records/{id}") { call ->
        val rows = rows(call.deviceId)
        synchronized(rows) { rows.firstOrNull { it.optLong("server_id") == call.params.getValue("id").toLong() } }
            ?.let { ok(it) } ?: fail(404, "没有找到这条记录")
    }
    route("GET", "/api/v1/growth/events") { call ->
        ok(JSONObject().put("events", JSONArray(events(call.deviceId, call.query["rebuild"] == "true"))))
    }
    route("GET", "/api/v1/growth/reviews") { call ->
        val start = LocalDate.parse(call.query.getValue("start"))
        val month = call.query["period"] == "month"
        val end = if (month) start.plusMonths(1).minusDays(1) else start.plusDays(6)
        val events = events(call.deviceId, false)
        fun between(from: LocalDate, to: LocalDate) = events.filter { LocalDate.parse(it.getString("date")) in from..to }
        val days = JSONArray()
        generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.forEach { day ->
            days.put(JSONObject().put("date", day.toString()).put("review", review(between(day, day), "${day.monthValue}月${day.dayOfMonth}日")))
        }
        val weeks = JSONArray()
        if (month) {
            generateSequence(start.minusDays(start.dayOfWeek.value - 1L)) { it.plusWeeks(1) }.takeWhile { !it.isAfter(end) }.forEach { week ->
                weeks.put(JSONObject().put("start", week.toString()).put("end", week.plusDays(6).toString())
                    .put("review", review(between(week, week.plusDays(6)), "这一周")))
            }
        }
        val title = if (month) "${start.monthValue}月回望" else "本周回望"
        ok(JSONObject().put("review", review(between(start, end), title)).put("days", days).put("weeks", weeks))
    }
    route("POST", "/api/v1/growth/demo") { call ->
        val exam = call.json.optString("kind") == "exam_week"
        val today = LocalDate.now(zone)
        val week = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(if (exam) 1 else 0)
        val texts = if (exam) {
            listOf("下周要考试，复习计划排满了，有点紧张。", "复习到很晚，睡眠不太够，担心考不好。", "和朋友一起复习，轻松了一些。",
                "考试前一天很焦虑，给家人打了电话。", "第一门考试结束，比想象中顺利，开心。", "休息了一下午，去运动了。", "考试周结束，感谢坚持下来的自己。")
        } else {
            listOf("今天在课堂上主动表达了自己的想法，有点勇气。", "和朋友散步聊天，心情轻松。", "给自己定了一个小计划，慢慢来。")
        }
        val rows = rows(call.deviceId)
        val next = state("growth_next_record") { AtomicLong(1) }
        synchronized(rows) {
            texts.forEachIndexed { i, text ->
                val day = week.plusDays(i.toLong()).let { if (it.isAfter(today)) today else it }
                val id = "demo-${if (exam) "exam" else "example"}-$week-$i"
                rows.removeAll { it.optString("id") == id }
                rows += JSONObject().put("id", id).put("server_id", next.getAndIncrement())
                    .put("mode", "TEXT").put("status", "saved").put("text", text).put("demo", true)
                    .put("created_at", day.atTime(20, i).atZone(zone).toInstant().toEpochMilli())
            }
        }
        invalidate(call.deviceId)
        ok(JSONObject().put("week_start", week.toString()).put("count", texts.size))
    }
    route("DELETE", "/api/v1/growth/demo") { call ->
        val rows = rows(call.deviceId)
        val removed = synchronized(rows) { rows.filter { it.optBoolean("demo") }.also { rows.removeAll(it) }.size }
        invalidate(call.deviceId)
        ok(JSONObject().put("removed", removed))
    }
    route("POST", "/api/v1/growth/clip") { call ->
        val events = call.json.optJSONArray("events")?.objectList().orEmpty()
        if (events.isEmpty()) return@route fail(400, "没有可用于小片的线索")
        val body = "GROWTH-CLIP/1 stand-in container, not a rendered video\n" +
            events.joinToString("\n") { "${it.optString("date")}\t${it.optLong("id")}\t${it.optString("title")}" } + "\n"
        StubReply(200, body.toByteArray(), "application/octet-stream")
    }
}
