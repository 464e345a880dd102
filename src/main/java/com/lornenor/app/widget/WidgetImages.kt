/*
 * Keeps one small PNG badge per slot under the app's files directory and reads it back as a bitmap
 * for the widget. sync turns the raw value into a download URL: full http(s) URLs are used as they
 * are, and anything else is treated as a storage path and exchanged for a signed URL by signedUrl.
 * It then downloads the image, checks it, shrinks it to about 96 px on its long side and writes it
 * to the slot file. load only reads that file, returning null when it is missing or empty. A blank
 * URL deletes the slot file, while every other failure leaves the previous file in place.
 */
package com.lornenor.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.lornenor.app.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cache local de los logos de equipo para el widget.
 */
object WidgetImages {

    private const val DIR = "widget_badges"
    private const val TAG = "MoonLeagueWidget"
    private const val BUCKET = "club-assets"

    const val SLOT_TEAM = "team"
    const val SLOT_NEXT_OPPONENT = "next_opponent"
    const val SLOT_LAST_OPPONENT = "last_opponent"

    /**
     * Target length in pixels for the longer side of every cached badge.
     */
    private const val TARGET_PX = 96

    /**
     * Creates the directory on every call, so both sync and load can rely on it existing; slot
     * "team" maps to widget_badges/team.png.
     */
    private fun file(context: Context, slot: String): File =
        File(context.filesDir, DIR).also { it.mkdirs() }.let { File(it, "$slot.png") }

    /** Firma una ruta relativa de storage con la REST API de Supabase. */
    private fun signedUrl(path: String): String? {
        // Trailing slashes are trimmed so that joining with "/storage/v1" never produces a double
        // slash.
        val base = BuildConfig.SUPABASE_URL.trimEnd('/')
        val key = BuildConfig.SUPABASE_KEY
        // Returning null here makes sync keep the previously cached badge.
        if (base.isBlank() || key.isBlank()) {
            Log.e(TAG, "[logo] BuildConfig sin SUPABASE_URL/KEY, no se puede firmar")
            return null
        }
        var conn: HttpURLConnection? = null
        return try {
            val cleanPath = path.trimStart('/')
            conn = (URL("$base/storage/v1/object/sign/$BUCKET/$cleanPath")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $key")
            }
            // The body must be written before responseCode is read, because reading the code sends
            // the request; expiresIn asks for a link valid for 3600 seconds.
            conn.outputStream.use { it.write("""{"expiresIn":3600}""".toByteArray()) }

            val code = conn.responseCode
            // The error body is read only so it can be logged; a null stream becomes an empty
            // string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                Log.e(TAG, "[logo] firma falló HTTP $code para '$cleanPath': $body")
                return null
            }
            // optString yields "" when the key is absent, and ifBlank turns that into null.
            val signedPath = JSONObject(body).optString("signedURL", "").ifBlank { null }
            if (signedPath == null) {
                Log.e(TAG, "[logo] respuesta de firma sin signedURL: $body")
                return null
            }
            // A relative answer such as "/object/sign/club-assets/a.png" becomes base +
            // "/storage/v1/object/sign/club-assets/a.png"; a prefix already present is removed
            // first so it is not doubled.
            val full = if (signedPath.startsWith("http")) signedPath
            else "$base/storage/v1${signedPath.removePrefix("/storage/v1")}"
            Log.d(TAG, "[logo] URL firmada OK para '$cleanPath'")
            full
        } catch (e: Exception) {
            Log.e(TAG, "[logo] excepción al firmar '$path': ${e.message}")
            null
        } finally {
            // Runs on every path, including the early returns inside try.
            conn?.disconnect()
        }
    }

    /** Descarga, reescala y cachea el logo del slot.
     *  Si la URL viene vacía borra el caché; ante otros fallos conserva el previo.
     */
    suspend fun sync(context: Context, slot: String, rawUrl: String?): Unit = withContext(Dispatchers.IO) {
        val target = file(context, slot)

        if (rawUrl.isNullOrBlank()) {
            Log.w(TAG, "[logo] slot=$slot: logo_url vino vacío/null desde la RPC")
            target.delete() // sin logo real → la UI ya cae a iniciales
            return@withContext
        }

        Log.d(TAG, "[logo] slot=$slot origen='$rawUrl'")

        // Ruta relativa de storage → URL firmada; URL públicas se usan directo.
        val url = if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) rawUrl
        else signedUrl(rawUrl) ?: run {
            Log.e(TAG, "[logo] slot=$slot: no se pudo obtener URL firmada, se conserva el cache previo")
            return@withContext // NO borra el caché previo
        }

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error body is cut to 300 characters to keep log lines short.
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty().take(300)
                Log.e(TAG, "[logo] slot=$slot descarga HTTP $code: $body")
                return@withContext // conserva caché previo
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            Log.d(TAG, "[logo] slot=$slot descarga OK, ${bytes.size} bytes")

            if (bytes.isEmpty()) {
                Log.e(TAG, "[logo] slot=$slot: cuerpo vacío")
                return@withContext
            }
            // Payloads over 4,000,000 bytes are rejected before any decoding work is done.
            if (bytes.size > 4_000_000) {
                Log.w(TAG, "[logo] slot=$slot demasiado grande (${bytes.size} bytes)")
                return@withContext
            }

            // Verifica que los bytes sean una imagen real antes de cachear.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds no pixels are allocated; outWidth and outHeight are set to
            // -1 when the format cannot be read, which gives longSide <= 0.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val longSide = maxOf(bounds.outWidth, bounds.outHeight)
            if (longSide <= 0) {
                Log.e(TAG, "[logo] slot=$slot: descarga OK pero la decodificación a bitmap falló (formato no soportado?)")
                return@withContext
            }

            var sample = 1
            // Picks the largest power of two that keeps the decoded side at or above 96: a 1000 px
            // side gives sample 8 and a decode of about 125 px.
            while (longSide / (sample * 2) >= TARGET_PX) sample *= 2

            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (original == null) {
                Log.e(TAG, "[logo] slot=$slot: decodeByteArray devolvió null")
                return@withContext
            }

            // For 125 px, scale is 0.768 and the result is 96 px; a 60 px image gives a scale
            // above 1 and is kept unscaled.
            val scale = TARGET_PX.toFloat() / maxOf(original.width, original.height)
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt().coerceAtLeast(1),
                    (original.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else original

            // The temp file sits in the same directory as the target, so a partial write never
            // overwrites the existing badge; the result of the rename is only logged.
            val tmp = File.createTempFile(target.name, ".tmp", target.parentFile)
            tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
            val ok = tmp.renameTo(target)
            Log.d(TAG, "[logo] slot=$slot guardado=$ok${target.absolutePath} (${target.length()} bytes)")
        } catch (e: Exception) {
            Log.e(TAG, "[logo] slot=$slot excepción de descarga: ${e.javaClass.simpleName}: ${e.message}")
            // conserva caché previo
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns null when nothing usable is cached, which leads the caller to show initials instead
     * of a badge.
     */
    fun load(context: Context, slot: String): Bitmap? = try {
        val cached = file(context, slot)
        // A zero-length file counts as missing.
        if (cached.exists() && cached.length() > 0) {
            BitmapFactory.decodeFile(cached.absolutePath)
        } else {
            Log.d(TAG, "[logo] slot=$slot sin bitmap cacheado → fallback de iniciales")
            null
        }
    } catch (e: Exception) {
        Log.e(TAG, "[logo] slot=$slot no se pudo decodificar el cache: ${e.message}")
        null
    }
}
