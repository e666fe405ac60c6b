package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import org.jetbrains.skia.Image

/** Connector logos loaded from resources, cached by kind. */
object Logos {

    private val loaded = mutableMapOf<String, ImageBitmap?>()

    /** Connector kinds whose logo is drawn on a white plate. */
    val onWhite = setOf("revolut", "revolutcards", "up", "shopify", "klaviyo", "woocommerce", "lightspeed", "wix", "squarespace", "paypal", "afterpay", "whatsapp", "googledrive", "analytics", "openclaw", "gmail", "instagram", "facebook", "messenger", "slack", "teams", "telegram", "tiktok", "x", "threads", "wechat")

    /**
     * getOrPut treats a stored null as absent, so a missing or undecodable logo is looked up again
     * on every call.
     */
    fun image(kind: String): ImageBitmap? = loaded.getOrPut(kind) {
        // Some kinds share another kind's file.
        val file = when (kind) {
            "squareappointments" -> "square"
            "revolutcards" -> "revolut"
            else -> kind
        }
        val stream = Logos::class.java.classLoader.getResourceAsStream("connectors/$file.png")
        // use closes the stream. A decode failure gives null instead of throwing.
        stream?.use { runCatching { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }.getOrNull() }
    }
}
