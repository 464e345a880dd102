/*
 * Runs MoonLeagueWidgetWorker against the local backend loaded with stubs/league.json, either
 * directly through TestListenableWorkerBuilder or through a placed widget and Launcher.runWork.
 * Backend and WorkManager are stopped after every test, so each test starts the backend itself
 * only when it needs one.
 */
package com.lornenor.app.widget

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The refresh against the backend stand-in and its league data file (stubs/league.json). */
@RunWith(RobolectricTestRunner::class)
class MoonLeagueWidgetWorkerTest {
    private val context get() = Launcher.context
    @Before fun start() = Launcher.start()
    @After fun stop() { Backend.stop(); Launcher.stop() }

    /**
     * Calls doWork directly, so no constraints or scheduling apply and the Result comes back as
     * is.
     */
    private fun refresh() = runBlocking { TestListenableWorkerBuilder<MoonLeagueWidgetWorker>(context).build().doWork() }

    @Test fun refreshSavesThePayloadAndCachesTheCrests() {
        Backend.start()
        Launcher.writeConfig(CONFIG)
        assertEquals(Result.success(), refresh())
        val data = WidgetPrefs.readLastData(context)!!
        assertEquals("Tigres del Norte", data.getJSONObject("next_match").getString("opponent_name"))
        // Only the two score keys are compared, through JSONObject's copy-by-names constructor, so
        // other last_match fields do not matter.
        assertEquals("""{"team_score":3,"opponent_score":1}""", JSONObject(data.getJSONObject("last_match"), arrayOf("team_score", "opponent_score")).toString())
        assertEquals("""{"position":2,"pts":7,"pj":3,"pg":2,"pe":1,"pp":0,"dg":3}""", data.getJSONObject("standing").toString())
        val table = data.getJSONArray("standings_top")
        assertEquals(listOf("tigres", "leones", "pumas", "halcones", "toros"), (0 until table.length()).map { table.getJSONObject(it).getString("team_id") })
        assertTrue(WidgetPrefs.readLastTryOk(context))
        // After a successful refresh, each crest slot must be cached.
        for (slot in listOf("team", "next_opponent", "last_opponent")) assertNotNull(slot, WidgetImages.load(context, slot))
    }

    /** As a phone runs it: the placed widget is drawn first, then each refresh redraws that same widget. */
    @Test fun refreshesReachTheWidgetOnScreen() {
        Backend.start()
        Launcher.writeConfig(CONFIG)
        val id = Launcher.place(MoonLeagueWidgetLargeReceiver())
        fun shows(text: String) = assertTrue(text, text in Launcher.texts(id, text))
        shows("Sin datos sin conexión · toca ↻ para actualizar")
        Launcher.runWork() // the refresh that placing asked for
        shows("vs Pumas")
        // The backend restarts on a copy of the data file whose first pair of null scores becomes
        // 1 and 2, and the widget then shows that match as 2 - 1.
        Backend.stop() // the backend now has the next match's result
        val played = File("target/league-played.json")
        played.writeText(File("stubs/league.json").readText().replaceFirst("\"home_score\": null, \"away_score\": null", "\"home_score\": 1, \"away_score\": 2"))
        Backend.start(played.path)
        Launcher.tap(id, "↻")
        Launcher.runWork()
        shows("2 - 1")
        Backend.stop()
        // With the backend gone, the tap's refresh fails, so the widget keeps the saved data and
        // switches to the offline line.
        Launcher.tap(id, "↻")
        Launcher.runWork()
        shows("Sin conexión · actualizado hace menos de 1 min")
    }

    @Test fun failedRefreshKeepsTheOldPayloadMarksTheFailureAndRetries() {
        Launcher.writeConfig(CONFIG)
        WidgetPrefs.writeLastData(context, JSONObject("""{"season":{"name":"vieja"}}"""))
        // With nothing listening, the fetch fails and the worker asks to retry.
        assertEquals(Result.retry(), refresh()) // backend down
        Backend.start()
        Launcher.writeConfig(CONFIG.replace("apertura", "clausura"))
        // A tournament missing from the data file gets an error status, which also means retry,
        // and it leaves the old payload in place with a failed-try flag.
        assertEquals(Result.retry(), refresh()) // unknown tournament: an error status
        assertEquals("vieja", WidgetPrefs.readLastData(context)!!.getJSONObject("season").getString("name"))
        assertFalse(WidgetPrefs.readLastTryOk(context))
    }

    @Test fun withoutConfigNothingIsFetched() {
        Backend.start()
        assertEquals(Result.success(), refresh())
        assertNull(WidgetPrefs.readLastData(context))
    }

    companion object {
        const val CONFIG = """{"league_id":"luna","season_id":"2026","tournament_id":"apertura","team_id":"leones"}"""
    }
}
