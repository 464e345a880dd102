/*
 * Renders the small league home-screen widget: a header, the last match score between two team
 * crests, and a position and points strip. provideGlance reads the saved config, the cached league
 * JSON, the last-success timestamp and two cached badge bitmaps inside provideContent, then hands
 * them to Content. Content decides between a short message and the full layout, and passes slices
 * of the JSON to LastResult and BottomLine. Those two only read the JSON and fall back to
 * placeholder text when fields are absent. Tapping anywhere on the widget opens MainActivity.
 */
package com.lornenor.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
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
import org.json.JSONObject

/**
 * Widget pequeño:
 *   badge logo + "LIGA DE LA LUNA"
 *   "ÚLTIMO RESULTADO"
 *   "<mi equipo> <marcador> <rival>"
 *   "POS #N   PTS N"
 */
class MoonLeagueWidgetSmall : GlanceAppWidget() {

    /**
     * All prefs and badge bitmaps are read inside provideContent, after the widget's Glance state:
     * every refresh of MoonLeagueWidgetWorker changes that state, so an open widget recomposes and
     * reads them again. Content itself only renders the values passed to it.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The returned value is deliberately discarded; the call is kept only so this block
            // depends on the widget's Glance state, as the doc comment above explains.
            currentState<Preferences>()
            // Only the presence of a config matters here; its contents are not used by this
            // widget.
            val hasConfig = WidgetPrefs.readConfig(context) != null
            val data = WidgetPrefs.readLastData(context)
            val lastSuccessAt = WidgetPrefs.readLastSuccessAt(context)
            val teamBadge = WidgetImages.load(context, WidgetImages.SLOT_TEAM)
            val rivalBadge = WidgetImages.load(context, WidgetImages.SLOT_LAST_OPPONENT)
            Content(hasConfig, data, lastSuccessAt, teamBadge, rivalBadge)
        }
    }

    @Composable
    private fun Content(hasConfig: Boolean, data: JSONObject?, lastSuccessAt: Long?, teamBadge: Bitmap?, rivalBadge: Bitmap?) {
        val context = LocalContext.current
        // NEW_TASK is needed because the widget starts the activity from outside any activity
        // task; CLEAR_TOP reuses an existing MainActivity and drops activities stacked above it.
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val openApp = actionStartActivity(intent)

        // Box children stack in order, so the decoration drawn first sits under the column, pinned
        // to the top-right by TopEnd.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(BG)
                .cornerRadius(18.dp)
                .clickable(openApp),
            contentAlignment = Alignment.TopEnd,
        ) {
            MoonDecoration(56.dp)
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Header: badge logo + "LIGA DE LA LUNA"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LogoBadge(size = 22.dp, textSize = 10.sp)
                    Spacer(GlanceModifier.width(6.dp))
                    Text(
                        text = "LIGA DE LA LUNA",
                        style = TextStyle(
                            color = ColorProvider(WHITE),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }

                // The checks run in order, so a missing config wins over missing data.
                // return@Column leaves only the header on screen. A widget with cached data but a
                // null lastSuccessAt still shows the no-data message.
                if (!hasConfig) { Message("Configura tu equipo en la app"); return@Column }
                if (data == null || lastSuccessAt == null) { Message("Sin datos aún — revisa tu conexión"); return@Column }

                Spacer(modifier = GlanceModifier.height(8.dp))
                Text(
                    text = "ÚLTIMO RESULTADO",
                    style = TextStyle(color = ColorProvider(AMBER), fontSize = 8.sp, fontWeight = FontWeight.Bold),
                )
                Spacer(modifier = GlanceModifier.height(4.dp))

                // data is smart-cast to non-null here because the check above returned when it was
                // null.
                LastResult(data = data, teamBadge = teamBadge, rivalBadge = rivalBadge)

                // This weighted spacer takes the leftover height, which pushes BottomLine to the
                // bottom edge.
                Spacer(modifier = GlanceModifier.defaultWeight())

                // A missing or non-object "standing" arrives as null, and BottomLine then shows
                // dashes.
                BottomLine(data.optJSONObject("standing"))
            }
        }
    }

    @Composable
    private fun Message(text: String) {
        Box(modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text, style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp, textAlign = TextAlign.Center))
        }
    }

    /** Badge del logo: disco dorado con las iniciales de la liga. */
    @Composable
    private fun LogoBadge(size: Dp, textSize: TextUnit) {
        // A radius of half the size makes a circle; for example, 22dp gives an 11dp radius.
        Box(
            modifier = GlanceModifier.size(size).background(AMBER).cornerRadius(size / 2),
            contentAlignment = Alignment.Center,
        ) {
            Text("ML", style = TextStyle(color = ColorProvider(BG), fontSize = textSize, fontWeight = FontWeight.Bold))
        }
    }

