/*
 * Holds the large widget's fixed pieces as composable lambdas stored in object fields, each
 * created once when the object is first used. Most are single status lines in the MUTED color,
 * shown in place of data when no team is set, nothing has loaded, no next match exists or the
 * standings are missing. One is an AMBER glyph. Another lays out the standings header, where "#"
 * gets 16 dp, the team name takes the remaining width through defaultWeight, and PJ, DG and PTS
 * get 24, 28 and 28 dp right-aligned, so table rows need the same widths to line up. None reads
 * state, so their output never changes between compositions.
 */
package com.lornenor.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal object ComposableSingletonsMoonLeagueWidgetLargeKt {

    /**
     * Asks the user to set up a team in the app. It uses 13 sp like the no-data line, so both
     * empty states match.
     */
    internal val configureTeamHint: @Composable () -> Unit = {
        Text(
            "Configura tu equipo en la app",
            style = TextStyle(
                color = ColorProvider(MUTED),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        )
    }

    internal val noDataYet: @Composable () -> Unit = {
        Text(
            "Sin datos a\u00fan \u2014 revisa tu conexi\u00f3n",
            style = TextStyle(
                color = ColorProvider(MUTED),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        )
    }

    /**
     * Bold and in AMBER rather than MUTED, so it stands out against the muted status texts.
     */
    internal val refreshGlyph: @Composable () -> Unit = {
        Text(
            "\u27f3",
            style = TextStyle(
                color = ColorProvider(AMBER),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }

    /**
     * Same text and style as noNextMatch in the standard widget's object, so a wording change in
     * one should be made in the other.
     */
    internal val noNextMatch: @Composable () -> Unit = {
        Text(
            "Sin pr\u00f3ximo partido programado",
            style = TextStyle(
                color = ColorProvider(MUTED),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        )
    }

    /**
     * Smaller at 11 sp. It sets no textAlign, so it keeps the default alignment instead of
     * centering like the other messages.
     */
    internal val standingsUnavailable: @Composable () -> Unit = {
        Text(
            "Tabla no disponible a\u00fan",
            style = TextStyle(
                color = ColorProvider(MUTED),
                fontSize = 11.sp
            )
        )
    }

    // Header row of the standings table
    internal val standingsHeader: @Composable RowScope.() -> Unit = {
        Text(
            "#",
            modifier = GlanceModifier.width(16.dp),
            style = TextStyle(color = ColorProvider(MUTED), fontSize = 8.sp)
        )
        Text(
            "EQUIPO",
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = ColorProvider(MUTED), fontSize = 8.sp)
        )
        Text(
            "PJ",
            modifier = GlanceModifier.width(24.dp),
            style = TextStyle(color = ColorProvider(MUTED), fontSize = 8.sp, textAlign = TextAlign.End)
        )
        Text(
            "DG",
            modifier = GlanceModifier.width(28.dp),
            style = TextStyle(color = ColorProvider(MUTED), fontSize = 8.sp, textAlign = TextAlign.End)
        )
        Text(
            "PTS",
            modifier = GlanceModifier.width(28.dp),
            style = TextStyle(color = ColorProvider(MUTED), fontSize = 8.sp, textAlign = TextAlign.End)
        )
    }
}
