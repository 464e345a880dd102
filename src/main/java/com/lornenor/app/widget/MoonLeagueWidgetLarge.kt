/*
 * Builds a large home-screen widget with Glance from the last saved league data and two crest
 * bitmaps. provideGlance reads the config, the last data JSON, the last-success time, the last-try
 * flag and both crests inside provideContent, then hands them to Content. Content chooses one of
 * three states: no config, no data, or the full layout. The full layout stacks the header, the
 * next match, a row with the last result and the table position, the top five of the standings,
 * and an offline note when the last try failed. Every section reads its own keys from the same
 * JSONObject, and taps open MainActivity except the header's ↻, which runs RefreshWidgetAction.
 */
package com.lornenor.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Image
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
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
import org.json.JSONArray
import org.json.JSONObject

// Widget 4x2:
//   Header: isotipo + MOON LEAGUE (torneo arriba-der) ............. ↻
//   PRÓXIMO PARTIDO (grande, escudos de ambos equipos, centrado)
//   Fila: ÚLTIMO RESULTADO | POSICIÓN EN LA TABLA
//   TABLA DE POSICIONES (top 5, tu equipo resaltado)
//
// Lee los últimos datos guardados en WidgetPrefs y los escudos de WidgetImages.

class MoonLeagueWidgetLarge : GlanceAppWidget() {

