// Stand-in for the app's cloud server: the home chat with the duck, voice transcription, proactive check-ins
// and the support suggestion. Plain rules stand in for the AI: the duck's reply, the recalled evidence and the
// support suggestion come from small word lists over what the device sent; "transcription" reads the WAV's
// format and loudness and returns a placeholder saying what was heard (or nothing for silence).
// A check-in that a stressed message schedules is due at once.
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private typealias HomeRows = ConcurrentHashMap<String, MutableList<JSONObject>>

private val homeStressWords = listOf("压力", "焦虑", "紧张", "崩溃", "累", "烦", "担心", "害怕", "睡不着", "难过")
private val homeTopics = listOf("考试", "作业", "复习", "工作", "面试", "朋友", "家人", "妈妈", "爸爸", "同学", "老师", "室友", "睡眠", "运动", "计划")
private val homePeople = listOf("妈妈", "爸爸", "朋友", "同学", "老师", "同事", "室友", "姐姐", "哥哥")
private val homeGoodWords = listOf("开心", "顺利", "轻松", "高兴", "成功", "喜欢")

private fun StubServer.homeList(key: String, device: String) = state(key) { HomeRows() }.getOrPut(device) { mutableListOf() }
private fun StubServer.homeId() = state("home_ids") { AtomicLong() }.incrementAndGet()
private fun now() = OffsetDateTime.now().toString()

fun StubServer.installHome() {
    route("GET", "/api/v1/chat/history") { call ->
        val chat = homeList("chat", call.deviceId).let { synchronized(it) { it.toList() } }
        ok(JSONObject().put("messages", JSONArray(if (call.query["all"] == "true") chat else chat.takeLast(100))))
    }
    route("POST", "/api/v1/chat/messages") { call ->
        val text = call.json.optString("text").trim()
        if (text.isEmpty()) fail(400, "text is required") else ok(chatTurn(call.deviceId, text, null))
    }
    route("POST", "/api/v1/chat/images") { call ->
        if (call.bytes.isEmpty()) return@route fail(400, "image is required")
        val name = call.query["file_name"].orEmpty()
        ok(chatTurn(call.deviceId, call.query["text"].orEmpty().ifBlank { "看看这张图片" }, "图片「$name」（${call.bytes.size / 1024} KB）", call.bytes))
    }
    route("POST", "/api/v1/chat/transcriptions") { call -> transcribe(call.bytes) }
    route("GET", "/api/v1/check-ins/pending") { call ->
        val list = homeList("home_checkins", call.deviceId)
        ok(JSONObject().put("check_in", synchronized(list) { list.lastOrNull { it.getString("status") == "pending" } } ?: JSONObject.NULL))
    }
    route("POST", "/api/v1/check-ins/{id}/follow-up") { call ->
        val choice = call.json.optString("choice")
        val list = homeList("home_checkins", call.deviceId)
        val checkIn = synchronized(list) { list.firstOrNull { it.getLong("id") == call.params.getValue("id").toLong() } }
        checkIn?.put("status", "answered")?.put("choice", choice)?.put("answered_at", now())
        val topic = checkIn?.optString("topic").orEmpty().ifBlank { "这件事" }
        val ack = when (choice) {
            "talk" -> "好，我在这儿。关于$topic，想从哪里说起都可以。"
            "improved" -> "真好，比刚才轻一些了。记得给自己留一点休息。"
            "not_now" -> "好的，先不打扰你。需要的时候随时来找我。"
            else -> "收到你的回复：$choice"
        }
        ok(JSONObject().put("acknowledgement", ack).put("next_check_in", JSONObject.NULL))
    }
    route("POST", "/api/v1/support/suggestion") { call ->
        val text = call.json.optString("text").trim()
        if (text.isEmpty()) return@route fail(400, "text is required")
        val who = homePeople.firstOrNull { it in text } ?: "一位信任的人"
        val topic = homeTopics.firstOrNull { it in text && it != who } ?: text.take(12)
        val feeling = homeStressWords.firstOrNull { it in text }?.let { "有点$it" } ?: "有些想法"
        val suggestion = JSONObject().put("supporter_name", who)
            .put("reason", if (who in text) "你刚才提到了$who，TA 可能最懂这件事。" else "说给愿意听的人，心里会轻一些。")
            .put("message", "最近因为「$topic」$feeling，想跟你聊聊，你方便吗？")
            .put("steps", JSONArray(listOf("想一想：关于「$topic」，最想让${who}知道的一件事", "把下面这段话改成你自己的语气", "挑${who}方便的时候发出去")))
            .put("message_id", call.json.opt("message_id")).put("created_at", now())
        homeList("home_support", call.deviceId).let { synchronized(it) { it += suggestion } }
        ok(JSONObject().put("suggestion", suggestion))
    }
    route("POST", "/api/v1/support/feedback") { call ->
        val outcome = call.json.optString("outcome").trim()
        if (outcome.isEmpty()) return@route fail(400, "outcome is required")
        val feedback = JSONObject().put("id", homeId()).put("supporter_name", call.json.optString("supporter_name"))
            .put("outcome", outcome).put("own_effort", call.json.opt("own_effort") ?: JSONObject.NULL)
            .put("support_received", call.json.opt("support_received") ?: JSONObject.NULL)
            .put("message_id", call.json.opt("message_id") ?: JSONObject.NULL).put("created_at", now())
        homeList("home_support_feedback", call.deviceId).let { synchronized(it) { it += feedback } }
        ok(JSONObject().put("feedback", feedback))
    }
}

