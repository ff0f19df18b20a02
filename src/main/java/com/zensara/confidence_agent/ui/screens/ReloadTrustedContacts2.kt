/*
 * Wraps the shared reload call in a suspend lambda that captures the device, API client and three
 * state holders, so nothing runs until a caller invokes it from a coroutine.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import org.json.JSONArray
import org.json.JSONObject

@Suppress("FunctionName")
internal fun ReloadTrustedContacts2(
    device: String,
    api: WellbeingApiClient,
    people: MutableState<List<SupportPerson>>,
    notices: MutableState<JSONArray>,
    preferences: MutableState<JSONObject>,
): suspend () -> Unit =
    { reload(device, api, people, notices, preferences) }
