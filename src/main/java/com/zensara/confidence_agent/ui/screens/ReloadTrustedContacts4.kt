/*
 * Returns a suspend lambda that forwards its captured device, client and state holders to reload;
 * building it does no work, and each invocation repeats the same call.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState
import com.zensara.confidence_agent.data.remote.SupportPerson
import com.zensara.confidence_agent.data.remote.WellbeingApiClient
import org.json.JSONArray
import org.json.JSONObject

@Suppress("FunctionName")
internal fun ReloadTrustedContacts4(
    device: String,
    api: WellbeingApiClient,
    people: MutableState<List<SupportPerson>>,
    notices: MutableState<JSONArray>,
    preferences: MutableState<JSONObject>,
): suspend () -> Unit =
    { reload(device, api, people, notices, preferences) }
