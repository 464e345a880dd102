/*
 * Readiness is a plain TCP connect to the URL's host and port. start polls it 100 times, 50 ms
 * apart (about 5 seconds), before throwing, and stop only kills a process that this object started
 * itself.
 */
package com.lornenor.app.widget

import com.lornenor.app.BuildConfig
import java.io.IOException
import java.net.Socket
import java.net.URL

/** Starts the backend stand-in (stubs/backend.py) at BuildConfig.SUPABASE_URL, unless one already answers there. */
object Backend {
    private val url = URL(BuildConfig.SUPABASE_URL)
    private var process: Process? = null

    private fun up() = try { Socket(url.host, url.port).close(); true } catch (_: IOException) { false }

    fun start(data: String = "stubs/league.json") {
        if (up()) return
        process = ProcessBuilder("python3", "stubs/backend.py", "--url", BuildConfig.SUPABASE_URL, "--key", BuildConfig.SUPABASE_KEY, "--data", data)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(100) { if (up()) return else Thread.sleep(50) }
        error("the backend stand-in did not start")
    }

    fun stop() {
        // waitFor lets the process fully exit before a later start probes the port again.
        process?.run { destroy(); waitFor() }
        process = null
    }
}
