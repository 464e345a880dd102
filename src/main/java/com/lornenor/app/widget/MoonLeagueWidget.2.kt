package com.lornenor.app.widget

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// Paleta del widget.
val BG = Color(0xFF060606)
val CARD = Color(0xFF141414)
val AMBER = Color(0xFFD4AF37)   // dorado
val CHALK = Color(0xFFF5F1E6)
val MUTED = Color(0xFF9A9184)
val BADGE_FALLBACK = Color(0xFF2A2418)
val MOON = Color(0xFF1A1508)

/**
 * optString gives "" for a missing key and can give the text "null" for a JSON null, so both are
 * treated as absent along with blank values.
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    val v = optString(key)
    return if (v.isNullOrBlank() || v == "null") null else v
}

internal fun initials(name: String): String {
    // Splitting on whitespace runs means extra spaces add no empty parts. "Real Madrid" gives
    // "RM", "Ajax" gives "AJ", and a blank name gives "?".
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts[0].take(2).uppercase(Locale.getDefault())
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.getDefault())
    }
}

/**
 * The result is never longer than 12 characters: a 14-character name becomes its first 11
 * characters plus "…".
 */
internal fun shortName(name: String): String =
    if (name.length <= 12) name else name.take(11) + "…"

/** Color a partir de "#RRGGBB" o "#AARRGGBB"; null si el texto no es válido. */
internal fun parseColor(hex: String?): Color? = try {
    // Only the 7- and 9-character forms are accepted, so "#RGB" or a value without "#" returns
    // null before parseColor is called; any parse error also yields null.
    if (hex != null && hex.trim().startsWith("#") && (hex.trim().length == 7 || hex.trim().length == 9))
        Color(android.graphics.Color.parseColor(hex.trim()))
    else null
} catch (e: Exception) { null }

internal fun parseIso(iso: String?): Date? {
    if (iso.isNullOrBlank() || iso == "null") return null
    // Patterns go from most to least specific; the last one has no offset, so such times are read
    // as UTC.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    for (p in patterns) {
        try {
            // A new formatter is built on each try because SimpleDateFormat is stateful and not
            // thread-safe.
            return SimpleDateFormat(p, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso) ?: continue
        } catch (e: Exception) { /* probar siguiente */ }
    }
    // Null when no pattern matches, so callers must handle a missing date.
    return null
}

/** Formatea una fecha/hora ISO con el patrón dado (p. ej. "dd/MM", "HH:mm"). */
internal fun formatPart(iso: String?, pattern: String): String? =
    parseIso(iso)?.let { SimpleDateFormat(pattern, Locale.getDefault()).format(it) }

/** "hace X" relativo a ahora (para el rótulo "actualizado hace …"). */
internal fun relativeTime(epochMillis: Long): String {
    // Clamped so a timestamp in the future reads "menos de 1 min" instead of a negative value. 90
    // min gives "1 h", 1500 min gives "1 d".
    val diff = (System.currentTimeMillis() - epochMillis).coerceAtLeast(0L)
    val min = diff / 60000
    return when {
        min < 1 -> "menos de 1 min"
        min < 60 -> "$min min"
        min < 1440 -> "${min / 60} h"
        else -> "${min / 1440} d"
    }
}

/** Glifo de luna minimalista: disco + lóbulo del color del fondo
 *  como recorte. Sin bitmap, solo Box anidados. */
@Composable
internal fun MoonDecoration(size: Dp) {
    Box(
        modifier = GlanceModifier.size(size).padding(6.dp),
        contentAlignment = Alignment.TopEnd
    ) {
        // 12.dp smaller because the outer padding takes 6.dp per side.
        Box(
            modifier = GlanceModifier.size(size - 12.dp)
                .background(MOON).cornerRadius(size / 2),
            contentAlignment = Alignment.TopEnd
        ) {
            // Lóbulo interior (el "recorte" del creciente): disco del color
            // del fondo del widget corrido a la derecha.
            Box(
                modifier = GlanceModifier.size(size - 26.dp)
                    .background(BG).cornerRadius(size / 2)
            ) {}
        }
    }
}

/** Escudo del equipo: el badge si existe; si no, color del equipo + iniciales. */
@Composable
internal fun TeamCrest(name: String, color: Color, badge: Bitmap?, size: Dp, fontSize: TextUnit) {
    if (badge != null) {
        Box(
            modifier = GlanceModifier.size(size).cornerRadius(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                provider = ImageProvider(badge),
                contentDescription = null,
                modifier = GlanceModifier.size(size)
            )
        }
    } else {
        Box(
            modifier = GlanceModifier.size(size).background(color).cornerRadius(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = initials(name),
                style = TextStyle(color = ColorProvider(CHALK), fontSize = fontSize, fontWeight = FontWeight.Bold)
            )
        }
    }
}
