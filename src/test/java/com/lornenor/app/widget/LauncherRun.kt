package com.lornenor.app.widget

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test (the README's test command leaves it out): Robolectric stands in for the phone,
 * this class for its launcher. It writes the config given as -Dleague, -Dseason, -Dtournament, -Dteam (none
 * without -Dleague), places one widget of each size, drawn at once as a phone does, lets WorkManager run the
 * refreshes they ask for against the backend stand-in and prints what each widget shows then.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherRun {
    @Test fun run() {
        Launcher.start()
        Backend.start()
        try {
            val configured = System.getProperty("league") != null
            if (configured) Launcher.writeConfig(JSONObject().apply {
                for (key in listOf("league", "season", "tournament", "team")) put("${key}_id", System.getProperty(key))
            }.toString())
            val widgets = listOf(
                Triple("medium", MoonLeagueWidgetReceiver(), if (configured) "PRÓXIMO PARTIDO" else "Configura tu equipo en la app"),
                Triple("large", MoonLeagueWidgetLargeReceiver(), if (configured) "TABLA DE POSICIONES" else "Sin configuración · toca para configurar"),
                Triple("small", MoonLeagueWidgetSmallReceiver(), if (configured) "ÚLTIMO RESULTADO" else "Configura tu equipo en la app"),
            ).map { (name, receiver, shown) -> Triple(name, Launcher.place(receiver).also { Launcher.texts(it) }, shown) }
            Launcher.runWork()
            for ((name, id, shown) in widgets) println("== $name widget (id $id)\n" + Launcher.texts(id, shown).joinToString(" | "))
        } finally {
            Backend.stop()
            Launcher.stop()
        }
    }
}
