/*
 * Holds ready-made composable lambdas for a widget: a centered, muted message for when no next
 * match is scheduled, and an empty slot.
 */
package com.lornenor.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal object ComposableSingletonsMoonLeagueWidgetKt {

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
     * Renders nothing, so it can fill a content slot that should stay blank.
     */
    internal val empty: @Composable () -> Unit = {}
}
