/*
 * Renders a Glance home-screen widget from a cached JSON snapshot, saved timestamps and two badge
 * bitmaps, which provideGlance reads from WidgetPrefs and WidgetImages and passes to
 * WidgetContent. WidgetContent shows one of three things: a setup message, a no-data message, or
 * the full layout of header, next-match card and standings row. The whole widget is wrapped in a
 * click that opens MainActivity. The composables fetch nothing themselves; they only read optional
 * JSON keys and fall back to dashes, placeholder names or initials when a key is missing. The
 * top-level helpers below parse colors and ISO timestamps, shorten names and build relative ages,
 * and the palette constants supply the composables' colors.
 */
package com.lornenor.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lornenor.app.MainActivity
import com.lornenor.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Widget principal (Glance): cabecera, próximo partido y fila de estadísticas
 * del equipo configurado. Al tocarlo abre la app.
 */
class MoonLeagueWidget : GlanceAppWidget() {

    /**
     * Every read (prefs and both badge bitmaps) happens inside the content, after it reads the
     * widget's Glance state. Each refresh of MoonLeagueWidgetWorker gives that state a new value,
     * so an open widget recomposes, reads again and shows what the refresh saved.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The returned value is discarded; the call is made only so the content depends on the
            // Glance state.
            currentState<Preferences>()
            // Only the presence of a saved config matters here; its contents are never passed
            // down.
            val hasConfig = WidgetPrefs.readConfig(context) != null
            val data = WidgetPrefs.readLastData(context)
            val lastSuccessAt = WidgetPrefs.readLastSuccessAt(context)
            val lastTryOk = WidgetPrefs.readLastTryOk(context)
            val teamBadge = WidgetImages.load(context, WidgetImages.SLOT_TEAM)
            val opponentBadge = WidgetImages.load(context, WidgetImages.SLOT_NEXT_OPPONENT)

            WidgetContent(hasConfig, data, lastSuccessAt, lastTryOk, teamBadge, opponentBadge)
        }
    }

    @Composable
    private fun WidgetContent(
        hasConfig: Boolean,
        data: JSONObject?,
        lastSuccessAt: Long?,
        lastTryOk: Boolean,
        teamBadge: Bitmap?,
        opponentBadge: Bitmap?
    ) {
        val context = LocalContext.current
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from outside any activity, and
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one.
        val openApp = actionStartActivity(
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )

        // TopEnd alignment puts the moon in the top-right corner; the Column that follows fills
        // the same Box and is drawn over it.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(BG)
                .cornerRadius(18.dp)
                .clickable(openApp),
            contentAlignment = Alignment.TopEnd
        ) {
            // Decoración de la luna
            MoonDecoration(72.dp)

            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // ── Header: logo · MOON LEAGUE · temporada / competición ──
                Header(data)

                // Config is checked first, so an unconfigured widget never shows stale data.
                // Missing data or a missing success time each fall to the no-data message, even if
                // the other value exists.
                when {
                    !hasConfig -> CenteredMessage("Configura tu equipo en la app")
                    data == null || lastSuccessAt == null -> CenteredMessage("Sin datos aún — revisa tu conexión")
                    else -> {
                        Spacer(GlanceModifier.height(8.dp))
                        // ── Próximo partido ──
                        NextMatch(data, teamBadge, opponentBadge)
                        Spacer(GlanceModifier.height(8.dp))
                        // ── Fila de stats ──
                        StatsRow(data.optJSONObject("standing"))
                        // The data is still drawn after a failed refresh, but with its age; for
                        // example, a last success 95 minutes ago reads "hace 1 h".
                        if (!lastTryOk) {
                            Text(
                                "Sin conexión · actualizado hace ${relativeTime(lastSuccessAt)}",
                                modifier = GlanceModifier.padding(top = 6.dp),
                                style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp)
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Header(data: JSONObject?) {
        val tournament = data?.optJSONObject("tournament")
        // The category name wins over the tournament name. If there is no category, the tournament
        // name is used, and if both are missing the header shows "—".
        val competition = tournament?.optJSONObject("category")?.optStringOrNull("name")
            ?: tournament?.optStringOrNull("name")
        // A missing season leaves an empty second line rather than collapsing the column.
        val season = data?.optJSONObject("season")?.optStringOrNull("name")

        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Marca: ícono de la app + MOON LEAGUE
            Image(
                provider = ImageProvider(R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = GlanceModifier.size(20.dp)
            )
            Spacer(GlanceModifier.width(6.dp))
            Text("MOON ", style = TextStyle(color = ColorProvider(CHALK), fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Text("LEAGUE", style = TextStyle(color = ColorProvider(AMBER), fontSize = 14.sp, fontWeight = FontWeight.Bold))
            // The weighted spacer takes all free width, pushing the competition column to the
            // right edge.
            Spacer(GlanceModifier.defaultWeight())
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    competition ?: "—",
                    maxLines = 1,
                    style = TextStyle(color = ColorProvider(CHALK), fontSize = 10.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
                )
                Text(
                    season ?: "",
                    maxLines = 1,
                    style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp, textAlign = TextAlign.End)
                )
            }
        }
    }

    @Composable
    private fun CenteredMessage(text: String) {
        Box(modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text, style = TextStyle(color = ColorProvider(MUTED), fontSize = 13.sp, textAlign = TextAlign.Center))
        }
    }

    @Composable
    private fun NextMatch(
        data: JSONObject,
        teamBadge: Bitmap?,
        opponentBadge: Bitmap?
    ) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Text(
                "PRÓXIMO PARTIDO",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            )
            Spacer(GlanceModifier.height(4.dp))

            // Without next_match, a placeholder card of the same 58 dp height is drawn, and
            // return@Column leaves the lambda so no team row is built.
            val next = data.optJSONObject("next_match")
            if (next == null) {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().height(58.dp)
                        .background(CARD).cornerRadius(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Sin partidos programados", style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp))
                }
                return@Column
            }

            val teamObj = data.optJSONObject("team")
            // The name falls back from name to club_name to "Equipo". The same name also feeds the
            // initials when no badge bitmap exists.
            val myName = teamObj?.optStringOrNull("name") ?: teamObj?.optStringOrNull("club_name") ?: "Equipo"
            // A missing or invalid color gives BADGE_FALLBACK. The color is only seen when the
            // badge bitmap is null, because TeamCrest draws the bitmap instead.
            val myColor = parseColor(teamObj?.optStringOrNull("primary_color"))
                ?: BADGE_FALLBACK
            val oppName = next.optStringOrNull("opponent_name") ?: "Rival"
            val oppColor = parseColor(next.optStringOrNull("opponent_color"))
                ?: BADGE_FALLBACK

            Row(
                modifier = GlanceModifier.fillMaxWidth().height(58.dp)
                    .background(CARD).cornerRadius(12.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equipo propio
                TeamSide(name = myName, color = myColor, badge = teamBadge)
                // This spacer and the one after the VS block share the free width equally, which
                // centres the VS block between the two team sides.
                Spacer(GlanceModifier.defaultWeight())
                // VS con fecha y hora
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("VS", style = TextStyle(color = ColorProvider(CHALK), fontSize = 18.sp, fontWeight = FontWeight.Bold))
                    // scheduled_at is parsed once for each part, so an unparsable value shows "—"
                    // for both. A value with no offset is read as UTC, and formatPart prints it in
                    // the device's default zone.
                    val date = formatPart(next.optStringOrNull("scheduled_at"), "dd/MM") ?: "—"
                    val time = formatPart(next.optStringOrNull("scheduled_at"), "HH:mm") ?: "—"
                    Text("🗓 $date   🕐 $time", style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp))
                }
                Spacer(GlanceModifier.defaultWeight())
                // Rival
                TeamSide(name = oppName, color = oppColor, badge = opponentBadge)
            }
        }
    }

    @Composable
    private fun TeamSide(
        name: String,
        color: Color,
        badge: Bitmap?
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            TeamCrest(name = name, color = color, badge = badge, size = 28.dp, fontSize = 11.sp)
            Spacer(GlanceModifier.height(3.dp))
            Text(
                shortName(name),
                maxLines = 1,
                style = TextStyle(color = ColorProvider(CHALK), fontSize = 10.sp, textAlign = TextAlign.Center)
            )
        }
    }

    @Composable
    private fun StatsRow(standing: JSONObject?) {
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // optInt returns 0 for a missing key, so a standing object without position shows
            // "#0"; only a missing standing object gives "—".
            StatBox("🏆", "POS", standing?.let { "#${it.optInt("position")}" } ?: "—", GlanceModifier.defaultWeight())
            Spacer(GlanceModifier.width(6.dp))
            StatBox("⭐", "PTS", standing?.optInt("pts")?.toString() ?: "—", GlanceModifier.defaultWeight())
            Spacer(GlanceModifier.width(6.dp))
            StatBox("⚽", "PJ", standing?.optInt("pj")?.toString() ?: "—", GlanceModifier.defaultWeight())
            Spacer(GlanceModifier.width(6.dp))
            // The goal difference gets an explicit plus sign only when positive: 5 becomes "+5", 0
            // stays "0", and -3 already carries its sign.
            StatBox(
                "🥅", "DG",
                standing?.optInt("dg")?.let { if (it > 0) "+$it" else it.toString() } ?: "—",
                GlanceModifier.defaultWeight()
            )
        }
    }

    @Composable
    private fun StatBox(icon: String, label: String, value: String, modifier: GlanceModifier) {
        // The caller's modifier carries defaultWeight, so the four boxes split the row width
        // equally after the three 6 dp spacers.
        Column(
            modifier = modifier.height(42.dp).background(CARD).cornerRadius(10.dp).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("$icon $label", style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp))
            Text(value, style = TextStyle(color = ColorProvider(AMBER), fontSize = 14.sp, fontWeight = FontWeight.Bold))
        }
    }
}

// Paleta del widget.
val BG = Color(0xFF060606)
val CARD = Color(0xFF141414)
val AMBER = Color(0xFFD4AF37)   // dorado
val CHALK = Color(0xFFF5F1E6)
val WHITE = Color(0xFFFFFFFF)
val MUTED = Color(0xFF9A9184)
val BADGE_FALLBACK = Color(0xFF2A2418)
val MOON = Color(0xFF1A1508)

/**
 * Blank values and the literal text null both count as absent, so callers can chain elvis
 * fallbacks.
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    val v = optString(key)
    return if (v.isNullOrBlank() || v == "null") null else v
}

/**
 * Only the first two words are used: "Club Deportivo Norte" gives "CD", "Norte" gives "NO", and a
 * blank name gives "?".
 */
internal fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts[0].take(2).uppercase(Locale.getDefault())
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.getDefault())
    }
}

