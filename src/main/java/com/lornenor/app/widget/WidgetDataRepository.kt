/*
 * Posts the configured league, season, tournament and optional team ids as a JSON body to the
 * get_widget_data RPC on the IO dispatcher, then parses the reply as a JSONObject. A blank URL or
 * key, a non-2xx status, any exception, or a body that is not a JSON object ends in a log line and
 * null, so callers only need to check for null.
 */
package com.lornenor.app.widget

import android.util.Log
import com.lornenor.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pide al backend (RPC REST de Supabase) los datos que pintan los widgets.
 */
object WidgetDataRepository {

    private const val TAG = "MoonLeagueWidget"
    private const val RPC = "get_widget_data"

    /** JSON del widget para la liga/temporada/torneo/equipo dados; null ante cualquier fallo. */
    suspend fun fetch(config: WidgetPrefs.DeviceConfig): JSONObject? = withContext(Dispatchers.IO) {
        val base = BuildConfig.SUPABASE_URL.trimEnd('/')
        val key = BuildConfig.SUPABASE_KEY
        if (base.isBlank() || key.isBlank()) {
            Log.e(TAG, "[rpc] BuildConfig sin SUPABASE_URL/KEY, no se puede pedir datos")
            return@withContext null
        }
        // Declared outside the try so that finally can disconnect even when opening or writing
        // fails.
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/rest/v1/rpc/$RPC").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $key")
            }
            val args = JSONObject()
                .put("p_league_id", config.leagueId)
                .put("p_season_id", config.seasonId)
                .put("p_tournament_id", config.tournamentId)
                .put("p_team_id", config.teamId ?: JSONObject.NULL)
            conn.outputStream.use { it.write(args.toString().toByteArray()) }

            val code = conn.responseCode
            // Error bodies come from errorStream, which may be null, and that text is only read
            // for the log line.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                Log.e(TAG, "[rpc] $RPC falló HTTP $code: $body")
                return@withContext null
            }
            JSONObject(body)
        } catch (e: Exception) {
            Log.e(TAG, "[rpc] excepción en $RPC: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
