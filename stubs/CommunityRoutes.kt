// Stand-in for the app's cloud server: the community routes (feed, posts, likes, comments, media, reports,
// blocks, profile), kept in memory per server and answered from what the devices sent.
package stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Everything the community keeps; rows carry the sending "device", which never leaves the server. */
class CommunityState {
    val profiles = HashMap<String, JSONObject>()
    val posts = mutableListOf<JSONObject>()
    val likes = HashMap<String, MutableSet<String>>()
    val comments = mutableListOf<JSONObject>()
    val media = HashMap<String, Pair<String, ByteArray>>()
    val reports = mutableListOf<JSONObject>()
    val blocks = HashMap<String, MutableSet<String>>()
    var seq = 0L
}

fun StubServer.installCommunity() {
    val community = state("community") { CommunityState() }
    fun profile(device: String) = community.profiles.getOrPut(device) {
        JSONObject().put("id", UUID.randomUUID().toString()).put("nickname", "").put("avatar", 0)
    }
    fun author(device: String) = profile(device).let { JSONObject(it, arrayOf("id", "nickname", "avatar")) }
    fun hidden(viewer: String, row: JSONObject) = community.blocks[viewer].orEmpty().contains(profile(row.getString("device")).getString("id"))
    fun post(id: String) = community.posts.find { it.getString("id") == id }
    fun view(row: JSONObject, viewer: String) = JSONObject(row, arrayOf("id", "title", "content", "topic", "created_at", "media_ids"))
        .put("author", author(row.getString("device")))
        .put("like_count", community.likes[row.getString("id")].orEmpty().size)
        .put("liked", community.likes[row.getString("id")].orEmpty().contains(viewer))
        .put("comment_count", community.comments.count { it.getString("post_id") == row.getString("id") && !hidden(viewer, it) })
        .put("mine", row.getString("device") == viewer)
    fun commentView(row: JSONObject, viewer: String) = JSONObject(row, arrayOf("id", "post_id", "content", "created_at"))
        .put("author", author(row.getString("device"))).put("mine", row.getString("device") == viewer)
    // The cursor is the sequence number of the last row sent, so rows added meanwhile never repeat on the next page.
    fun page(rows: List<JSONObject>, cursor: String?, size: Int, newestFirst: Boolean, show: (JSONObject) -> JSONObject): JSONObject {
        val after = cursor?.toLongOrNull()
        val rest = if (after == null) rows else rows.filter { if (newestFirst) it.getLong("seq") < after else it.getLong("seq") > after }
        return JSONObject().put("items", JSONArray(rest.take(size).map(show)))
            .put("next_cursor", if (rest.size > size) "${rest[size - 1].getLong("seq")}" else "")
    }
    fun on(method: String, path: String, handler: (StubCall) -> StubReply) =
        route(method, "/api/v1/community$path") { call -> synchronized(community) { handler(call) } }
    val missing = fail(404, "帖子不存在或已删除")

    on("GET", "/posts") { call ->
        val q = call.query["q"].orEmpty().trim()
        val topic = call.query["topic"].orEmpty()
        val rows = community.posts.asReversed().filter {
            !hidden(call.deviceId, it) && (q.isEmpty() || q in it.getString("title") || q in it.getString("content")) &&
                (topic.isEmpty() || it.getString("topic") == topic) && (call.query["mine"] != "true" || it.getString("device") == call.deviceId)
        }
        ok(page(rows, call.query["cursor"], 10, true) { view(it, call.deviceId) })
    }
    on("POST", "/posts") { call ->
        val body = call.json
        val me = profile(call.deviceId)
        val clientId = body.optString("client_id")
        // A retried submission with the same client id gets the post it already made.
        community.posts.find { it.getString("device") == call.deviceId && clientId.isNotEmpty() && it.optString("client_id") == clientId }
            ?.let { return@on ok(view(it, call.deviceId)) }
        val media = (0 until (body.optJSONArray("media_ids")?.length() ?: 0)).map { body.getJSONArray("media_ids").getString(it) }
        when {
            me.getString("nickname").isBlank() -> fail(403, "请先设置社区昵称和头像")
            body.optString("title").isBlank() && body.optString("content").isBlank() -> fail(400, "标题和内容不能都为空")
            media.size > 3 || media.any { community.media[it]?.first != call.deviceId } -> fail(400, "图片无效")
            else -> {
                val row = JSONObject().put("id", UUID.randomUUID().toString()).put("seq", ++community.seq).put("device", call.deviceId).put("client_id", clientId)
                    .put("title", body.optString("title")).put("content", body.optString("content"))
                    .put("topic", body.optString("topic", "成长分享")).put("media_ids", JSONArray(media))
                    .put("created_at", Instant.now().toString())
                community.posts += row
                ok(view(row, call.deviceId), 201)
            }
        }
    }
    on("GET", "/posts/{id}") { call -> post(call.params.getValue("id"))?.let { ok(view(it, call.deviceId)) } ?: missing }
    on("DELETE", "/posts/{id}") { call ->
        val row = post(call.params.getValue("id")) ?: return@on missing
        if (row.getString("device") != call.deviceId) return@on fail(403, "只能删除自己的帖子")
        community.posts -= row
        community.comments.removeAll { it.getString("post_id") == row.getString("id") }
        community.likes -= row.getString("id")
        row.getJSONArray("media_ids").let { ids -> (0 until ids.length()).forEach { community.media -= ids.getString(it) } }
        ok(JSONObject())
    }
    for (method in listOf("PUT", "DELETE")) on(method, "/posts/{id}/like") { call ->
        val row = post(call.params.getValue("id")) ?: return@on missing
        val likes = community.likes.getOrPut(row.getString("id")) { mutableSetOf() }
        if (method == "PUT") likes += call.deviceId else likes -= call.deviceId
        ok(view(row, call.deviceId))
    }
    on("GET", "/posts/{id}/comments") { call ->
        val id = call.params.getValue("id")
        if (post(id) == null) return@on missing
        val rows = community.comments.filter { it.getString("post_id") == id && !hidden(call.deviceId, it) }
        ok(page(rows, call.query["cursor"], 20, false) { commentView(it, call.deviceId) })
    }
    on("POST", "/posts/{id}/comments") { call ->
        val id = call.params.getValue("id")
        if (post(id) == null) return@on missing
        val body = call.json
        val clientId = body.optString("client_id")
        community.comments.find { it.getString("device") == call.deviceId && clientId.isNotEmpty() && it.optString("client_id") == clientId }
            ?.let { return@on ok(commentView(it, call.deviceId)) }
        when {
            profile(call.deviceId).getString("nickname").isBlank() -> fail(403, "请先设置社区昵称和头像")
            body.optString("content").isBlank() -> fail(400, "评论不能为空")
            else -> {
                val row = JSONObject().put("id", UUID.randomUUID().toString()).put("seq", ++community.seq).put("post_id", id).put("device", call.deviceId)
                    .put("client_id", clientId).put("content", body.getString("content")).put("created_at", Instant.now().toString())
                community.comments += row
                ok(commentView(row, call.deviceId), 201)
            }
        }
    }
    on("DELETE", "/comments/{id}") { call ->
        val row = community.comments.find { it.getString("id") == call.params["id"] } ?: return@on fail(404, "评论不存在或已删除")
        if (row.getString("device") != call.deviceId) return@on fail(403, "只能删除自己的评论")
        community.comments -= row
        ok(JSONObject())
    }
    on("POST", "/media") { call ->
        if (call.bytes.isEmpty()) return@on fail(400, "图片为空")
        val id = UUID.randomUUID().toString()
        community.media[id] = call.deviceId to call.bytes
        ok(JSONObject().put("id", id), 201)
    }
    on("GET", "/media/{id}") { call ->
        community.media[call.params["id"]]?.let { StubReply(200, it.second, "image/jpeg") } ?: fail(404, "图片不存在")
    }
    on("POST", "/reports") { call ->
        val body = call.json
        val report = JSONObject().put("id", UUID.randomUUID().toString()).put("device", call.deviceId)
            .put("kind", body.getString("kind")).put("target_id", body.getString("target_id"))
            .put("reason", body.optString("reason")).put("detail", body.optString("detail"))
        community.reports += report
        ok(JSONObject().put("id", report.getString("id")), 201)
    }
    on("GET", "/blocks") { call ->
        val ids = community.blocks[call.deviceId].orEmpty()
        ok(JSONObject().put("profiles", JSONArray(community.profiles.filterValues { it.getString("id") in ids }.keys.map(::author))))
    }
    for (method in listOf("PUT", "DELETE")) on(method, "/blocks/{id}") { call ->
        val blocked = community.blocks.getOrPut(call.deviceId) { mutableSetOf() }
        if (method == "PUT") blocked += call.params.getValue("id") else blocked -= call.params.getValue("id")
        ok(JSONObject())
    }
    fun profileView(device: String) = author(device).put("configured", profile(device).getString("nickname").isNotBlank()).put("restricted", false)
    on("GET", "/profile") { call -> ok(profileView(call.deviceId)) }
    // The app sends PATCH as POST with X-HTTP-Method-Override, which HttpURLConnection needs.
    for (method in listOf("PATCH", "POST")) on(method, "/profile") { call ->
        if (method == "POST" && call.headers["x-http-method-override"] != "PATCH") return@on fail(405, "method not allowed")
        val nickname = call.json.optString("nickname").trim()
        if (nickname.isEmpty() || nickname.length > 20) return@on fail(400, "昵称需为 1 到 20 个字符")
        profile(call.deviceId).put("nickname", nickname).put("avatar", call.json.optInt("avatar"))
        ok(profileView(call.deviceId))
    }
}
