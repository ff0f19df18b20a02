// Stand-in for the app's cloud server: the wellbeing routes (stress temperature, check-ins, self-check,
// trusted contacts, safety line). Scores are plain rules over the check-ins: a day's score is its latest
// check-in's pressure (0-100) weighted by the device's weight_question_ratio, plus (4 - mood) * 25 for the rest.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private const val MIN_WEIGHT = 30

fun StubServer.installWellbeing() {
    fun lists(key: String) = state(key) { ConcurrentHashMap<String, MutableList<JSONObject>>() }
    fun deviceList(key: String, device: String) = lists(key).computeIfAbsent(device) { Collections.synchronizedList(mutableListOf()) }
    val ids = state("wellbeing_ids") { AtomicLong(0) }
    val encounters = state("wellbeing_encounters") { ConcurrentHashMap<String, JSONObject>() }
    fun prefs(device: String) = state("wellbeing_prefs") { ConcurrentHashMap<String, JSONObject>() }.computeIfAbsent(device) {
        JSONObject().put("reminder_threshold", 70).put("weight_question_ratio", 70).put("self_weight", 70).put("auto_notify", false)
    }
    fun latest(device: String, date: String) = synchronized(deviceList("checkins", device)) {
        deviceList("checkins", device).lastOrNull { it.optString("date") == date }
    }
    fun score(device: String, check: JSONObject?): Any {
        check ?: return JSONObject.NULL
        val w = prefs(device).optInt("weight_question_ratio", 70) / 100.0
        val moodStress = (4 - check.optInt("mood").coerceIn(0, 4)) * 25
        return Math.round(check.optInt("pressure").coerceIn(0, 100) * w + moodStress * (1 - w)).toInt()
    }
    fun today(device: String): JSONObject {
        val date = LocalDate.now().toString()
        val check = latest(device, date)
        return JSONObject().put("today", JSONObject().put("date", date).put("score", score(device, check))
            .put("mood", check?.opt("mood") ?: JSONObject.NULL).put("self_score", check?.opt("pressure") ?: JSONObject.NULL))
            .put("preferences", prefs(device))
    }
    val base = "/api/v1/wellbeing"
    route("GET", "$base/today") { ok(today(it.deviceId)) }
    route("GET", "$base/history") { call ->
        val days = (call.query["days"]?.toIntOrNull() ?: 7).coerceIn(1, 365)
        val points = JSONArray()
        var coverage = 0
        for (back in days - 1 downTo 0) {
            val date = LocalDate.now().minusDays(back.toLong()).toString()
            val check = latest(call.deviceId, date)
            if (check != null) coverage++
            points.put(JSONObject().put("date", date).put("score", score(call.deviceId, check)))
        }
        ok(JSONObject().put("points", points).put("coverage", coverage).put("days", days))
    }
    val checkIn: (StubCall) -> StubReply = { call ->
        val body = call.json
        val pressure = if (body.has("pressure")) body.getInt("pressure") else body.getInt("stress")
        val check = JSONObject().put("date", LocalDate.now().toString()).put("mood", body.getInt("mood"))
            .put("pressure", pressure).put("created_at", LocalDateTime.now().toString())
        deviceList("checkins", call.deviceId) += check
        noteStressSignals(call.deviceId, listOf(check))
        ok(today(call.deviceId))
    }
    route("POST", "$base/checkin", checkIn)
    route("POST", "$base/check-in", checkIn)
    route("POST", "$base/settings") { call ->
        val body = call.json
        val prefs = prefs(call.deviceId)
        synchronized(prefs) {
            if (body.has("reminder_threshold")) prefs.put("reminder_threshold", body.getInt("reminder_threshold").coerceIn(50, 90))
            if (body.has("weight_question_ratio")) body.getInt("weight_question_ratio").coerceIn(MIN_WEIGHT, 100)
                .let { prefs.put("weight_question_ratio", it).put("self_weight", it) }
            if (body.has("auto_notify")) prefs.put("auto_notify", body.getBoolean("auto_notify") && body.optBoolean("consent"))
        }
        ok(JSONObject().put("preferences", prefs))
    }
    route("POST", "$base/self_check") { call ->
        val body = call.json
        val total = listOf("sleep_or_routine", "daily_function", "has_reliable_support").sumOf { body.getInt(it) }
        val safety = body.optBoolean("safety_concern")
        val level = when { safety -> "URGENT_SAFETY"; total >= 5 -> "HIGH"; total >= 3 -> "MODERATE"; else -> "LOW" }
        deviceList("wellbeing_self_checks", call.deviceId) += JSONObject(body.toString()).put("assessment_level", level)
        // A safety answer leaves one notice per trusted contact: queued only where reminders are authorised.
        if (safety) synchronized(deviceList("wellbeing_contacts", call.deviceId)) {
            deviceList("wellbeing_contacts", call.deviceId).forEach { person ->
                val send = person.optBoolean("emergency_enabled") && prefs(call.deviceId).optBoolean("auto_notify")
                deviceList("wellbeing_notices", call.deviceId) += JSONObject().put("id", ids.incrementAndGet())
                    .put("status", if (send) "queued" else "cancelled").put("created_at", LocalDateTime.now().toString())
                    .put("message", "${person.optString("name")}：灵魂，有朋自远方来，你的好友可能需要你的帮助")
            }
        }
        ok(JSONObject().put("assessment_level", level))
    }
    route("GET", "$base/contacts") { call ->
        ok(JSONObject().put("people", synchronized(deviceList("wellbeing_contacts", call.deviceId)) { JSONArray(deviceList("wellbeing_contacts", call.deviceId).toList()) }))
    }
    route("POST", "$base/contacts") { call ->
        val body = call.json
        val people = deviceList("wellbeing_contacts", call.deviceId)
        if (body.optString("name").isBlank() || !body.optString("phone").matches(Regex("1[3-9]\\d{9}"))) return@route fail(400, "姓名或手机号无效")
        if (body.optBoolean("emergency_enabled") && !body.optBoolean("consent")) return@route fail(400, "开启紧急提醒前需要确认授权")
        val id = body.optLong("id").takeIf { it > 0 } ?: ids.incrementAndGet()
        val person = JSONObject().put("id", id)
        listOf("name", "relationship", "phone", "kind", "scenarios", "emergency_enabled").forEach { person.put(it, body.opt(it)) }
        person.put("needs_consent_update", false)
        synchronized(people) {
            val index = people.indexOfFirst { it.optLong("id") == id }
            if (index >= 0) people[index] = person else if (body.optLong("id") > 0) return@route fail(404, "联系人不存在") else people += person
        }
        ok(JSONObject().put("person", person))
    }
    route("GET", "$base/notifications") { call ->
        ok(JSONObject().put("items", synchronized(deviceList("wellbeing_notices", call.deviceId)) { JSONArray(deviceList("wellbeing_notices", call.deviceId).reversed()) }))
    }
    route("GET", "$base/resources") { ok(JSONObject().put("counseling_url", "https://counseling.example.org/book")) }
    route("GET", "$base/open_safety_line") { call ->
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        encounters[id] = JSONObject().put("device", call.deviceId).put("token", token).put("opened_at", System.currentTimeMillis())
        ok(JSONObject().put("encounter_id", id).put("user_token", token))
    }
    fun encounter(call: StubCall): JSONObject? = encounters[call.json.optString("encounter_id")]
        ?.takeIf { it.optString("token") == call.json.optString("user_token") }
    route("POST", "$base/confirm_safety_line_return") { call ->
        val found = encounter(call) ?: return@route fail(404, "通话记录不存在")
        found.put("returned_at", System.currentTimeMillis())
        ok(JSONObject().put("returned", true).put("satisfaction_eligible", !found.has("satisfaction")))
    }
    route("POST", "$base/accept_satisfaction") { call ->
        val found = encounter(call) ?: return@route fail(404, "通话记录不存在")
        if (!found.has("returned_at")) return@route fail(409, "通话尚未结束")
        found.put("satisfaction", true)
        ok(JSONObject().put("accepted", true))
    }
    route("POST", "$base/open_trial") { call ->
        val trial = JSONObject(call.json.toString()).put("id", ids.incrementAndGet()).put("status", "pending")
        deviceList("wellbeing_trials", call.deviceId) += trial
        ok(JSONObject().put("trial_id", trial.getLong("id")).put("status", "pending"))
    }
}
