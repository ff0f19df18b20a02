/*
 * Keeps onboarding state in one preferences file: a done flag, the profile as JSON, and a JSON
 * array of profile snapshots. Saving a profile or skipping sets the flag, so shouldShow then
 * returns false. reset clears all three at once. Profile fields are written and read through one
 * ordered key list, which keeps profileJson and profileFrom in step. Reading bad JSON gives null
 * or an empty history instead of throwing.
 */
package com.zensara.confidence_agent.data.preferences

import android.content.Context
import com.zensara.confidence_agent.data.model.GrowthKeyword
import com.zensara.confidence_agent.data.model.ProfileHistory
import com.zensara.confidence_agent.data.model.ProfileSnapshot
import com.zensara.confidence_agent.data.model.ProfileValue
import com.zensara.confidence_agent.data.model.UserProfile
import org.json.JSONArray
import org.json.JSONObject

/** Whether onboarding is still due, the saved profile (as JSON) and its history of snapshots. */
class OnboardingStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    fun shouldShow(): Boolean = !prefs.getBoolean(KEY_DONE, false)

    fun loadProfile(): UserProfile? = prefs.getString(KEY_PROFILE, null)?.let { runCatching { profileFrom(JSONObject(it)) }.getOrNull() }

    /** Saves the profile and ends onboarding; with [keepHistory] the change is also kept as a snapshot with [reason]. */
    fun saveProfile(profile: UserProfile, keepHistory: Boolean = false, reason: String = "引导问卷") {
        // The profile, the done flag and, when kept, the history go into one editor, so they are
        // applied together.
        val editor = prefs.edit().putString(KEY_PROFILE, profileJson(profile).toString()).putBoolean(KEY_DONE, true)
        if (keepHistory) {
            val history = loadHistory()
            val latest = history.lastOrNull()
            val snapshot = ProfileSnapshot(
                System.currentTimeMillis(), profile, latest?.keywords.orEmpty(), latest?.stage ?: 0, emptyList(), reason,
            )
            editor.putString(KEY_HISTORY, historyJson(ProfileHistory.append(history, snapshot)).toString())
        }
        editor.apply()
    }

    fun skip() {
        prefs.edit().putBoolean(KEY_DONE, true).apply()
    }

    fun reset() {
        prefs.edit().clear().apply()
    }

    /**
     * A single missing key or malformed item makes the whole history read as empty, not just that
     * item.
     */
    fun loadHistory(): List<ProfileSnapshot> = runCatching {
        val array = JSONArray(prefs.getString(KEY_HISTORY, "[]"))
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            val keywords = item.getJSONArray("keywords")
            ProfileSnapshot(
                item.getLong("created_at"),
                profileFrom(item.getJSONObject("profile")),
                (0 until keywords.length()).map { k ->
                    val keyword = keywords.getJSONObject(k)
                    GrowthKeyword(keyword.getString("label"), longs(keyword.getJSONArray("event_ids")))
                },
                item.getInt("stage"),
                longs(item.getJSONArray("source_event_ids")),
                item.getString("reason"),
            )
        }
    }.getOrDefault(emptyList())

    fun saveHistory(history: List<ProfileSnapshot>) {
        prefs.edit().putString(KEY_HISTORY, historyJson(history).toString()).apply()
    }

    private fun historyJson(history: List<ProfileSnapshot>) = JSONArray(history.map { snapshot ->
        JSONObject()
            .put("created_at", snapshot.createdAt)
            .put("profile", profileJson(snapshot.profile))
            .put("keywords", JSONArray(snapshot.keywords.map { JSONObject().put("label", it.label).put("event_ids", JSONArray(it.eventIds)) }))
            .put("stage", snapshot.stage)
            .put("source_event_ids", JSONArray(snapshot.sourceEventIds))
            .put("reason", snapshot.reason)
    })

    private fun longs(array: JSONArray) = (0 until array.length()).map(array::getLong)

    private companion object {
        const val KEY_DONE = "done"
        const val KEY_PROFILE = "profile"
        const val KEY_HISTORY = "profile_history"
        // The list order matches UserProfile's constructor parameters, because profileFrom builds
        // the profile by position. Adding or moving a field means changing both together.
        val FIELDS = listOf<Pair<String, (UserProfile) -> ProfileValue>>(
            "preferred_name" to UserProfile::preferredName,
            "gender" to UserProfile::gender,
            "age_range" to UserProfile::ageRange,
            "life_stage" to UserProfile::lifeStage,
            "current_context" to UserProfile::currentContext,
            "main_challenge" to UserProfile::mainChallenge,
            "preferred_support_style" to UserProfile::preferredSupportStyle,
        )

        fun profileJson(profile: UserProfile) = JSONObject().apply {
            FIELDS.forEach { (key, field) -> put(key, JSONObject().put("value", field(profile).value).put("certainty", field(profile).certainty)) }
        }

        fun profileFrom(json: JSONObject): UserProfile {
            val values = FIELDS.map { (key, _) ->
                json.optJSONObject(key)?.let { ProfileValue(it.optString("value", "unknown"), it.optDouble("certainty", 0.0)) } ?: ProfileValue()
            }
            // values[0] comes from "preferred_name" and values[6] from "preferred_support_style",
            // following FIELDS.
            return UserProfile(values[0], values[1], values[2], values[3], values[4], values[5], values[6])
        }
    }
}
