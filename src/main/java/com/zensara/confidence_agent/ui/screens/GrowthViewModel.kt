/*
 * Holds the growth-review screen's state: the shown period (week or month) and its anchor date,
 * the period's review with its daily and weekly entries, events and id maps. Every change of
 * period or anchor goes through show(), which writes the new period and anchor and then calls
 * refresh(). refresh() first shows any cached review for that period and anchor, then hands the
 * fetch to a coroutine. A version counter, raised by each refresh(), lets an older fetch skip its
 * state write once a newer refresh has started. Demo actions mark the cache dirty, so the next
 * refresh does not count the cached data as fresh.
 */
package com.zensara.confidence_agent.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zensara.confidence_agent.data.model.RecordDraft
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.GrowthEvent
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.remote.ReviewSummary
import com.zensara.confidence_agent.data.remote.parseReviewSummary
import com.zensara.confidence_agent.data.repository.LocalRecordRepository
import com.zensara.confidence_agent.data.repository.ReviewCacheStore
import com.zensara.confidence_agent.data.repository.objects
import com.zensara.confidence_agent.widget.WidgetUpdater
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Period names; these strings are also part of the cache key and are passed as they are to the
 * period API.
 */
const val PERIOD_WEEK = "week"
const val PERIOD_MONTH = "month"

/** One day of the shown period; review is null on a day without records or chat. */
data class DailyReviewEntry(
    val date: LocalDate,
    val review: ReviewSummary?,
)

/**
 * Starts on the week period, anchored at the Monday of the current week, with isLoading true until
 * cached or fetched data arrives.
 */