/**
 * Names up to 12 characters pass unchanged; longer ones become 11 characters plus the ellipsis, so
 * the label never exceeds 12.
 */
internal fun shortName(name: String): String =
    if (name.length <= 12) name else name.take(11) + "…"

/** Color a partir de "#RRGGBB" o "#AARRGGBB"; null si el texto no es válido. */
internal fun parseColor(hex: String?): Color? = try {
    // The # and length checks accept only 6- or 8-digit hex forms, so short forms and color names
    // return null. Bad hex digits make parseColor throw, and the catch turns that into null.
    if (hex != null && hex.trim().startsWith("#") && (hex.trim().length == 7 || hex.trim().length == 9))
        Color(android.graphics.Color.parseColor(hex.trim()))
    else null
} catch (e: Exception) { null }

/**
 * Every pattern parses in UTC, so a timestamp without an offset is taken as UTC. Timestamps with
 * an offset such as Z or +02:00 keep their own zone through XXX.
 */
internal fun parseIso(iso: String?): Date? {
    if (iso.isNullOrBlank() || iso == "null") return null
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    // The order matters. SimpleDateFormat.parse ignores trailing text, so the offset-free pattern
    // would accept a prefix of an offset timestamp and drop its zone; it therefore runs last. A
    // string with milliseconds fails the second pattern at the dot, so the first pattern must
    // handle it.
    for (p in patterns) {
        try {
            return SimpleDateFormat(p, Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso) ?: continue
        } catch (e: Exception) { /* probar siguiente */ }
    }
    return null
}

