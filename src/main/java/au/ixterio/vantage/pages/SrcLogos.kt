package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

// Connector logos read from the `connectors/<kind>.png` resources and cached once
// decoded; null when the resource is missing or cannot be decoded.
internal object SrcLogos {
    private val cache = LinkedHashMap<String, ImageBitmap?>()
    /**
     * getOrPut treats a stored null as absent, so a missing or undecodable logo is looked up again
     * on every call.
     */
    fun image(kind: String): ImageBitmap? = cache.getOrPut(kind) {
        SrcLogos::class.java.classLoader.getResourceAsStream("connectors/$kind.png")
            ?.use { runCatching { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }.getOrNull() }
    }
}
