package com.lornenor.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver del widget MEDIANO. Programa el worker periódico al colocarlo y
 *  al actualizarse. */
class MoonLeagueWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MoonLeagueWidget()

    /**
     * Runs when the first medium widget is placed. The immediate run fills it without waiting for
     * the first periodic cycle.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        MoonLeagueWidgetWorker.schedulePeriodic(context)
        MoonLeagueWidgetWorker.runNow(context)
    }

    /**
     * Repeats scheduling on every update, so the periodic work is requested again even if it was
     * cleared, and a fresh fetch runs now.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        MoonLeagueWidgetWorker.schedulePeriodic(context)
        MoonLeagueWidgetWorker.runNow(context)
    }
}