/** Formatea una fecha/hora ISO con el patrón dado (p. ej. "dd/MM", "HH:mm"). */
internal fun formatPart(iso: String?, pattern: String): String? =
    parseIso(iso)?.let { SimpleDateFormat(pattern, Locale.getDefault()).format(it) }

/** "hace X" relativo a ahora (para el rótulo "actualizado hace …"). */
internal fun relativeTime(epochMillis: Long): String {
    // A timestamp in the future, for example after a clock change, is clamped to zero and reads
    // "menos de 1 min".
    val diff = (System.currentTimeMillis() - epochMillis).coerceAtLeast(0L)
    // Integer division truncates: 59 seconds gives 0, so "menos de 1 min"; 150 minutes gives "2
    // h"; 3000 minutes gives "2 d".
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
    // For size 72 dp, the 6 dp padding leaves a 60 dp disc, and the lobe is 46 dp. Both are
    // aligned TopEnd, so the background-colored lobe covers the disc's upper right, leaving a
    // crescent on the left and bottom. A corner radius of size/2 is more than half of either inner
    // box, so both stay round.
    Box(
        modifier = GlanceModifier.size(size).padding(6.dp),
        contentAlignment = Alignment.TopEnd
    ) {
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
    // A badge bitmap always wins. The colored square with initials appears only when no image was
    // loaded for that slot.
    if (badge != null) {
        // This Box has the same size and corner radius as the fallback square, so both branches
        // take the same space in TeamSide.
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
