/*
 * Holds the device's cloud credential. init loads the saved token and the device id. connect
 * registers the device id and stores the returned token, and lost drops it. authorized mirrors
 * whether a token is held. Requests opened with openAuthorizedConnection send the token as a
 * bearer header. checkedResponseCode calls lost on a 401, so a refused token turns authorized
 * false.
 */
package com.zensara.confidence_agent.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.preferences.ServerEndpoint
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Registers this device with the cloud once and keeps the credential every later call sends. */
object CloudAccess {
    private val state = MutableStateFlow(false)
    val authorized: StateFlow<Boolean> = state
    private var prefs: SharedPreferences? = null
    private var deviceId: String? = null

    /**
     * Volatile because connect writes the token on an IO thread while requests on other threads
     * read it.
     */
    @Volatile
    internal var token: String? = null
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("cloud_access", Context.MODE_PRIVATE)
        deviceId = DeviceIdStore(context).get()
        token = prefs?.getString("token", null)
        state.value = token != null
    }

    suspend fun connect() = withContext(Dispatchers.IO) {
        // Opened without the authorization header, since registering is what produces a token.
        val connection = URL(ServerEndpoint.current() + "/api/v1/devices/register").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use {
                // requireNotNull throws if init has not run first.
                it.write(JSONObject().put("device_id", requireNotNull(deviceId)).toString().toByteArray())
            }
            val code = connection.responseCode
            // A non-2xx answer leaves any stored token and the authorized state unchanged.
            if (code !in 200..299) throw IOException("云端返回 $code")
            val issued = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("token")
            // The token is persisted and held in memory before authorized turns true.
            prefs?.edit()?.putString("token", issued)?.apply()
            token = issued
            state.value = true
        } finally {
            connection.disconnect()
        }
    }

    internal fun lost() {
        prefs?.edit()?.remove("token")?.apply()
        token = null
        state.value = false
    }
}

/** Opens a connection that carries the cloud credential. */
fun openAuthorizedConnection(url: URL): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
        CloudAccess.token?.let { setRequestProperty("Authorization", "Bearer $it") }
    }

/** Reads the response code; a refused credential sends the app back to the connect screen. */
fun checkedResponseCode(connection: HttpURLConnection): Int =
    connection.responseCode.also { if (it == 401) CloudAccess.lost() }
