package com.lornenor.app.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * Acción del botón refresh insertado dentro del GlanceAppWidget.
 * Cuando el usuario pulsa el icono, ejecutamos un fetch one-shot.
 */
class RefreshWidgetAction : ActionCallback {
  override suspend fun onAction(
    context: Context,
    glanceId: GlanceId,
    parameters: ActionParameters
  ) {
    // Deferred to WorkManager so the fetch survives the short callback and waits for a network
    // connection.
    MoonLeagueWidgetWorker.runNow(context)
  }
}
