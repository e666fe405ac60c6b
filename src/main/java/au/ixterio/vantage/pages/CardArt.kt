package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.PathParser
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Shared card artwork: vector paths and noise textures, each built once on first use.
 */
internal object CardArt {
    /**
     * Parses SVG path data; each path below is parsed once, on first read, and then reused.
     */
    private fun path(d: String): Path = PathParser().parsePathString(d).toPath()

    /** The chip's engraved contact lines. */
    val chipLines: Path by lazy { path("M0 12h13a3 3 0 0 1 3 3v4a3 3 0 0 1-3 3H0M44 12H31a3 3 0 0 0-3 3v4a3 3 0 0 0 3 3h13M16 17h12M22 0v12M22 22v12") }

    /** Contactless symbol: three nested arcs. */
    val waves: Path by lazy { path("M3 9.2a5.5 5.5 0 0 1 0 5.6M7.6 6.2a10 10 0 0 1 0 11.6M12.2 3.2a14.5 14.5 0 0 1 0 17.6") }

    /** A square noise tile from a fixed-seed xorshift, so it is the same on every run.
     *  Each pixel's alpha is random; its colour is black, or white (premultiplied) when [light]. */
    private fun grain(light: Boolean): ImageBitmap {
        // 220 x 220 pixels at 4 bytes each makes 193,600 bytes.
        val side = 220
        val px = ByteArray(side * side * 4)
        // The seed must be nonzero, because a zero xorshift state stays zero forever.
        var s = 0x9E3779B9.toInt()
        for (i in 0 until side * side) {
            s = s xor (s shl 13); s = s xor (s ushr 17); s = s xor (s shl 5)
            // The top byte is 0..255, so alpha is 0..127 and the grain is never more than half
            // opaque.
            val a = (s ushr 24).toInt() / 2                       // alpha from the top byte, halved
            val v = if (light) a else 0
            // With premultiplied alpha, white means every channel equals alpha; black is all zero.
            px[i * 4] = v.toByte(); px[i * 4 + 1] = v.toByte()
            px[i * 4 + 2] = v.toByte(); px[i * 4 + 3] = a.toByte()
        }
        val info = ImageInfo(side, side, ColorType.RGBA_8888, ColorAlphaType.PREMUL)
        // Each row is 220 * 4 = 880 bytes.
        return Image.makeRaster(info, px, side * 4).toComposeImageBitmap()
    }

    val darkGrain: ImageBitmap by lazy { grain(false) }   // black grain
    val lightGrain: ImageBitmap by lazy { grain(true) }   // white grain
}
