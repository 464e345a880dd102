/*
 * Places each widget size through Launcher with a saved payload and compares the texts it renders,
 * in view order, to exact lists. Later tests cover the order of states, from no data to offline to
 * unconfigured, and how the large widget picks and colours its table rows. CONFIG and PAYLOAD in
 * the companion are shared with ActionsTest.
 */
package com.lornenor.app.widget

import androidx.compose.ui.graphics.toArgb
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each widget placed as a launcher places it shows the saved payload; then the rules its drawing rests on. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Before fun start() { Launcher.start(); Launcher.writeConfig(CONFIG) }
    @After fun stop() { Launcher.stop() }

    /**
     * Writes the payload before placing, so the first render already has it, and texts waits until
     * the shown text appears.
     */
    private fun show(receiver: GlanceAppWidgetReceiver, shown: String, payload: String = PAYLOAD): List<String> {
        WidgetPrefs.writeLastData(Launcher.context, JSONObject(payload))
        return Launcher.texts(Launcher.place(receiver), shown)
    }

    /**
     * Team initials LE and TI appear beside the names, and a DG of 4 is shown signed as +4.
     */
    @Test fun mediumWidgetShowsNextMatchAndStats() = assertEquals(
        listOf("[imagen]", "MOON ", "LEAGUE", "Libre", "2026", "PRÓXIMO PARTIDO", "LE", "Leones", "VS", "🗓 20/12   🕐 18:30",
            "TI", "Tigres", "🏆 POS", "#2", "⭐ PTS", "10", "⚽ PJ", "5", "🥅 DG", "+4"),
        show(MoonLeagueWidgetReceiver(), "PRÓXIMO PARTIDO"))

    /**
     * The table lists the standings_top rows rather than standings, because standings_top is
     * non-empty here.
     */
    @Test fun largeWidgetShowsMatchResultPositionAndTable() = assertEquals(
        listOf("[imagen]", "MOON ", "LEAGUE", "Libre", "2026", "↻", "PRÓXIMO PARTIDO", "LE", "Leones", "VS", "🗓 20/12   🕐 18:30",
            "TI", "Tigres", "📍 Polideportivo · Cancha 2", "ÚLTIMO RESULTADO", "3 - 1", "vs Pumas", "POSICIÓN EN LA TABLA", "#2",
            "PJ 5  PG 3", "PE 1  PP 1", "PTS 10", "TABLA DE POSICIONES", "Ver completa ›", "#", "EQUIPO", "PJ", "DG", "PTS",
            "1", "TI", "Tigres", "5", "+6", "12", "2", "LE", "Leones", "5", "+4", "10"),
        show(MoonLeagueWidgetLargeReceiver(), "TABLA DE POSICIONES"))

    /**
     * The small widget puts the team's initials on one side of the score and the opponent's
     * initials, PU for Pumas, on the other.
     */
    @Test fun smallWidgetShowsLastResult() = assertEquals(
        listOf("ML", "LIGA DE LA LUNA", "ÚLTIMO RESULTADO", "LE", "3 - 1", "PU", "POS ", "#2", "PTS ", "10"),
        show(MoonLeagueWidgetSmallReceiver(), "ÚLTIMO RESULTADO"))

    @Test fun statesComeInOrder() {
        val ids = listOf(MoonLeagueWidgetReceiver(), MoonLeagueWidgetLargeReceiver(), MoonLeagueWidgetSmallReceiver()).map { Launcher.place(it) }
        fun expect(vararg shown: String) = ids.zip(shown).forEach { (id, text) -> Launcher.texts(id, text).let { assertTrue("$text: $it", text in it) } }
        fun refresh() = runBlocking { TestListenableWorkerBuilder<MoonLeagueWidgetWorker>(Launcher.context).build().doWork() }
        expect("Sin datos aún — revisa tu conexión", "Sin datos sin conexión · toca ↻ para actualizar", "Sin datos aún — revisa tu conexión")
        WidgetPrefs.writeLastData(Launcher.context, JSONObject(PAYLOAD))
        refresh() // the fetch fails: the saved payload stays, marked as a failed try
        val offline = "Sin conexión · actualizado hace menos de 1 min"
        // The small widget still shows its last result offline, while the medium and large widgets
        // switch to the offline line with the age of the saved data.
        expect(offline, offline, "ÚLTIMO RESULTADO")
        // Replacing l1 with a space blanks league_id, so the config no longer reads and every
        // widget asks to be configured.
        Launcher.writeConfig(CONFIG.replace("l1", " "))
        refresh()
        expect("Configura tu equipo en la app", "Sin configuración · toca para configurar", "Configura tu equipo en la app")
    }

    @Test fun tableTakesTheFirstNonEmptyStandingsAndMarksOwnTeam() {
        val rows = (1..7).joinToString(",", "[", "]") { """{"team_id":"t$it","team_name":"Equipo $it","position":$it}""" }
        // The regex replaces everything from standings to the last ] with an empty standings_top,
        // the seven rows given as a quoted JSON string with t3 renamed to lions, and a wins_losses
        // scoring family.
        WidgetPrefs.writeLastData(Launcher.context, JSONObject(PAYLOAD.replace(Regex("\"standings\":.*]", RegexOption.DOT_MATCHES_ALL)) {
            """"standings_top":[],"standings":${JSONObject.quote(rows.replace("t3", "lions"))},"scoring_family":"wins_losses""""
        }))
        val id = Launcher.place(MoonLeagueWidgetLargeReceiver())
        val texts = Launcher.texts(id, "Equipo 5")
        // Only the first five rows are drawn.
        assertEquals(listOf("Equipo 1", "Equipo 2", "Equipo 3", "Equipo 4", "Equipo 5"), texts.filter { it.startsWith("Equipo ") })
        // Under the wins_losses family, the stats show PP but no PE line.
        assertTrue("PP 1" in texts && texts.none { it.startsWith("PE") })
        // The row whose team_id matches the config's team is drawn in AMBER, and the others are
        // drawn in CHALK.
        assertEquals(AMBER.toArgb(), Launcher.find(id, "Equipo 3").currentTextColor)
        assertEquals(CHALK.toArgb(), Launcher.find(id, "Equipo 4").currentTextColor)
    }

    companion object {
        const val CONFIG = """{"league_id":"l1","season_id":"s1","tournament_id":"t1","team_id":"lions"}"""
        /**
         * standings holds one row and standings_top holds two, so a test can tell which list the
         * table used.
         */
        const val PAYLOAD = """{"tournament":{"id":"t1","name":"Apertura","category":{"name":"Libre"}},"season":{"name":"2026"},
            "team":{"id":"lions","name":"Leones","primary_color":"#C0392B"},
            "next_match":{"opponent_name":"Tigres","opponent_color":"#2980B9","scheduled_at":"2026-12-20T18:30:00Z","venue":"Polideportivo","court_name":"Cancha 2"},
            "last_match":{"team_score":3,"opponent_score":1,"opponent_name":"Pumas"},
            "standing":{"position":2,"pts":10,"pj":5,"pg":3,"pe":1,"pp":1,"dg":4},
            "standings":[{"team_id":"owls","team_name":"Búhos","position":9}],
            "standings_top":[{"team_id":"tigers","team_name":"Tigres","position":1,"pj":5,"dg":6,"pts":12},{"team_id":"lions","team_name":"Leones","position":2,"pj":5,"dg":4,"pts":10}]}"""
    }
}
