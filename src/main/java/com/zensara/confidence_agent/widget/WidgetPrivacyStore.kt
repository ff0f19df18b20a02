package com.zensara.confidence_agent.widget

import android.content.Context
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.remote.GrowthEvent
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** What the two home-screen widgets show. */
data class WidgetSnapshot(
    val todayCount: Int,
    val todayText: String,
    val monthTitle: String,
    val monthDays: List<Int>,
    val monthText: String,
)

/**
 * Whether the widgets may show growth content (off until the user allows it), the records the user
 * picked for them, and the growth data they are drawn from.
 */
class WidgetPrivacyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("widget_privacy", Context.MODE_PRIVATE)

    fun isAllowed(): Boolean = prefs.getBoolean(KEY_ALLOWED, false)

    fun setAllowed(allowed: Boolean) = prefs.edit().putBoolean(KEY_ALLOWED, allowed).apply()

    fun selectedTodayRecordId(): String? = prefs.getString(KEY_TODAY, null)

    fun selectedMonthRecordId(): String? = prefs.getString(KEY_MONTH, null)

    /** A null id goes back to the automatic choice. */
    fun selectTodayRecord(id: String?) = prefs.edit().putString(KEY_TODAY, id).apply()

    fun selectMonthRecord(id: String?) = prefs.edit().putString(KEY_MONTH, id).apply()

    /** Keeps the day and text of each event and saved record (records with their id), the widgets' only data. */
    fun update(events: List<GrowthEvent>, records: List<RecordDraft>) {
        val items = events.map { JSONObject().put("date", it.date.toString()).put("text", it.title.ifBlank { it.excerpt }) } +
            records.filter { it.status == "saved" }.map {
                JSONObject().put("id", it.id).put("date", dayOf(it.createdAt).toString()).put("text", it.text.ifBlank { it.photoComment })
            }
        prefs.edit().putString(KEY_ITEMS, JSONArray(items).toString()).apply()
    }

    /** Null while the widgets are not allowed. */
    fun snapshot(): WidgetSnapshot? {
        if (!isAllowed()) return null
        val items = runCatching { JSONArray(prefs.getString(KEY_ITEMS, "[]")) }.getOrElse { JSONArray() }
            .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val today = LocalDate.now()
        val month = YearMonth.from(today)
        val todayItems = items.filter { it.optString("date") == today.toString() }
        val monthItems = items.filter { runCatching { YearMonth.from(LocalDate.parse(it.optString("date"))) == month }.getOrDefault(false) }
        // A picked record shows whatever its day; otherwise the first item of the day or month with text.
        fun picked(id: String?, from: List<JSONObject>) = items.firstOrNull { id != null && it.optString("id") == id }
            ?: from.firstOrNull { it.optString("text").isNotBlank() }
        return WidgetSnapshot(
            todayCount = todayItems.count { !it.has("id") },
            todayText = picked(selectedTodayRecordId(), todayItems)?.optString("text") ?: "今天还没有记录，写下一件小事吧。",
            monthTitle = "${month.monthValue} 月足迹",
            monthDays = monthItems.map { LocalDate.parse(it.getString("date")).dayOfMonth }.distinct().sorted(),
            monthText = picked(selectedMonthRecordId(), monthItems)?.optString("text") ?: "这个月的足迹会出现在这里。",
        )
    }

    private fun dayOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    private companion object {
        const val KEY_ALLOWED = "allowed"
        const val KEY_TODAY = "today_record_id"
        const val KEY_MONTH = "month_record_id"
        const val KEY_ITEMS = "items"
    }
}
