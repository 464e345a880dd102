/*
 * Tests WidgetImages.sync, which takes a storage path or a full URL for a named slot, downloads
 * the crest through the local backend and stores it under filesDir/widget_badges, where load reads
 * it back. A second throwaway HTTP server supplies replies that are not images.
 */
package com.lornenor.app.widget

import com.lornenor.app.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Crests fetched through the backend stand-in's storage and cached for the widgets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, so a body that is no image fails as on a phone
class WidgetImagesTest {
    private val context get() = Launcher.context
    /**
     * The file that the team slot is cached in; the tests compare its raw bytes.
     */
    private val cached get() = File(context.filesDir, "widget_badges/team.png")
    private fun sync(url: String?) = runBlocking { WidgetImages.sync(context, "team", url) }

    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    @Test fun storagePathIsSignedDownloadedAndScaledTo96px() {
        sync("crests/leones.png") // a 128 px PNG
        val crest = WidgetImages.load(context, "team")!!
        // A 128 px source comes back with its longer side at 96 px.
        assertEquals(96, maxOf(crest.width, crest.height))
    }

    @Test fun failedDownloadsKeepTheCrestAndABlankUrlDeletesIt() {
        // answers 200 with a body that is no image, or with none
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // /text answers 200 with four bytes of plain text, and any other path answers 200 with
            // no body (length -1).
            createContext("/") { it.sendResponseHeaders(200, if (it.requestURI.path == "/text") 4 else -1); it.responseBody.use { b -> b.write("nope".toByteArray().takeIf { _ -> it.requestURI.path == "/text" } ?: ByteArray(0)) } }
            start()
        }
        try {
            sync("${BuildConfig.SUPABASE_URL}/storage/v1/object/public/club-assets/crests/pumas.png")
            val crest = cached.readBytes()
            // A missing object given by path or by full URL, a non-image body and an empty body
            // must each leave the cached bytes unchanged.
            for (url in listOf("crests/none.png", "${BuildConfig.SUPABASE_URL}/storage/v1/object/public/club-assets/crests/none.png",
                    "http://127.0.0.1:${other.address.port}/text", "http://127.0.0.1:${other.address.port}/empty")) {
                sync(url)
                assertArrayEquals(url, crest, cached.readBytes())
            }
        } finally { other.stop(0) }
        // A blank URL removes the cached file instead.
        sync(" ")
        assertFalse(cached.exists())
    }
}