/** Stores the user's line and the duck's rule-based reply; recalls earlier lines and records on the same topic. */
private fun StubServer.chatTurn(device: String, text: String, imageNote: String?, image: ByteArray? = null): JSONObject {
    val chat = homeList("chat", device)
    val records = state("records") { HomeRows() }[device].orEmpty().let { synchronized(it) { it.toList() } }
    val earlier = synchronized(chat) { chat.filter { it.optBoolean("from_user") } }
    val topics = homeTopics.filter { it in text }
    val evidence = JSONArray()
    earlier.reversed().filter { old -> topics.any { it in old.getString("text") } }.take(2).forEach {
        evidence.put(JSONObject().put("summary", "你之前说过：「${it.getString("text").take(40)}」").put("source_message_id", it.getLong("id")))
    }
    records.filter { r -> r.optString("status") == "saved" && topics.any { it in r.optString("text") } }.takeLast(1).forEach {
        evidence.put(JSONObject().put("summary", "你在记录里写过：「${it.optString("text").take(40)}」").put("source_record_id", it.opt("server_id")))
    }
    val stress = homeStressWords.firstOrNull { it in text }
    val reply = buildString {
        imageNote?.let { append("收到你发来的$it。") }
        append(
            when {
                stress != null -> "听起来${topics.firstOrNull()?.let { "「$it」" } ?: "这件事"}让你有点$stress。先慢慢呼吸三次，愿意说说最让你在意的是哪一部分吗？"
                homeGoodWords.any { it in text } -> "真为你高兴！是什么让这件事这么顺利？"
                text.endsWith("？") || text.endsWith("?") || text.endsWith("吗") -> "这个问题值得好好想想。你自己心里更倾向哪一种？"
                else -> "我听到了：「${text.take(30)}」。能多跟我说一点吗？"
            }
        )
        if (evidence.length() > 0) append("我记得你之前也提到过「${topics.first()}」。")
    }
    val created = System.currentTimeMillis()
    val user = JSONObject().put("id", homeId()).put("text", text).put("from_user", true).put("has_image", image != null).put("created_at", created)
    val duck = JSONObject().put("id", homeId()).put("text", reply).put("from_user", false).put("has_image", false).put("created_at", created)
    image?.let { state("home_images") { ConcurrentHashMap<Long, ByteArray>() }[user.getLong("id")] = it }
    synchronized(chat) { chat += user; chat += duck }
    noteStressSignals(device, listOf(user))
    var scheduled = false
    if (stress != null) {
        val checkIns = homeList("home_checkins", device)
        synchronized(checkIns) {
            if (checkIns.none { it.getString("status") == "pending" }) {
                val topic = topics.firstOrNull() ?: stress
                checkIns += JSONObject().put("id", homeId()).put("prompt", "刚才你提到「$topic」，现在感觉怎么样？")
                    .put("scheduled_for", now()).put("alert_id", JSONObject.NULL).put("status", "pending").put("topic", topic)
                scheduled = true
            }
        }
    }
    return JSONObject().put("user_message", user).put("reply", duck).put("is_mock", true)
        .put("evidence", evidence).put("check_in_scheduled", scheduled)
}

/** Reads a 16-bit PCM WAV; silence gives "", sound gives a placeholder naming its length. */
private fun transcribe(bytes: ByteArray): StubReply {
    if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return fail(400, "只支持 WAV 录音")
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var offset = 12
    var channels = 1
    var rate = 16_000
    var bits = 16
    while (offset + 8 <= bytes.size) {
        val id = String(bytes, offset, 4)
        val size = buffer.getInt(offset + 4)
        if (id == "fmt ") {
            channels = buffer.getShort(offset + 10).toInt()
            rate = buffer.getInt(offset + 12)
            bits = buffer.getShort(offset + 22).toInt()
        } else if (id == "data") {
            val end = minOf(bytes.size, offset + 8 + size)
            val samples = (offset + 8 until end - 1 step 2).map { buffer.getShort(it).toDouble() }
            val seconds = (end - offset - 8).toDouble() / (rate * channels * bits / 8)
            val rms = if (samples.isEmpty()) 0.0 else sqrt(samples.sumOf { it * it } / samples.size)
            val text = if (rms < 200) "" else "（一段 %.1f 秒的语音）".format(seconds)
            return ok(JSONObject().put("text", text).put("duration_seconds", seconds))
        }
        offset += 8 + size
    }
    return fail(400, "WAV 里没有音频数据")
}
