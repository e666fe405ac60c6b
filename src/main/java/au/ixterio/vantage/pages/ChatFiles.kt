package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import au.ixterio.vantage.net.Files
import java.io.File
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk cache for chat attachments, stored under `chat-files/<id>/<name>` in the app's files
 * directory. [ready] maps attachment ids to files already known to be on disk.
 */
internal object ChatFiles {
    val ready: SnapshotStateMap<String, File> = mutableStateMapOf()
    /**
     * Synchronized because warm can run on several threads at once; the ids in it are downloads in
     * flight.
     */
    private val fetching = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Keep the original filename, but never trust it as a path. */
    private fun safe(name: String): String {
        // "../a:b" becomes "..-a-b", then "-a-b" once leading dots go; a blank result becomes
        // "file".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "-").trimStart('.').ifBlank { "file" }
        return cleaned.take(120)
    }

    private fun place(f: Att) = File(Files.dir, "chat-files/${f.id}/${safe(f.name)}")

    /** True when [file] resolves to a location inside the `chat-files` folder. */
    private fun inCache(file: File): Boolean = runCatching {
        val base = File(Files.dir, "chat-files").toPath().toAbsolutePath().normalize()
        val p = file.toPath().toAbsolutePath().normalize()
        // The folder itself does not count as a cached file.
        p.startsWith(base) && p != base
    }.getOrDefault(false)

    fun cached(f: Att): File? {
        if (f.id.isEmpty()) return null
        // A remembered file can vanish from disk, so it is checked again before use.
        ready[f.id]?.let { if (it.isFile) return it }
        // Empty files count as not cached.
        val onDisk = place(f).takeIf { inCache(it) && it.isFile && it.length() > 0 } ?: return null
        ready[f.id] = onDisk
        return onDisk
    }

    /** Write via a unique sibling and then move it into place, so a half-written file is never
     *  the one served from the cache. Returns null when anything fails. */
    internal fun keep(f: Att, bytes: ByteArray): File? = runCatching {
        val out = place(f)
        if (!inCache(out)) return@runCatching null
        if (!out.isFile) {
            out.parentFile?.mkdirs()
            // A random part name keeps two writers of the same id from sharing a temp file.
            val part = File("${out.path}.${UUID.randomUUID()}.part")
            part.writeBytes(bytes)
            // The move has no replace option, so it fails when another writer placed the file
            // first.
            if (!runCatching { java.nio.file.Files.move(part.toPath(), out.toPath()) }.isSuccess)
                part.renameTo(File("${part.path}.unused"))
        }
        // Returns the file whether this call or another writer placed it.
        out.takeIf { it.isFile }
    }.getOrNull()

    /** The attachment's bytes: from the disk cache if present, else downloaded and then kept. */
    suspend fun bytes(f: Att): ByteArray? {
        withContext(Dispatchers.IO) { cached(f)?.let { runCatching { it.readBytes() }.getOrNull() } }?.let { return it }
        val fetched = ChatApi.bytes("uploads/${f.id}") ?: return null
        // Without an id there is no place on disk, so the bytes are returned uncached.
        if (f.id.isEmpty()) return fetched
        withContext(Dispatchers.IO) { keep(f, fetched) }?.let { ready[f.id] = it }
        return fetched
    }

    /** Fetches an attachment into the cache ahead of time; skips ones already cached or in flight. */
    suspend fun warm(f: Att) {
        // add returns false when this id is already being fetched.
        if (f.id.isEmpty() || cached(f) != null || !fetching.add(f.id)) return
        // Removed even on failure or cancellation, so a later warm can retry.
        try { bytes(f) } finally { fetching -= f.id }
    }
}
