package au.ixterio.vantage.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.sdp

// Draws a tool's logo image when one is bundled, or otherwise a coloured icon on a tile.
@Composable
fun SetupToolMark(kind: String, size: Float) {
    val sp = sdp(size)
    // Corner radius is 28% of the tile side, so the rounding keeps its proportion at any size.
    val shape = RoundedCornerShape(sp * 0.28f)

    // Bundled logo for this tool, decoded from the class path; null when none is bundled.
    val img = remember(kind) {
        // Keyed on kind, so each logo is read and decoded once per kind rather than on every
        // recomposition; use closes the stream after reading.
        SetupToolMarkCache::class.java.classLoader.getResourceAsStream("img/tools/$kind.png")
            ?.use { org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }
    if (img != null) {
        // Logos listed here get a white plate with a thin border and a margin;
        // the rest are drawn as-is on a transparent tile.
        val plated = kind in setOf(
            "shopify", "klaviyo", "woocommerce", "lightspeed", "wix", "squarespace",
            "paypal", "afterpay", "whatsapp", "googledrive", "analytics", "openclaw", "gmail",
        )
        Box(
            Modifier.size(sp).clip(shape).background(if (plated) Color.White else Color.Transparent)
                .then(if (plated) Modifier.border(1.dp, Color.Black.copy(alpha = 0.08f), shape) else Modifier)
                .padding(if (plated) sp * 0.18f else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Return here so a bundled logo is never drawn together with the fallback tile.
        return
    }

    // No bundled logo: a symbol on a coloured tile.
    val (symbol, tint) = when (kind) {
        "clicksend" -> "megaphone.fill" to Color(0.11f, 0.49f, 0.84f)
        "analytics" -> "chart.bar.fill" to Color(0.89f, 0.45f, 0.00f)
        "icloud" -> "icloud.fill" to Color(0.25f, 0.55f, 0.95f)
        "outlook" -> "envelope.badge.fill" to Color(0.00f, 0.47f, 0.83f)
        "mailchimp" -> "envelope.fill" to Color(0.13f, 0.13f, 0.13f)
        "gmail" -> "envelope.fill" to Color(0.86f, 0.27f, 0.22f)
        else -> "link" to Look.accent2
    }
    Box(Modifier.size(sp).background(tint, shape), contentAlignment = Alignment.Center) {
        // Icon is 0.336 of size; size 40 gives 13.44.
        BoxIcon(symbol, size * 0.42f / 1.25f, Color.White)
    }
}
