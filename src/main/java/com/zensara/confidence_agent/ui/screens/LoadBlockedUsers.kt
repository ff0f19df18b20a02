/*
 * Fetches the blocked profiles from the /blocks endpoint, stores them in blockedUsers as JSON
 * objects and then switches the page to "blocks".
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.objects

import org.json.JSONObject

internal suspend fun loadBlockedUsers(api: CommunityApiClient, blockedUsers: MutableState<List<JSONObject>>, page: MutableState<String>) {
    val response = api.request("GET", "/blocks")
    blockedUsers.value = response.optJSONArray("profiles").objects()
    // The page changes only after the request and the list update have finished without throwing.
    page.value = "blocks"
}
