package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * One decoded photo per (path, version). Keyed by version so a changed photo
 * refetches.
 */
private object AvatarImages {
    val cache: SnapshotStateMap<String, ImageBitmap?> = mutableStateMapOf<String, ImageBitmap?>()

    /** null when the fetch or decode failed; the failure is cached as well. */
    suspend fun get(path: String, version: Double?): ImageBitmap? {
        // A null version still forms one fixed key per path.
        val key = "$path@$version"
        // Checks the key rather than the value, so a cached null failure returns without
        // refetching.
        if (cache.containsKey(key)) return cache[key]
        val image = ChatApi.bytes(path)?.let {
            runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull()
        }
        cache[key] = image
        return image
    }
}
