package com.zensara.confidence_agent.data.preferences

import android.content.Context
import com.zensara.confidence_agent.data.model.GrowthKeyword
import com.zensara.confidence_agent.data.model.GrowthMoment
import com.zensara.confidence_agent.data.model.ProfileHistory
import com.zensara.confidence_agent.data.model.ProfileSnapshot
import com.zensara.confidence_agent.data.remote.GrowthEvent
import org.json.JSONObject

/**
 * The profile's journey: the snapshot history kept by [OnboardingStore], brought in line with the
 * growth events after each successful growth refresh, and where each event came from.
 */
class ProfileJourneyStore(context: Context) {
    private val onboarding = OnboardingStore(context)
    private val prefs = context.applicationContext.getSharedPreferences("profile_journey", Context.MODE_PRIVATE)

    fun history(): List<ProfileSnapshot> = onboarding.loadHistory()

    /** Each known event as a moment whose source is "chat:<message id>" or "record:<record id>", by event id. */
    fun moments(): Map<Long, GrowthMoment> = runCatching {
        val json = JSONObject(prefs.getString(KEY_MOMENTS, "{}").orEmpty())
        json.keys().asSequence().associate { key ->
            val item = json.getJSONObject(key)
            key.toLong() to GrowthMoment(item.getString("date"), item.getString("title"), item.getString("source"))
        }
    }.getOrDefault(emptyMap())

    /**
     * Drops snapshots that cite events the server no longer has, then adds a snapshot with the
     * keywords and stage the (non-demo) events show now. [recordIds] maps record server ids to the
     * records' own ids.
     */
    fun reconcile(events: List<GrowthEvent>, recordIds: Map<Long, String>) {
        val known = prefs.getString(KEY_EVENTS, "").orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()
        val current = events.map { it.id }.toSet()
        var history = ProfileHistory.retain(onboarding.loadHistory(), known - current)
        val own = events.filterNot { it.demo }
        val profile = onboarding.loadProfile()
        if (profile != null && own.isNotEmpty()) {
            val keywords = own.flatMap { event -> event.keywords.map { it to event.id } }
                .groupBy({ it.first }, { it.second })
                .entries.sortedByDescending { it.value.size }
                .take(5)
                .map { GrowthKeyword(it.key, it.value) }
            val stage = minOf(5, 1 + own.map { it.date }.distinct().size / 7)
            history = ProfileHistory.append(
                history,
                ProfileSnapshot(System.currentTimeMillis(), profile, keywords, stage, keywords.flatMap { it.eventIds }.distinct(), "成长回望更新"),
            )
        }
        onboarding.saveHistory(history)
        val moments = JSONObject()
        events.forEach { event ->
            val source = event.messageId?.let { "chat:$it" } ?: event.recordId?.let(recordIds::get)?.let { "record:$it" }
            if (source != null) {
                moments.put(event.id.toString(), JSONObject().put("date", event.date.toString()).put("title", event.title).put("source", source))
            }
        }
        prefs.edit().putString(KEY_EVENTS, current.joinToString(",")).putString(KEY_MOMENTS, moments.toString()).apply()
    }

    private companion object {
        const val KEY_EVENTS = "event_ids"
        const val KEY_MOMENTS = "moments"
    }
}
