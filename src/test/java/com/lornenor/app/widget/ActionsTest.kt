/*
 * Robolectric tests of what placing and tapping widgets triggers, driven through Launcher with a
 * config and payload saved before each test. WorkManager state is read back by the unique periodic
 * work name and by the worker's class-name tag, where a null periodicityInfo marks a one-time run
 * rather than the periodic one.
 */
package com.lornenor.app.widget

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lornenor.app.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What placing and tapping the widgets set off, and the calls the app makes on the worker. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val context get() = Launcher.context
    private val work get() = WorkManager.getInstance(context)
    private fun periodic() = work.getWorkInfosForUniqueWork("moonleague-widget-periodic").get()
    private fun runsNow() = work.getWorkInfosByTag(MoonLeagueWidgetWorker::class.java.name).get().count { it.periodicityInfo == null }

    @Before fun start() {
        Launcher.start()
        Launcher.writeConfig(WidgetsTest.CONFIG)
        WidgetPrefs.writeLastData(context, JSONObject(WidgetsTest.PAYLOAD))
    }
    @After fun stop() = Launcher.stop()

    @Test fun placingSchedulesOnePeriodicRefreshAndRunsOneNow() {
        Launcher.place(MoonLeagueWidgetReceiver())
        val schedule = periodic().single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), schedule.periodicityInfo!!.repeatIntervalMillis)
        val runs = runsNow()
        // Placing delivers both an enabled and an update broadcast, and each one can enqueue a
        // run, so only a lower bound is checked.
        assertTrue(runs >= 1)
        // A second widget of another size keeps the same periodic work id, so the schedule is not
        // duplicated, but it still adds one-time runs.
        Launcher.place(MoonLeagueWidgetSmallReceiver())
        assertEquals(listOf(schedule.id), periodic().map { it.id })
        assertTrue(runsNow() > runs)
    }

    @Test fun cancelStopsThePeriodicRefreshAndHasWidgetsLooksForTheMediumOne() {
        Launcher.texts(Launcher.place(MoonLeagueWidgetLargeReceiver()), "↻")
        Launcher.texts(Launcher.place(MoonLeagueWidgetSmallReceiver()), "ÚLTIMO RESULTADO")
        // hasWidgets is false with only large and small widgets placed and true once a medium one
        // exists, so it looks at the medium receiver alone.
        assertFalse(runBlocking { MoonLeagueWidgetWorker.hasWidgets(context) })
        Launcher.texts(Launcher.place(MoonLeagueWidgetReceiver()), "VS")
        assertTrue(runBlocking { MoonLeagueWidgetWorker.hasWidgets(context) })
        MoonLeagueWidgetWorker.cancel(context)
        assertTrue(periodic().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test fun tapsOpenTheApp() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val medium = Launcher.place(MoonLeagueWidgetReceiver())
        Launcher.texts(medium, "VS")
        Launcher.tap(medium, "VS")
        val open = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Masking with the two flags checks that both are set while allowing any others.
        assertEquals(flags, open.flags and flags)
        val large = Launcher.place(MoonLeagueWidgetLargeReceiver())
        Launcher.texts(large, "Ver completa ›")
        Launcher.tap(large, "Ver completa ›")
        val table = app.nextStartedActivity
        // The table link opens MainActivity with ACTION_VIEW and the tournament's page as data.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://tournaments.example/t/t1", MainActivity::class.java.name),
            listOf(table.action, table.dataString, table.component!!.className))
        // MainActivity, started with the tapped intent, must still be open after setup rather than
        // finishing at once.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, open).setup().get().isFinishing)
    }
}
