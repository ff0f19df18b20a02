package com.zensara.confidence_agent.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.provideContent
import com.zensara.confidence_agent.ui.AppDestination

/** This month's footprint: the days with growth clues and one line. Drawn only when the privacy setting allows. */
class MonthlyFootprintWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshot = WidgetPrivacyStore(context).snapshot()
        provideContent {
            WidgetFrame(context, AppDestination.GROWTH, snapshot?.monthTitle ?: "本月足迹") {
                if (snapshot == null) {
                    WidgetLine("在「我的 · 隐私与权限」中允许后，这里会显示本月的足迹。")
                } else {
                    WidgetLine("留下足迹 ${snapshot.monthDays.size} 天：" + snapshot.monthDays.joinToString(" ").ifBlank { "还没有" })
                    WidgetLine(snapshot.monthText)
                }
            }
        }
    }
}

class MonthlyFootprintWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonthlyFootprintWidget()
}
