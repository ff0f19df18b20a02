/*
 * Builds a deferred reload action: the returned suspend lambda closes over the given arguments and
 * calls reload with them each time it is invoked inside a coroutine.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import org.json.JSONArray
import org.json.JSONObject

@Suppress("FunctionName")
internal fun ReloadTrustedContacts7(
    device: String,
    api: WellbeingApiClient,
    people: MutableState<List<SupportPerson>>,
    notices: MutableState<JSONArray>,
    preferences: MutableState<JSONObject>,
): suspend () -> Unit =
    { reload(device, api, people, notices, preferences) }