    /**
     * Everything the widget shows is read in the content, each time it composes. Reading the
     * widget's Glance state, which every refresh of MoonLeagueWidgetWorker changes, makes an open
     * widget recompose and read again, so each update shows the newest saved values.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            currentState<Preferences>()
            // Only whether a config exists matters here; none of its contents are used by this
            // widget.
            val hasConfig = WidgetPrefs.readConfig(context) != null
            val data = WidgetPrefs.readLastData(context)
            // A null lastSuccessAt, together with a null data, sends Content to the no-data
            // message, so neither value alone is enough to draw the full layout.
            val lastSuccessAt = WidgetPrefs.readLastSuccessAt(context)
            val lastTryOk = WidgetPrefs.readLastTryOk(context)
            // Either crest can be null, and null is passed on unchanged to TeamCrest through
            // NextMatchBlock and Side.
            val teamLogo = WidgetImages.load(context, WidgetImages.SLOT_TEAM)
            val oppLogo = WidgetImages.load(context, WidgetImages.SLOT_NEXT_OPPONENT)

            Content(hasConfig, data, lastSuccessAt, lastTryOk, teamLogo, oppLogo)
        }
    }

    /**
     * The branches are checked in order, so an unconfigured widget shows the setup hint even when
     * older data is still saved, and the full layout is reached only with config, data and a
     * success time all present.
     */
    @Composable
    private fun Content(
        hasConfig: Boolean,
        data: JSONObject?,
        lastSuccessAt: Long?,
        lastTryOk: Boolean,
        teamLogo: Bitmap?,
        oppLogo: Bitmap?,
    ) {
        val ctx = LocalContext.current
        // One openApp action is shared by both empty-state boxes and the next-match card. NEW_TASK
        // is needed to start an activity from a widget outside any task, and CLEAR_TOP closes any
        // activities stacked above an existing MainActivity in that task.
        val openApp = actionStartActivity(
            Intent(ctx, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        )

        // TopEnd places MoonDecoration in the top-right corner, and the Column is declared after
        // it, so the content is drawn above the decoration.
        Box(
            modifier = GlanceModifier.fillMaxSize().background(BG).cornerRadius(20.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Decoración de medialuna detrás del contenido.
            MoonDecoration(size = 84.dp)

            Column(
                modifier = GlanceModifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The header is drawn in all three states, with data possibly null, so its
                // tournament labels fall back to "—" and an empty season.
                Header(data)

                when {
                    !hasConfig -> Box(
                        modifier = GlanceModifier.fillMaxSize().clickable(openApp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Sin configuración · toca para configurar",
                            style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp),
                        )
                    }

                    // Inside the else branch below, this check lets the compiler smart-cast data
                    // and lastSuccessAt to non-null.
                    data == null || lastSuccessAt == null -> Box(
                        modifier = GlanceModifier.fillMaxSize().clickable(openApp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Sin datos sin conexión · toca ↻ para actualizar",
                            style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp),
                        )
                    }

                    else -> {
                        Spacer(GlanceModifier.height(8.dp))
                        NextMatchBlock(data, teamLogo, oppLogo, openApp)
                        Spacer(GlanceModifier.height(8.dp))
                        Row(modifier = GlanceModifier.fillMaxWidth()) {
                            // Both cards take defaultWeight, so they split the row width equally
                            // after the 8dp spacer.
                            LastResultCard(data, GlanceModifier.defaultWeight())
                            Spacer(GlanceModifier.width(8.dp))
                            // standing may be null when the key is missing, and PositionCard then
                            // shows "—" and zero counters.
                            PositionCard(
                                data.optJSONObject("standing"),
                                scoringFamily(data),
                                GlanceModifier.defaultWeight(),
                            )
                        }
                        Spacer(GlanceModifier.height(8.dp))
                        StandingsBlock(data)
                        // The footer appears only after a failed last try and gives the age of the
                        // last success, so stale data is flagged while still being shown.
                        if (!lastTryOk) {
                            Text(
                                "Sin conexión · actualizado hace ${relativeTime(lastSuccessAt)}",
                                modifier = GlanceModifier.padding(top = 6.dp),
                                style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The right side prefers the category name over the tournament name: with category
     * {name:"Sub-14"} inside the tournament it shows "Sub-14", and without a category it shows the
     * tournament's own name.
     */
    @Composable
    private fun Header(data: JSONObject?) {
        val tournament = data?.optJSONObject("tournament")
        val category = tournament?.optJSONObject("category")?.optStringOrNull("name")
            ?: tournament?.optStringOrNull("name")
        val season = data?.optJSONObject("season")?.optStringOrNull("name")

        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                provider = ImageProvider(R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = GlanceModifier.size(22.dp),
            )
            Spacer(GlanceModifier.width(6.dp))
            Text(
                "MOON ",
                style = TextStyle(
                    color = ColorProvider(CHALK),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Text(
                "LEAGUE",
                style = TextStyle(
                    color = ColorProvider(AMBER),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The weighted spacer takes the free width, which pushes the tournament column and the
            // refresh button to the right edge.
            Spacer(GlanceModifier.defaultWeight())
            // Torneo (categoría · temporada) arriba a la derecha.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    category ?: "—",
                    maxLines = 1,
                    style = TextStyle(
                        color = ColorProvider(CHALK),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                    ),
                )
                Text(
                    season ?: "",
                    maxLines = 1,
                    style = TextStyle(
                        color = ColorProvider(MUTED),
                        fontSize = 9.sp,
                        textAlign = TextAlign.End,
                    ),
                )
            }
            Spacer(GlanceModifier.width(8.dp))
            // Botón de refresco: ejecuta RefreshWidgetAction.
            Box(
                modifier = GlanceModifier
                    .size(26.dp)
                    .background(CARD)
                    .cornerRadius(13.dp)
                    .clickable(actionRunCallback<RefreshWidgetAction>(actionParametersOf())),
                contentAlignment = Alignment.Center,
            ) { Text("↻", style = TextStyle(color = ColorProvider(AMBER), fontSize = 14.sp)) }
        }
    }

    /**
     * When next_match is missing, a fixed 76dp placeholder is drawn and return@Column ends the
     * block early, so the code after it can treat next as non-null.
     */
    @Composable
    private fun NextMatchBlock(
        data: JSONObject,
        teamLogo: Bitmap?,
        oppLogo: Bitmap?,
        openApp: Action,
    ) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Text(
                "PRÓXIMO PARTIDO",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 9.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.height(4.dp))
            val next = data.optJSONObject("next_match")
            if (next == null) {
                Box(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(76.dp)
                        .background(CARD)
                        .cornerRadius(14.dp)
                        .clickable(openApp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Sin partidos agendados por ahora",
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp),
                    )
                }
                return@Column
            }

            val team = data.optJSONObject("team")
            // The label falls back from the team name to the club name and then to "Equipo".
            val myName = team?.optStringOrNull("name") ?: team?.optStringOrNull("club_name") ?: "Equipo"
            val myColor = parseColor(team?.optStringOrNull("primary_color")) ?: BADGE_FALLBACK
            val rivalName = next.optStringOrNull("opponent_name") ?: "Rival"
            val rivalColor = parseColor(next.optStringOrNull("opponent_color")) ?: BADGE_FALLBACK
            // Venue and court are joined only when present: "Centro" and "Cancha 2" give "Centro ·
            // Cancha 2", one alone gives just that one, and neither gives an empty string that
            // ifBlank turns into null, which hides the 📍 line.
            val place = listOfNotNull(
                next.optStringOrNull("venue"),
                next.optStringOrNull("court_name"),
            ).joinToString(" · ").ifBlank { null }

            // Tres columnas (mío | centro | rival) separadas con defaultWeight.
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(CARD)
                    .cornerRadius(14.dp)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .clickable(openApp),
            ) {
                // The two equal weighted spacers on either side of the VS column keep it centred
                // between the two team sides.
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Side(myName, myColor, teamLogo)
                    Spacer(GlanceModifier.defaultWeight())
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("VS", style = TextStyle(color = ColorProvider(CHALK), fontSize = 20.sp, fontWeight = FontWeight.Bold))
                        // scheduled_at is formatted twice with separate patterns, and each part
                        // falls back to "—" on its own when formatPart returns null.
                        val d = formatPart(next.optStringOrNull("scheduled_at"), "dd/MM") ?: "—"
                        val t = formatPart(next.optStringOrNull("scheduled_at"), "HH:mm") ?: "—"
                        Text("🗓 $d   🕐 $t", style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp))
                    }
                    Spacer(GlanceModifier.defaultWeight())
                    Side(rivalName, rivalColor, oppLogo)
                }
                if (place != null) {
                    Spacer(GlanceModifier.height(4.dp))
                    Text(
                        "📍 $place",
                        modifier = GlanceModifier.fillMaxWidth(),
                        maxLines = 1,
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp, textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }

    @Composable
    private fun Side(name: String, color: Color, logo: Bitmap?) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            TeamCrest(name = name, color = color, badge = logo, size = 34.dp, fontSize = 12.sp)
            Spacer(GlanceModifier.height(3.dp))
            Text(
                shortName(name),
                maxLines = 1,
                style = TextStyle(color = ColorProvider(CHALK), fontSize = 10.sp, textAlign = TextAlign.Center),
            )
        }
    }

    @Composable
    private fun LastResultCard(data: JSONObject, modifier: GlanceModifier) {
        val last = data.optJSONObject("last_match")
        Column(
            modifier = modifier
                .height(72.dp)
                .background(CARD)
                .cornerRadius(12.dp)
                .padding(8.dp),
        ) {
            Text(
                "ÚLTIMO RESULTADO",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 8.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.height(4.dp))
            if (last == null) {
                Text("Sin partidos jugados", style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp))
            } else {
                val my = last.optInt("team_score", 0)
                val their = last.optInt("opponent_score", 0)
                val color = when {
                    my > their -> AMBER
                    my < their -> MUTED
                    else -> CHALK
                }
                Text("$my - $their", style = TextStyle(color = ColorProvider(color), fontSize = 22.sp, fontWeight = FontWeight.Bold))
                Text(
                    "vs ${shortName(last.optStringOrNull("opponent_name") ?: "Rival")}",
                    maxLines = 1,
                    style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp),
                )
            }
        }
    }

    /**
     * The top-level value is used first, then the tournament's, then "points_diff". Only the value
     * "wins_losses" changes anything, in PositionCard.
     */
    private fun scoringFamily(data: JSONObject): String =
        data.optStringOrNull("scoring_family")
            ?: data.optJSONObject("tournament")?.optStringOrNull("scoring_family")
            ?: "points_diff"

    @Composable
    private fun PositionCard(standing: JSONObject?, scoringFamily: String, modifier: GlanceModifier) {
        // In the wins_losses family the draws counter PE is left out, so the second line shows
        // only PP.
        val winsLosses = scoringFamily == "wins_losses"
        Column(
            modifier = modifier
                .height(72.dp)
                .background(CARD)
                .cornerRadius(12.dp)
                .padding(8.dp),
        ) {
            Text(
                "POSICIÓN EN LA TABLA",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 8.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // optInt without a default gives 0 when position is missing, so a standing without
                // that key shows "#0", while a null standing shows "—".
                Text(
                    standing?.let { "#${it.optInt("position")}" } ?: "—",
                    style = TextStyle(color = ColorProvider(AMBER), fontSize = 26.sp, fontWeight = FontWeight.Bold),
                )
                Spacer(GlanceModifier.width(8.dp))
                Column {
                    Text(
                        "PJ ${standing?.optInt("pj") ?: 0}  PG ${standing?.optInt("pg") ?: 0}",
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp),
                    )
                    Text(
                        if (winsLosses) "PP ${standing?.optInt("pp") ?: 0}"
                        else "PE ${standing?.optInt("pe") ?: 0}  PP ${standing?.optInt("pp") ?: 0}",
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp),
                    )
                    Text("PTS ${standing?.optInt("pts") ?: 0}", style = TextStyle(color = ColorProvider(CHALK), fontSize = 10.sp, fontWeight = FontWeight.Bold))
                }
            }
        }
    }

    @Composable
    private fun StandingsBlock(data: JSONObject) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            val rows = standingsRows(data)
            val myTeamId = data.optJSONObject("team")?.optStringOrNull("id")
            val tournamentId = data.optJSONObject("tournament")?.optStringOrNull("id")
            val ctx = LocalContext.current
            // "Ver completa" abre el enlace del torneo en la app. Sin torneo, solo abre la app.
            val openTable = if (tournamentId != null) {
                actionStartActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://tournaments.example/t/$tournamentId"),
                    )
                        .setClass(ctx, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            } else {
                actionStartActivity(
                    Intent(ctx, MainActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                )
            }

            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "TABLA DE POSICIONES",
                    style = TextStyle(color = ColorProvider(AMBER), fontSize = 9.sp, fontWeight = FontWeight.Bold),
                )
                Spacer(GlanceModifier.defaultWeight())
                Text(
                    "Ver completa ›",
                    modifier = GlanceModifier.clickable(openTable),
                    style = TextStyle(color = ColorProvider(CHALK), fontSize = 9.sp, fontWeight = FontWeight.Medium),
                )
            }
            Spacer(GlanceModifier.height(4.dp))

            // The title row and "Ver completa" are already drawn, so an absent or empty table
            // still keeps the link and shows a 40dp placeholder before the early return.
            if (rows == null || rows.length() == 0) {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().height(40.dp).background(CARD).cornerRadius(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "— tabla no disponible —",
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp),
                    )
                }
                return@Column
            }

            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(CARD)
                    .cornerRadius(12.dp)
                    .padding(6.dp),
            ) {
                // Encabezado # / EQUIPO / PJ / DG / PTS.
                Row(modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)) {
                    Text(
                        "#",
                        modifier = GlanceModifier.width(16.dp),
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp),
                    )
                    Text(
                        "EQUIPO",
                        modifier = GlanceModifier.defaultWeight(),
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp),
                    )
                    Text(
                        "PJ",
                        modifier = GlanceModifier.width(24.dp),
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp, textAlign = TextAlign.End),
                    )
                    Text(
                        "DG",
                        modifier = GlanceModifier.width(28.dp),
                        style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp, textAlign = TextAlign.End),
                    )
                    Text(
                        "PTS",
                        modifier = GlanceModifier.width(28.dp),
                        style = TextStyle(color = ColorProvider(AMBER), fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End),
                    )
                }
                // At most five rows are shown: eight entries give 5, three entries give 3.
                val limit = rows.length().coerceAtMost(5)
                for (i in 0 until limit) {
                    // An entry that is not a JSONObject is skipped without taking a later row in
                    // its place, so fewer than limit rows can appear.
                    val r = rows.optJSONObject(i) ?: continue
                    val name = r.optStringOrNull("team_name") ?: "Equipo"
                    // The ids are compared as strings, and a missing team id in data never
                    // highlights any row.
                    val mine = myTeamId != null && r.optStringOrNull("team_id") == myTeamId
                    val dg = r.optInt("dg")
                    // then adds the MOON background and 8dp rounding only to the user's own row,
                    // leaving the other rows unstyled.
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 3.dp)
                            .then(
                                if (mine) GlanceModifier.background(MOON).cornerRadius(8.dp)
                                else GlanceModifier
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${r.optInt("position")}",
                            modifier = GlanceModifier.width(16.dp),
                            style = TextStyle(color = ColorProvider(if (mine) AMBER else MUTED), fontSize = 10.sp, fontWeight = FontWeight.Bold),
                        )
                        // badge is always null here, so table crests are built only from the name
                        // and the colour.
                        TeamCrest(
                            name = name,
                            color = parseColor(r.optStringOrNull("team_color")) ?: BADGE_FALLBACK,
                            badge = null,
                            size = 16.dp,
                            fontSize = 8.sp,
                        )
                        Spacer(GlanceModifier.width(6.dp))
                        Text(
                            shortName(name),
                            modifier = GlanceModifier.defaultWeight(),
                            maxLines = 1,
                            style = TextStyle(
                                color = ColorProvider(if (mine) AMBER else CHALK),
                                fontSize = 10.sp,
                                fontWeight = if (mine) FontWeight.Bold else FontWeight.Normal,
                            ),
                        )
                        Text(
                            "${r.optInt("pj")}",
                            modifier = GlanceModifier.width(24.dp),
                            style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp, textAlign = TextAlign.End),
                        )
                        // Positive goal differences get an explicit sign: 4 shows "+4", 0 shows
                        // "0" and -2 shows "-2".
                        Text(
                            if (dg > 0) "+$dg" else "$dg",
                            modifier = GlanceModifier.width(28.dp),
                            style = TextStyle(color = ColorProvider(MUTED), fontSize = 10.sp, textAlign = TextAlign.End),
                        )
                        Text(
                            "${r.optInt("pts")}",
                            modifier = GlanceModifier.width(28.dp),
                            style = TextStyle(color = ColorProvider(if (mine) AMBER else CHALK), fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End),
                        )
                    }
                }
            }
        }
    }

    // Acepta `standings_top` / `standings` como JSONArray o como string JSON;
    // devuelve el primer arreglo no vacío o null.
    private fun standingsRows(data: JSONObject): JSONArray? {
        // Keys are tried in order. An empty standings_top array does not return, because of the
        // length check, so standings is tried next. optJSONArray gives null for a string value,
        // which is then read through opt and parsed.
        for (key in listOf("standings_top", "standings")) {
            data.optJSONArray(key)?.let { if (it.length() > 0) return it }
            val raw = data.opt(key)
            if (raw is String && raw.isNotBlank()) {
                try {
                    val arr = JSONArray(raw)
                    if (arr.length() > 0) return arr
                } catch (_: Exception) {
                    // string mal formado → se prueba la siguiente clave
                }
            }
        }
        // Reached when neither key gives a non-empty array, either directly or by parsing a
        // string, which StandingsBlock shows as the unavailable-table placeholder.
        return null
    }
}
