/*
 * Loads connector logos from PNG resources and draws them as rounded tiles. image maps a kind to a
 * file and keeps the decoded bitmap in a map. ConnectorLogo remembers that result per kind and
 * picks a white plate, a transparent backing or a lettered tile.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

import org.jetbrains.skia.Image as SkiaImage

/** Connector logos loaded from resources, cached by kind. */
object Logos {

    private val loaded = mutableMapOf<String, ImageBitmap?>()

    /** Connector kinds whose logo is drawn on a white plate. */
    val onWhite = setOf("revolut", "revolutcards", "up", "shopify", "klaviyo", "woocommerce", "lightspeed", "wix", "squarespace", "paypal", "afterpay", "whatsapp", "googledrive", "analytics", "openclaw", "gmail", "instagram", "facebook", "messenger", "slack", "teams", "telegram", "tiktok", "x", "threads", "wechat")

    /**
     * getOrPut treats a stored null as absent, so a missing logo is looked up again on each call.
     */
    fun image(kind: String): ImageBitmap? = loaded.getOrPut(kind) {
        // Two kinds share another kind's file, so revolutcards reads connectors/revolut.png.
        val file = when (kind) {
            "squareappointments" -> "square"
            "revolutcards" -> "revolut"
            else -> kind
        }
        val stream = Logos::class.java.classLoader.getResourceAsStream("connectors/$file.png")
        // A missing resource and a failed decode both give null, and use closes the stream.
        stream?.use { runCatching { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }.getOrNull() }
    }
}

/**
 * A connector's logo at [size], on a white plate for the kinds in [Logos.onWhite]. A kind with no
 * logo shows its first letter on a plain tile.
 */
@Composable
fun ConnectorLogo(kind: String, size: Dp) {
    val img = remember(kind) { Logos.image(kind) }
    val shape = RoundedCornerShape(size * 0.24f)
    Box(
        Modifier.size(size).clip(shape)
            .background(if (img == null) Look.rule else if (kind in Logos.onWhite) Color.White else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) {
            // On a white plate the logo shrinks to 72%, so 28.8dp on a 40dp tile, which leaves a
            // margin; other logos fill the tile.
            Image(img, kind, Modifier.size(if (kind in Logos.onWhite) size * 0.72f else size))
        } else {
            // The fallback letter is sized at 45% of the dp value, so 18 for 40dp; an empty kind
            // shows no letter.
            T(kind.take(1).uppercase(), Look.inter(size.value * 0.45f, W.Bold), Look.ink2)
        }
    }
}