    @Composable
    private fun LastResult(data: JSONObject, teamBadge: Bitmap?, rivalBadge: Bitmap?) {
        val last = data.optJSONObject("last_match")
        // With no last match, the placeholder card keeps the same 46dp height as the result row,
        // and the early return skips all team lookups.
        if (last == null) {
            Box(
                modifier = GlanceModifier.fillMaxWidth().height(46.dp).background(CARD).cornerRadius(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Sin partidos jugados", style = TextStyle(color = ColorProvider(MUTED), fontSize = 11.sp))
            }
            return
        }
        val team = data.optJSONObject("team")
        // Name falls back from "name" to "club_name" to "Equipo", and also uses "Equipo" when the
        // "team" object itself is absent.
        val myName = team?.let { it.optStringOrNull("name") ?: it.optStringOrNull("club_name") } ?: "Equipo"
        // If parseColor yields null, either for a missing field or for input it rejects, the crest
        // uses BADGE_FALLBACK.
        val myColor = parseColor(team?.optStringOrNull("primary_color")) ?: BADGE_FALLBACK
        val rivalName = last.optStringOrNull("opponent_name") ?: "Rival"
        val rivalColor = parseColor(last.optStringOrNull("opponent_color")) ?: BADGE_FALLBACK
        // isNull is true for both a missing key and JSON null, which shows "-". Other values go
        // through optInt, which gives 0 for non-numeric ones. For example, team_score 2 with
        // opponent_score null renders "2 - -".
        val myScore = if (last.isNull("team_score")) "-" else last.optInt("team_score").toString()
        val rivalScore = if (last.isNull("opponent_score")) "-" else last.optInt("opponent_score").toString()

        Row(
            modifier = GlanceModifier.fillMaxWidth().height(46.dp).background(CARD).cornerRadius(12.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mi equipo
            TeamCrest(name = myName, color = myColor, badge = teamBadge, size = 26.dp, fontSize = 10.sp)
            // Two equal-weight spacers split the free width evenly, which centres the score
            // between the crests.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                text = "$myScore - $rivalScore",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.defaultWeight())
            // Rival: badge real si cargó, si no inicial con su color
            TeamCrest(name = rivalName, color = rivalColor, badge = rivalBadge, size = 26.dp, fontSize = 10.sp)
        }
    }

    @Composable
    private fun BottomLine(standing: JSONObject?) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(26.dp).background(CARD).cornerRadius(10.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("POS ", style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp))
            // A dash appears only when the whole standing object is absent; a standing without
            // "position" shows "#0", because optInt falls back to 0.
            Text(
                standing?.let { "#${it.optInt("position")}" } ?: "—",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.defaultWeight())
            Text("PTS ", style = TextStyle(color = ColorProvider(MUTED), fontSize = 9.sp))
            // Same rule for points: a missing "pts" inside an existing standing prints 0, not a
            // dash.
            Text(
                standing?.let { it.optInt("pts").toString() } ?: "—",
                style = TextStyle(color = ColorProvider(AMBER), fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
