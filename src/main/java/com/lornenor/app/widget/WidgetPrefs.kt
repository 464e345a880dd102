/*
 * Keeps widget state in SharedPreferences: a device config read as JSON from one store, and the
 * last payload with its success metadata in a second store. writeLastData stores the payload, the
 * current time and a true try flag in one edit. markFailure only clears that flag, so the previous
 * payload and its timestamp survive a failed attempt. Readers return null or false when a key is
 * missing or its JSON won't parse.
 */
package com.lornenor.app.widget

import android.content.Context
import org.json.JSONObject

/**
 * Reads/writes widget data into two SharedPreferences stores:
 *  - "CapacitorStorage" — holds the (league/season/tournament/team) device config.
 *  - "moonleague.widget" — written by us. Holds the most recent payload + metadata
 *    (time of the last success and whether the last attempt succeeded).
 */
object WidgetPrefs {

    private const val CAPACITOR_STORE = "CapacitorStorage"
    private const val WIDGET_STORE = "moonleague.widget"

    private const val CONFIG_KEY = "moonleague.device.config"
    private const val LAST_DATA_KEY = "last_widget_data"
    private const val LAST_OK_AT_KEY = "last_success_at"
    private const val LAST_TRY_OK_KEY = "last_try_ok"

    data class DeviceConfig(
        val leagueId: String,
        val seasonId: String,
        val tournamentId: String,
        val teamId: String?,
    )

    fun readConfig(context: Context): DeviceConfig? {
        val prefs = context.getSharedPreferences(CAPACITOR_STORE, Context.MODE_PRIVATE)
        val raw = prefs.getString(CONFIG_KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            // Each `?: return null` leaves readConfig itself, so one blank required id makes the
            // whole result null. teamId becomes null when it is blank or the literal text "null".
            DeviceConfig(
                leagueId = json.optString("league_id").takeIf { it.isNotBlank() } ?: return null,
                seasonId = json.optString("season_id").takeIf { it.isNotBlank() } ?: return null,
                tournamentId = json.optString("tournament_id").takeIf { it.isNotBlank() } ?: return null,
                teamId = json.optString("team_id").takeIf { it.isNotBlank() && it != "null" },
            )
        } catch (_: Exception) {
            null
        }
    }

    fun readLastData(context: Context): JSONObject? {
        val prefs = context.getSharedPreferences(WIDGET_STORE, Context.MODE_PRIVATE)
        val raw = prefs.getString(LAST_DATA_KEY, null) ?: return null
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    fun readLastSuccessAt(context: Context): Long? {
        val prefs = context.getSharedPreferences(WIDGET_STORE, Context.MODE_PRIVATE)
        // A missing key reads as 0 here, so any value of 0 or less is reported as never having
        // succeeded.
        val ts = prefs.getLong(LAST_OK_AT_KEY, 0L)
        return if (ts > 0) ts else null
    }

    fun readLastTryOk(context: Context): Boolean {
        val prefs = context.getSharedPreferences(WIDGET_STORE, Context.MODE_PRIVATE)
        // With no attempt recorded, this defaults to false.
        return prefs.getBoolean(LAST_TRY_OK_KEY, false)
    }

    fun writeLastData(context: Context, json: JSONObject) {
        val prefs = context.getSharedPreferences(WIDGET_STORE, Context.MODE_PRIVATE)
        // All three values go in one edit, so readers see the payload, the time and the flag
        // change together.
        prefs.edit()
            .putString(LAST_DATA_KEY, json.toString())
            .putLong(LAST_OK_AT_KEY, System.currentTimeMillis())
            .putBoolean(LAST_TRY_OK_KEY, true)
            .apply()
    }

    fun markFailure(context: Context) {
        val prefs = context.getSharedPreferences(WIDGET_STORE, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(LAST_TRY_OK_KEY, false).apply()
    }
}
