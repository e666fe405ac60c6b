package au.ixterio.vantage.pages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat

/** A named agent's picture. [Letter] uploads nothing. [Icon] carries no bytes of its own and is
 *  rasterised with [IconFace] from [index] and the seed. [Photo] carries its own JPEG bytes. */
sealed class AgentPicture {
    object Letter : AgentPicture()
    class Icon(val index: Int) : AgentPicture()
    class Photo(val jpeg: ByteArray) : AgentPicture()

    /** The picture as JPEG bytes, or null for [Letter] or when rendering fails. */
    fun jpeg(seed: String): ByteArray? = when (val pic = this) {
        Letter -> null
        is Photo -> pic.jpeg
        is Icon -> runCatching {
            // Renders a 384 by 384 square at density 1, so one unit in the icon is one pixel.
            val scene = ImageComposeScene(384, 384, Density(1f)) { IconFace(pic.index, seed, 384f, false) }
            val image = scene.render()
            scene.close()
            // Quality 90. A null encoding or any exception while rendering gives null, as for
            // Letter.
            image.encodeToData(EncodedImageFormat.JPEG, 90)?.bytes
        }.getOrNull()
    }
}