data class GrowthUiState(
    val period: String = PERIOD_WEEK,
    val anchor: LocalDate = weekStart(LocalDate.now()),
    val events: List<GrowthEvent> = emptyList(),
    val review: ReviewSummary? = null,
    val dailyReviews: List<DailyReviewEntry> = emptyList(),
    val weeklyReviews: List<WeeklyReviewEntry> = emptyList(),
    /** Record server id to the record's own id. */
    val recordIds: Map<Long, String> = emptyMap(),
    /** Chat message id to the local path of its picture. */
    val imagePaths: Map<Long, String> = emptyMap(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val notice: String? = null,
)

/**
 * Steps back to the Monday of the date's week: a Thursday (value 4) moves back 3 days, a Sunday
 * (value 7) moves back 6, and a Monday stays.
 */
internal fun weekStart(date: LocalDate): LocalDate = date.minusDays((date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())

/**
 * Clamps to maximum; a date equal to maximum returns the receiver.
 */
internal fun LocalDate.coerceAtMost(maximum: LocalDate): LocalDate = if (isAfter(maximum)) maximum else this

class GrowthViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow(GrowthUiState())
    val state: StateFlow<GrowthUiState> = _state.asStateFlow()
    internal val api = ReviewApiClient()
    /**
     * Read once when the ViewModel is built and reused for every API call.
     */
    internal val deviceId = DeviceIdStore(application).get()
    internal val localRecords = LocalRecordRepository(application)
    internal val reviewCache = ReviewCacheStore(application)

    /** Raised by every refresh; a refresh whose version is no longer current drops its state write. */
    @Volatile
    internal var requestVersion = 0

    init {
        viewModelScope.launch { loadHistory(application) }
        refresh()
    }

    /**
     * Shows the cached review of the current period at once. When nothing changed since it was
     * loaded, only events and the period are fetched again; otherwise (or when forced) records are
     * synced first.
     */
    fun refresh(force: Boolean = false) {
        // Claims a new version before anything else, so any older fetch still in flight sees that
        // it is stale.
        val version = ++requestVersion
        val current = _state.value
        // A cached entry that fails to parse is treated as absent, the same as having no entry.
        val cachedData = reviewCache.read(cacheKey(current.period, current.anchor))
            ?.let { runCatching { parsePeriodData(JSONObject(it)) }.getOrNull() }
        // Fresh only when the refresh is not forced, a parsed cache exists and nothing has marked
        // the cache dirty. For example, after a demo call marks it dirty, fresh is false even
        // though a cached entry exists.
        val fresh = !force && cachedData != null && !reviewCache.isDirty()
        // A refresh that is not fresh removes the dirty mark at once, so a later refresh can count
        // as fresh again.
        if (!fresh) reviewCache.clearDirty()
        // Cached values replace what was shown, and without a cache the review fields become empty
        // or null. isLoading stays true only when there is no cache, while isRefreshing is set in
        // both cases.
        _state.update {
            it.copy(
                review = cachedData?.review,
                dailyReviews = cachedData?.dailyReviews.orEmpty(),
                weeklyReviews = cachedData?.weeklyReviews.orEmpty(),
                isLoading = cachedData == null,
                isRefreshing = true,
                errorMessage = null,
            )
        }
        // Period and anchor are captured here, so the fetch keeps to the period shown when
        // refresh() was called, even if the user moves on.
        viewModelScope.launch { refreshInternalBody(fresh, cachedData, version, current.period, current.anchor) }
    }

    fun forceRefresh() = refresh(force = true)

    fun selectPeriod(period: String) {
        val today = LocalDate.now()
        // A month is anchored at its first day and a week at its Monday, both counted from today.
        show(period, if (period == PERIOD_MONTH) YearMonth.from(today).atDay(1) else weekStart(today))
    }

    /** Moves the shown week or month by [delta], never past the current one. */
    fun shiftPeriod(delta: Long) {
        val current = _state.value
        show(
            current.period,
            if (current.period == PERIOD_MONTH) {
                // Shifts by whole months, clamps at the current month, then anchors on day 1. For
                // example, moving forward from the current month leaves it unchanged.
                YearMonth.from(current.anchor).plusMonths(delta).coerceAtMost(YearMonth.now()).atDay(1)
            } else {
                // Adds whole weeks to the Monday anchor and clamps at this week's Monday, so the
                // anchor stays a Monday.
                current.anchor.plusWeeks(delta).coerceAtMost(weekStart(LocalDate.now()))
            },
        )
    }

    /**
     * Any day of a week opens that week's Monday; a future day falls back to the current week.
     */
    fun openWeek(start: LocalDate) = show(PERIOD_WEEK, weekStart(start).coerceAtMost(weekStart(LocalDate.now())))

    private fun show(period: String, anchor: LocalDate) {
        // Period and anchor must be written before refresh(), which reads them from the state to
        // build the cache key.
        _state.update { it.copy(period = period, anchor = anchor) }
        refresh()
    }

    fun recordForEdit(recordId: Long, onLoaded: (RecordDraft?) -> Unit) {
        viewModelScope.launch { loadRecordForEdit(recordId, onLoaded) }
    }

    fun createDemoData() = demo("示例记录已加入成长回望。") { api.createDemo(deviceId, "example") }

    /** Adds a demo exam week; [onCreated] gets the week's first day. */
    fun createExamWeekDemoData(onCreated: (LocalDate) -> Unit) = demo("考试周演示已生成。") {
        // onCreated receives the value returned by createDemo and runs before the cache is marked
        // dirty and the notice is shown.
        api.createDemo(deviceId, "exam_week").also(onCreated)
    }

    fun clearDemoData() = demo("演示数据已清除。") { api.clearDemo(deviceId) }

    private fun demo(done: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            val result = runCatching { action() }
            // Marked dirty even when the action failed, so the next refresh does not treat the
            // cached period as fresh.
            reviewCache.markDirty()
            _state.update { it.copy(notice = if (result.isSuccess) done else periodError(result.exceptionOrNull())) }
            // Only a success forces a refresh; a failure leaves the current data and shows the
            // error as a notice.
            if (result.isSuccess) forceRefresh()
        }
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }

    internal suspend fun loadPeriodData(period: String, anchor: LocalDate): PeriodData {
        val json = api.periodReviews(deviceId, period, anchor)
        // The raw JSON is cached under the period and anchor key before parsing, so refresh() can
        // show it right away next time.
        reviewCache.write(cacheKey(period, anchor), json.toString())
        return parsePeriodData(json)
    }

    /**
     * Network errors get a retry hint. Other errors include their message when they have one and a
     * generic ending otherwise, and null gets the generic text.
     */
    internal fun periodError(error: Throwable?): String = when (error) {
        is IOException -> "网络暂时连不上，稍后点刷新再试。"
        null -> "成长回望暂时打不开，请稍后再试。"
        else -> "成长回望暂时打不开：${error.message ?: "请稍后再试"}"
    }

    /** With an unchanged cache: fetches events and the period again without syncing records. */
    internal suspend fun refreshSourceEventsAndRecordIds() {
        // Reads the version without raising it, so a refresh() started during this fetch makes its
        // result stale.
        val version = requestVersion
        val current = _state.value
        val (eventsResult, periodResult) = refreshInternal(current.period, current.anchor)
        val events = eventsResult.getOrNull()
        // Widgets get only events with a positive id. A widget failure is caught, so it does not
        // stop the state write, and the widgets are updated even when the result below is dropped
        // as stale.
        if (events != null) runCatching { WidgetUpdater.refreshGrowthWidgets(getApplication(), events.filter { it.id > 0L }) }
        // A newer refresh has begun, so this result is dropped instead of overwriting newer state.
        if (version != requestVersion) return
        val data = periodResult.getOrNull()
        // Each event that has both ids adds a server id to client id pair; older entries stay, and
        // a repeated server id takes the new value. A loaded period replaces the review even when
        // its review is null. An error shows only when both fetches failed; if one worked, the
        // fields of the failed one keep their old values.
        _state.update { state ->
            state.copy(
                events = events ?: state.events,
                recordIds = state.recordIds + events.orEmpty().mapNotNull { e -> e.recordId?.let { id -> e.recordClientId?.let { id to it } } },
                review = if (data != null) data.review else state.review,
                dailyReviews = data?.dailyReviews ?: state.dailyReviews,
                weeklyReviews = data?.weeklyReviews ?: state.weeklyReviews,
                isLoading = false,
                isRefreshing = false,
                errorMessage = if (events == null && data == null) "正在显示上次回望，本次更新暂时失败。" else null,
            )
        }
    }
}

/**
 * Period name, a colon and the anchor's ISO date, so each week or month has its own cache entry.
 */
private fun cacheKey(period: String, anchor: LocalDate) = "$period:$anchor"

internal fun parsePeriodData(json: JSONObject) = PeriodData(
    review = parseReviewSummary(json.optJSONObject("review")),
    dailyReviews = json.optJSONArray("days").objects().map {
        // getString and LocalDate.parse throw on a missing or malformed date, which fails the
        // whole parse; refresh() then ignores that cache entry.
        DailyReviewEntry(LocalDate.parse(it.getString("date")), parseReviewSummary(it.optJSONObject("review")))
    },
    weeklyReviews = json.optJSONArray("weeks").objects().map {
        // Each week entry needs both a start and an end date; either one missing fails the parse
        // the same way.
        WeeklyReviewEntry(LocalDate.parse(it.getString("start")), LocalDate.parse(it.getString("end")), parseReviewSummary(it.optJSONObject("review")))
    },
)
