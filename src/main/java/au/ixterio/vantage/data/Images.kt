package au.ixterio.vantage.data

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import au.ixterio.vantage.net.Marks
import org.jetbrains.skia.Image

/** Load once, show many times. Keyed by agent id; the faces panel forgets
 * the one that changed. */
object Images {
    /**
     * A stored null counts as absent to getOrPut, which is what makes failed lookups retry.
     */
    private val cache = mutableMapOf<String, ImageBitmap?>()

    /** Drops the cached picture so the next call decodes it again. */
    fun forget(id: String) { cache.remove(id) }

    /** An Agent's face from the marks directory, or null when there is none
     * to show. A null result is looked up again on the next call. */
    fun mark(id: String): ImageBitmap? = cache.getOrPut(id) {
        // This id skips Marks; a missing resource gives null and is retried on every call.
        if (id == "ixterio") {
            // The bundled mark, no network needed.
            Images::class.java.classLoader
                .getResourceAsStream("img/ixterio-mark.png")
                ?.use { Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
        } else {
            // Missing or unreadable marks give null, so a face that appears
            // later is found without the panel forgetting anyone.
            Marks.file(id)?.let { runCatching {
                Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
            }.getOrNull() }
        }
    }
}
