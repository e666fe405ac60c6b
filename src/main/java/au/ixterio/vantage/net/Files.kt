package au.ixterio.vantage.net

import java.io.File
import java.nio.file.StandardCopyOption

/** Reads/writes the app's data folder. On macOS, when VANTAGE_HOME is not set,
 *  reads fall back to the Mac app's "Library/Application Support/Vantage" folder
 *  for files this platform doesn't have yet. Reads never modify that folder. */
object Files {
    val isWindows = System.getProperty("os.name").lowercase().contains("win")
    val isMac = System.getProperty("os.name").lowercase().contains("mac")

    /** [isWindows], asked as a question. */
    @JvmName("runsOnWindows") fun isWindows(): Boolean = isWindows

    /** Resolved once and never re-read; created if missing.
     *  VANTAGE_HOME overrides; Windows uses %APPDATA%\Vantage (or the home folder
     *  when APPDATA is unset); elsewhere "Library/Application Support/Vantage for
     *  Windows (test)" under the home folder, kept apart from the Mac app's
     *  "Library/Application Support/Vantage" store. */
    val dir: File by lazy {
        val d = System.getenv("VANTAGE_HOME")?.let(::File) ?: when {
            isWindows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Vantage")
            else -> File(System.getProperty("user.home"), "Library/Application Support/Vantage for Windows (test)")
        }
        d.mkdirs()
        d
    }

    private val macVantage: File? get() =
        if (isMac && System.getenv("VANTAGE_HOME") == null)
            File(System.getProperty("user.home"), "Library/Application Support/Vantage") else null

    /** This platform's copy of [rel] first, else the Mac app's, else null. */
    fun find(rel: String): File? {
        val own = dir.resolve(rel)
        if (own.exists()) return own
        // The Mac app's folder is only consulted on macOS when VANTAGE_HOME is unset.
        return macVantage?.resolve(rel)?.takeIf { it.exists() }
    }

    /**
     * A read error returns null, the same as a missing file.
     */
    fun readText(rel: String): String? = find(rel)?.let { runCatching { it.readText().trim() }.getOrNull() }

    /** Previous-version rule: before an overwrite, keep the old value as `.prev`. */
    fun writeKeepingOld(f: File, text: String) {
        f.parentFile?.mkdirs()
        // Snapshot the old contents before writing, so `.prev` still holds them even if the write
        // below fails.
        if (f.exists()) java.nio.file.Files.copy(f.toPath(), File("${f.path}.prev").toPath(), StandardCopyOption.REPLACE_EXISTING)
        // Write to a sibling temp file and then move it over the target, so readers never see a
        // half-written file. The temp file sits in the same folder as the target.
        val tmp = File("${f.path}.tmp")
        tmp.writeText(text)
        java.nio.file.Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // First remove read access for everyone, then give the owner read and write access. This
        // is skipped on Windows, and any failure is ignored.
        if (!isWindows) runCatching { f.setReadable(false, false); f.setReadable(true, true); f.setWritable(true, true) }
    }

    fun writeBytes(f: File, bytes: ByteArray) {
        f.parentFile?.mkdirs()
        if (f.exists()) java.nio.file.Files.copy(f.toPath(), File("${f.path}.prev").toPath(), StandardCopyOption.REPLACE_EXISTING)
        // This writes in place with no temp file. `.prev` still keeps the prior bytes.
        f.writeBytes(bytes)
    }

    /** Move [f] out of the live structure into a "<stem>-removed-<epochSeconds>"
     *  sibling; never deletes. No-op when absent. */
    fun setAside(f: File) {
        if (!f.exists()) return
        val stamp = System.currentTimeMillis() / 1000
        // For example, "connection.json" becomes "connection-removed-<secs>.json" and "key"
        // becomes "key-removed-<secs>".
        val aside = if (f.name.contains('.'))
            "${f.name.substringBeforeLast('.')}-removed-$stamp.${f.name.substringAfterLast('.')}"
        else
            "${f.name}-removed-$stamp"
        f.renameTo(File(f.parentFile, aside))
    }
}
