// Stand-in for the app's cloud server (not part of this project): a small in-memory HTTP server that
// serves the calls the app's clients make, keeps what each device sends and answers from it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val deviceId: String,
    val bytes: ByteArray,
    val headers: Map<String, String>,
) {
    val json: JSONObject by lazy {
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.startsWith("{")) JSONObject(text) else JSONObject()
    }
}

class StubReply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

fun ok(body: Any, status: Int = 200) = StubReply(status, body.toString().toByteArray())

fun fail(status: Int, detail: String) = ok(JSONObject().put("detail", detail), status)

class StubServer {
    private class Route(val method: String, val parts: List<String>, val handler: (StubCall) -> StubReply)

    private val routes = mutableListOf<Route>()
    private val store = ConcurrentHashMap<String, Any>()
    private val tokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    init {
        installHome()
        installGrowth()
        installCommunity()
        installWellbeing()
        installStress()
    }

    fun route(method: String, pattern: String, handler: (StubCall) -> StubReply) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, create: () -> T): T = store.computeIfAbsent(key) { create() } as T

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { exchange -> exchange.use { reply(it, handle(it)) } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange): StubReply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val bytes = exchange.requestBody.readBytes()
        if (method == "POST" && path == "/api/v1/devices/register") {
            val device = JSONObject(bytes.toString(Charsets.UTF_8)).optString("device_id")
            if (device.isBlank()) return fail(400, "device_id is required")
            val token = UUID.randomUUID().toString()
            tokens[token] = device
            return ok(JSONObject().put("token", token).put("device_id", device))
        }
        val device = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?: return fail(401, "未授权的设备")
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        var pathMatched = false
        for (route in routes) {
            if (route.parts.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.parts.indices.all { i ->
                val part = route.parts[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (!matches) continue
            pathMatched = true
            if (route.method != method) continue
            return try {
                route.handler(StubCall(method, path, query, params, device, bytes, headers))
            } catch (e: Exception) {
                fail(400, e.message ?: "bad request")
            }
        }
        return if (pathMatched) fail(405, "method not allowed") else fail(404, "not found")
    }

    private fun reply(exchange: HttpExchange, reply: StubReply) {
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    companion object {
        /** Starts the stand-in on a loopback port (the first argument, or a free one) and prints the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = StubServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("stub server listening on http://127.0.0.1:$port")
        }
    }
}

/** A JSONArray as a list of its objects. */
fun JSONArray.objectList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
