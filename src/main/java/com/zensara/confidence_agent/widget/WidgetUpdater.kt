package com.zensara.confidence_agent.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.zensara.confidence_agent.data.preferences.DeviceIdStore
import com.zensara.confidence_agent.data.remote.GrowthEvent
import com.zensara.confidence_agent.data.remote.ReviewApiClient
import com.zensara.confidence_agent.data.repository.LocalRecordRepository

object WidgetUpdater {
    /**
     * Redraws the growth widgets. When widgets are allowed, the privacy store is updated first:
     * from the given events, or, if none are given, from events fetched from the server.
     * A failed fetch leaves the stored data unchanged.
     */
    suspend fun refreshGrowthWidgets(
        context: Context,
        events: List<GrowthEvent>? = null
    ) {
        val privacy = WidgetPrivacyStore(context)
        if (privacy.isAllowed()) {
            if (events == null) {
                // Redraw from the stored data before the network fetch, so the widgets refresh
                // even if the fetch is slow or fails.
                TodayGrowthWidget().updateAll(context)
                MonthlyFootprintWidget().updateAll(context)
                // Any fetch failure becomes null, leaving the stored data untouched.
                val freshEvents = runCatching {
                    ReviewApiClient().events(DeviceIdStore(context).get())
                }.getOrNull()
                if (freshEvents != null) {
                    privacy.update(freshEvents, LocalRecordRepository(context.applicationContext).load())
                }
            } else {
                privacy.update(
                    events,
                    LocalRecordRepository(context.applicationContext).load()
                )
            }
        }
        // This runs even when widgets are not allowed, so they still redraw after the privacy
        // setting changes.
        TodayGrowthWidget().updateAll(context)
        MonthlyFootprintWidget().updateAll(context)
    }
}
