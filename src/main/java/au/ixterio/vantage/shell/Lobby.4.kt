package au.ixterio.vantage.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.data.Images
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Painted
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s

/// A business's mark: its image when available, else its initials on its accent colour.
@Composable fun BBusinessMark(b: Business, size: Float = 44f, scaled: Boolean = true) {
    // Unscaled marks use size directly in dp.
    val sz = if (scaled) size * s else size
    val img = Images.mark(b.id)
    if (img != null) {
        // Fill the mark for squarish sources; inset wide (or tall) ones by a tenth of the size.
        val wide = img.width > img.height * 1.25f || img.height > img.width * 1.25f
        // For sz 44, a 300×200 image (ratio 1.5) gets 4.4 dp padding; a 220×200 one fills.
        val inset = if (wide) (sz * 0.1f).dp else 0.dp
        Image(
            bitmap = img, contentDescription = null, contentScale = ContentScale.Fit,
            // Clipped to a rounded square with a white backing behind the artwork.
            modifier = Modifier.size(sz.dp).clip(RoundedCornerShape((sz * 0.22f).dp)).background(Color.White).padding(inset),
            filterQuality = FilterQuality.High
        )
    } else {
        // A business with no theme falls back to the house theme.
        val p = Painted.belvedere(b.theme ?: Theme.house, AppSettings.dark)
        // Runs of non-letters separate words, so digits and punctuation never appear in the
        // initials, and a leading separator's empty piece is filtered out. "St. Kilda 24/7" gives
        // "SK".
        val letters = b.name.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().toString().uppercase() }
        Box(Modifier.size(sz.dp).background(p.accent, RoundedCornerShape((sz * 0.28f).dp)), Alignment.Center) {
            // A name with no letters yields empty initials, shown as "?".
            T(letters.ifEmpty { "?" }, TextStyle(fontSize = (sz * 0.4f).sp, fontWeight = FontWeight.SemiBold), p.onAccent)
        }
    }
}
