package com.zensara.confidence_agent.data.remote

import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A community call the server answered with a non-2xx status; the message is its "detail". */
class CommunityHttpException(val status: Int, message: String) : Exception(message)

/** The community part of the cloud API; every path is relative to /api/v1/community. */
class CommunityApiClient {
    private val base get() = ServerEndpoint.current() + "/api/v1/community"

    /** Cached images are kept apart per server, so another server's ids never show its neighbour's pictures. */
    val imageCacheScope: String get() = ServerEndpoint.current()

    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(send(method, path, body?.toString()?.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
            .toString(Charsets.UTF_8).ifBlank { "{}" })

    /** Uploads one local picture and returns the media id the post refers to. */
    suspend fun upload(path: String): String =
        JSONObject(send("POST", "/media", File(path).readBytes(), "image/jpeg").toString(Charsets.UTF_8)).getString("id")

    suspend fun download(mediaId: String): ByteArray = send("GET", "/media/$mediaId", null, null)

    private suspend fun send(method: String, path: String, body: ByteArray?, type: String?): ByteArray = withContext(Dispatchers.IO) {
        val connection = openAuthorizedConnection(URL(base + path)).apply {
            // HttpURLConnection refuses PATCH, so it travels as POST with the usual override header.
            requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", method)
            connectTimeout = 10_000
            readTimeout = 40_000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", type)
            }
        }
        try {
            val code = try {
                if (body != null) connection.outputStream.use { it.write(body) }
                checkedResponseCode(connection)
            } catch (error: IOException) {
                throw IOException("连接暂时不可用，请重试；草稿仍在本机", error)
            }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                val detail = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).optString("detail") }.getOrNull().orEmpty()
                throw CommunityHttpException(code, detail.ifBlank { "社区服务返回 $code" })
            }
            bytes
        } finally {
            connection.disconnect()
        }
    }
}
