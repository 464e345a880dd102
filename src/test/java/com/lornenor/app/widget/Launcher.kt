package com.lornenor.app.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the launcher's part under Robolectric: binds widget ids to a receiver, sends it
 * APPWIDGET_ENABLED / APPWIDGET_UPDATE, lets Glance render and reads back what each widget shows.
 */
object Launcher {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private var nextId = 1

    /** WorkManager as the app gets it, with runs that happen on the calling thread. */
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** What the app writes once a team is chosen. */
    fun writeConfig(json: String) {
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("moonleague.device.config", json).commit()
    }

    fun place(receiver: GlanceAppWidgetReceiver): Int {
        val provider = ComponentName(context, receiver.javaClass)
        val manager = AppWidgetManager.getInstance(context)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply {
            this.provider = provider
            providerInfo = context.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
        })
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        val host = AppWidgetHost(context, 1)
        shadowOf(host).setAppWidgetIdToAllocate(nextId++)
        val id = host.allocateAppWidgetId()
        manager.bindAppWidgetIdIfAllowed(id, provider)
        if (manager.getAppWidgetIds(provider).size == 1) deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        deliver(receiver, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** A broadcast delivered to that receiver alone, with the pending result its goAsync() needs. */
    private fun deliver(receiver: GlanceAppWidgetReceiver, intent: Intent) {
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, "", Bundle(), BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0))
        receiver.onReceive(context, intent.setComponent(ComponentName(context, receiver.javaClass)))
    }

    /** Moves the main looper's clock until the widget shows [expected], or anything when null (Glance renders from a session worker). */
    fun texts(id: Int, expected: String? = null): List<String> {
        var seen = emptyList<String>()
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            seen = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)?.let { collect(it) }.orEmpty()
            if (expected?.let { it in seen } ?: seen.isNotEmpty()) break
            Thread.sleep(5)
        }
        return seen
    }

    /** The text view showing [text] in the rendered widget. */
    fun find(id: Int, text: String): TextView = find(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id), text)!!

    private fun find(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the rendered widget where it shows [text], as the user does, and lets the tap's broadcast arrive. */
    fun tap(id: Int, text: String) {
        var view: View = find(id, text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
    }

    /** Visible texts in order; an image (a crest, or the header's icon) reads "[imagen]". */
    private fun collect(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ImageView -> if (view.drawable is BitmapDrawable) listOf("[imagen]") else emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs every refresh that the receivers enqueued, as WorkManager does once the network is there. */
    fun runWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        WorkManager.getInstance(context).getWorkInfosByTag(MoonLeagueWidgetWorker::class.java.name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
        // waits until the runs are over, so that what they saved is there to read
        repeat(200) {
            val infos = WorkManager.getInstance(context).getWorkInfosByTag(MoonLeagueWidgetWorker::class.java.name).get()
            if (infos.none { it.state == WorkInfo.State.RUNNING }) return
            Thread.sleep(50)
        }
    }

    /** Cancels all work, the widgets' Glance sessions included, and lets them close. */
    fun stop() {
        WorkManager.getInstance(context).cancelAllWork()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}
