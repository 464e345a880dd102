/*
 * Robolectric tests that pin the config reader and the parsing and formatting helpers the widgets
 * use, each one checked with exact inputs and outputs.
 */
package com.lornenor.app.widget

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config and parsing rules the widgets and the worker rest on. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Writes raw JSON under the app's preferences key, then reads it back through
     * WidgetPrefs.readConfig.
     */
    private fun read(raw: String) = Launcher.writeConfig(raw).let { WidgetPrefs.readConfig(Launcher.context) }

    @Test fun configNeedsLeagueSeasonAndTournamentIds() {
        assertEquals(WidgetPrefs.DeviceConfig("l", "s", "t", null), read("""{"league_id":"l","season_id":"s","tournament_id":"t","team_id":null}"""))
        // A blank season id, a missing tournament id and unparseable JSON each make readConfig
        // return null.
        for (raw in listOf("""{"league_id":"l","season_id":" ","tournament_id":"t"}""", """{"league_id":"l","season_id":"s"}""", "{league_id"))
            assertNull(raw, read(raw))
    }

    @Test fun parsingHelpers() {
        assertEquals(Color(0xFFC0392B), parseColor("#C0392B"))
        assertEquals(Color(0x80C0392B), parseColor(" #80C0392B "))
        for (bad in listOf(null, "#FFF", "C0392B0", "#GG392B")) assertNull(bad, parseColor(bad))

        val utc = parseIso("2026-12-20T18:30:00Z")
        // A time with an offset and a time with no zone both parse to the same instant as the UTC
        // one.
        assertEquals(listOf(utc, utc), listOf(parseIso("2026-12-20T19:30:00.000+01:00"), parseIso("2026-12-20T18:30:00")))
        assertEquals(listOf("20/12", "18:30", null), listOf(formatPart("2026-12-20T18:30:00Z", "dd/MM"), formatPart("2026-12-20T18:30:00Z", "HH:mm"), formatPart("null", "HH:mm")))

        assertEquals(listOf("RM", "AJ", "?"), listOf(initials(" Real  Madrid "), initials("Ajax"), initials(" ")))
        assertEquals(listOf("Doce letras!", "Tigres del …"), listOf(shortName("Doce letras!"), shortName("Tigres del Norte")))

        val now = System.currentTimeMillis()
        // A future time reads as under a minute, while 90 minutes rounds down to 1 h and 1500
        // minutes rounds down to 1 d.
        assertEquals(listOf("menos de 1 min", "5 min", "1 h", "1 d"),
            listOf(now + 60_000, now - 5 * 60_000, now - 90 * 60_000, now - 1500 * 60_000).map { relativeTime(it) })
    }
}
