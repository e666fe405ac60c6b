package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Status chip: tinted background (neutral plate for Mute) with single-line bold text.
@Composable fun MSt(text: String, kind: MKind) {
    val c = when (kind) { MKind.Good -> Look.good; MKind.Warn -> Look.warn; MKind.Blue -> MS.blue; MKind.Bad -> Look.bad; MKind.Mute -> Look.ink3 }
    // Bad tints at 0.14 alpha and the other colours at 0.16; Mute skips tinting and sits on the
    // neutral plate.
    Box(Modifier.height(sdp(22f)).background(if (kind == MKind.Mute) MS.plate else c.copy(alpha = if (kind == MKind.Bad) 0.14f else 0.16f), RoundedCornerShape(sdp(6f))).padding(horizontal = sdp(8f)), contentAlignment = Alignment.Center) {
        // Text is held to one unwrapped line so it stays within the fixed 22-unit height.
        T(text, Look.inter(12f, W.Bold), c, maxLines = 1, softWrap = false)
    }
}

// Up to two uppercase initials from the words of a name ("?" when the name is null).
fun mInitials(n: String?): String = (n ?: "?").replace("&", "").split(" ").filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().toString() }.uppercase()

// Round avatar: shows `icon` when given, otherwise the initials of `name`.
@Composable fun MAv(name: String?, size: Float = 30f, onSheet: Boolean = false, icon: String? = null) {
    Box(Modifier.size(sdp(size)).background(if (onSheet) Look.sheet else MS.plate, CircleShape), contentAlignment = Alignment.Center) {
        // A given icon wins over the name. Initials use 13-point text only above size 34, and a
        // blank name shows no letters.
        if (icon != null) SF(icon, 11f * s, Look.ink2)
        else T(mInitials(name), Look.inter(if (size > 34f) 13f else 11.5f, W.Bold), Look.ink2, maxLines = 1)
    }
}
