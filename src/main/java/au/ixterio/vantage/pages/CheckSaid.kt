package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

/** A verdict on one check: icon, tint, headline and body. */
internal data class CheckSaid(
    val icon: String,
    val tint: Color,
    val head: String,
    val body: String,
)
