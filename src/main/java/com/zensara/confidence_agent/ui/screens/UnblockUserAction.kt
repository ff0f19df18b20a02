/*
 * Unblocks one author as a no-argument callback. Inside runCommunityAction, it sends DELETE
 * /blocks/{id}, removes that author from the local blockedUsers list and then clears the store's
 * feed. Because it implements () -> Unit, an instance can be passed directly as a click handler.
 */
package com.zensara.confidence_agent.ui.screens

import androidx.compose.runtime.MutableState

import com.zensara.confidence_agent.data.remote.CommunityApiClient
import com.zensara.confidence_agent.data.repository.CloudCommunityStore

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class UnblockUserAction(
    private val api: CommunityApiClient,
    private val author: JSONObject,
    private val store: CloudCommunityStore,
    private val blockedUsers: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runCommunityAction(scope, busy, notice) {
            api.request("DELETE", "/blocks/${author.getString("id")}")
            // This runs only after the DELETE call returns without throwing. It drops every entry
            // whose "id" string equals the author's.
            blockedUsers.value = blockedUsers.value.filterNot { user -> user.getString("id") == author.getString("id") }
            // The feed is cleared last, after both the server call and the local list update.
            store.clearFeed()
        }
    }
}
