/*
 * Holds the small widget's fixed pieces as composable lambdas: a brand row and a muted fallback
 * line for when no matches have been played.
 */
package com.lornenor.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.lornenor.app.R

internal object ComposableSingletonsMoonLeagueWidgetSmallKt {

    /**
     * Shows the 16 dp launcher icon, a 5 dp gap, then the two brand words in CHALK and AMBER at 11
     * sp bold. The trailing space inside the first string is the only gap between the words. The
     * icon's contentDescription is null, so accessibility services treat it as decorative and the
     * text carries the name.
     */
    internal val brandRow: @Composable RowScope.() -> Unit = {
        Image(
            provider = ImageProvider(R.mipmap.ic_launcher),
            contentDescription = null,
            modifier = GlanceModifier.size(16.dp)
        )
        Spacer(GlanceModifier.width(5.dp))
        Text(
            "MOON ",
            style = TextStyle(
                color = ColorProvider(CHALK),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            "LEAGUE",
            style = TextStyle(
                color = ColorProvider(AMBER),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }

    /**
     * Centered at 11 sp, matching the brand row's size.
     */
    internal val noMatchesPlayed: @Composable () -> Unit = {
        Text(
            "Sin partidos jugados",
            style = TextStyle(
                color = ColorProvider(MUTED),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
