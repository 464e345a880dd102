package com.lornenor.app.widget

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.updateAll
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * CoroutineWorker que:
 *  1. Lee config del equipo desde los SharedPreferences que escribe Capacitor.
 *  2. Pide los datos del widget al repositorio.
 *  3. Guarda el JSON en SharedPreferences del widget.
 *  4. Dispara el refresh de los 3 widgets (medium/large/small).
 *
 * Se ejecuta:
 *  - Periódicamente cada 30 min (con network).
 *  - On-demand al pulsar el botón refresh dentro del widget.
 */
class MoonLeagueWidgetWorker(
  context: Context,
  params: WorkerParameters
) : CoroutineWorker(context, params) {

  /**
   * Always ends in success or retry, never failure, so a bad fetch keeps the periodic schedule
   * alive and WorkManager retries with backoff.
   */
  override suspend fun doWork(): Result {
    val config = WidgetPrefs.readConfig(applicationContext)
    // With no saved config there is nothing to fetch, but the widgets are still redrawn so they
    // can show their unconfigured state; success avoids pointless retries.
    if (config == null) {
      Log.d(TAG, "Sin configuración guardada (CapacitorStorage/moonleague.device.config)")
      refreshAllWidgets()
      return Result.success()
    }

    Log.d(TAG, "Config leída: liga=${config.leagueId} torneo=${config.tournamentId} equipo=${config.teamId}")

    val data = WidgetDataRepository.fetch(config)
    if (data != null) {
      WidgetPrefs.writeLastData(applicationContext, data)
      val st = data.optJSONArray("standings_top")
      Log.d(TAG, "[save] guardado en prefs: standings_top len=${st?.length() ?: -1}")
      // Sincroniza escudos ANTES del refresh para que Glance pinte
      // directamente con las imágenes nuevas.
      try { syncBadges(data) } catch (e: Exception) {
        Log.e(TAG, "syncBadges falló: ${e.message}", e)
      }
    } else {
      // Old data is left in place; only the failure is recorded so the widgets can show it.
      WidgetPrefs.markFailure(applicationContext)
    }
    // Runs on both paths so a failed fetch is also reflected on screen.
    refreshAllWidgets()
    // Retry only when the fetch returned nothing; the retry reuses the network constraint.
    return if (data != null) Result.success() else Result.retry()
  }

  private suspend fun refreshAllWidgets() {
    // Cada widget se actualiza dentro de su propio try/catch: si Glance falla
    // con uno, los demás widgets siguen actualizándose.
    updateSafely("large") { MoonLeagueWidgetLarge() }
    updateSafely("medium") { MoonLeagueWidget() }
    updateSafely("small") { MoonLeagueWidgetSmall() }
  }

  private suspend fun updateSafely(label: String, factory: () -> GlanceAppWidget) {
    try {
      val widget = factory()
      // A new Glance state for each placed widget makes an open widget recompose, so it reads
      // what this refresh saved instead of keeping what it showed before.
      val now = System.currentTimeMillis()
      for (id in GlanceAppWidgetManager(applicationContext).getGlanceIds(widget.javaClass)) {
        updateAppWidgetState(applicationContext, id) { it[REFRESHED_AT] = now }
      }
      widget.updateAll(applicationContext)
      Log.d(TAG, "[update] $label OK")
    } catch (e: Exception) {
      Log.e(TAG, "[update] $label falló: ${e.javaClass.simpleName}: ${e.message}", e)
    }
  }

  /** Lee team.logo_url + next_match.opponent_logo_url + last_match.opponent_logo_url
   *  del JSON y sincroniza cada uno con WidgetImages. */
  private suspend fun syncBadges(data: JSONObject) {
    // A missing object or key gives null, which is still passed to WidgetImages.sync for that
    // slot.
    val teamLogo     = data.optJSONObject("team")?.optStringOrNull("logo_url")
    val nextOppLogo  = data.optJSONObject("next_match")?.optStringOrNull("opponent_logo_url")
    val lastOppLogo  = data.optJSONObject("last_match")?.optStringOrNull("opponent_logo_url")
    Log.d(TAG, "[logo] RPC logos → team=$teamLogo next=$nextOppLogo last=$lastOppLogo")
    WidgetImages.sync(applicationContext, WidgetImages.SLOT_TEAM, teamLogo)
    WidgetImages.sync(applicationContext, WidgetImages.SLOT_NEXT_OPPONENT, nextOppLogo)
    WidgetImages.sync(applicationContext, WidgetImages.SLOT_LAST_OPPONENT, lastOppLogo)
  }

  companion object {
    private const val TAG = "MoonLeagueWidget"
    private const val PERIODIC_NAME = "moonleague-widget-periodic"
    private val REFRESHED_AT = longPreferencesKey("refreshed_at")

    private val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()

    /** Programa el refresh periódico cada 30 min. Idempotente: KEEP. */
    fun schedulePeriodic(context: Context) {
      // Thirty minutes is above the fifteen-minute minimum WorkManager allows for periodic work.
      val req = PeriodicWorkRequestBuilder<MoonLeagueWidgetWorker>(30, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
      // KEEP leaves an existing schedule untouched, so calling this on every app start does not
      // reset the timer.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        PERIODIC_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        req
      )
    }

    /** Dispara un refresh ahora mismo. */
    fun runNow(context: Context) {
      val req = OneTimeWorkRequestBuilder<MoonLeagueWidgetWorker>()
        .setConstraints(constraints)
        .build()
      // Not unique: repeated taps each enqueue their own run, which may overlap with the periodic
      // one.
      WorkManager.getInstance(context).enqueue(req)
    }

    /** Cancela el refresh periódico. */
    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_NAME)
    }

    /** ¿Hay al menos un widget MoonLeague (medium) colocado? */
    suspend fun hasWidgets(context: Context): Boolean {
      val gm = GlanceAppWidgetManager(context)
      // Only the medium widget class is checked; a home screen with just large or small widgets
      // returns false.
      return gm.getGlanceIds(MoonLeagueWidget::class.java).isNotEmpty()
    }
  }
}
