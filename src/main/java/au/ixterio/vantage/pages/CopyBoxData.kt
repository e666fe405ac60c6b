package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxClient
import java.io.File
import java.time.LocalDate

/** Downloads the Box's data export into the user's Downloads folder and reports the outcome
 * through the given states: the saved file (or null), whether it failed, and that copying is done. */
internal suspend fun copyBoxData(
    business: Business?,
    copied: MutableState<File?>,
    failed: MutableState<Boolean>,
    copying: MutableState<Boolean>,
) {
    copied.value = Copier.copy(business)
    // Derived from copied, so it must follow it; copying is cleared last, once the outcome is
    // already in place.
    failed.value = copied.value == null
    copying.value = false
}

/** The Box's data export, saved into the user's Downloads folder; null when it did not come through. */
internal object Copier {
    // Any error, or a missing or non-200 response, ends up as a null file.
    suspend fun copy(business: Business?): File? = runCatching {
        val response = BoxClient.get("/export", 600L) ?: return@runCatching null
        val (code, bytes) = response
        if (code != 200) return@runCatching null
        val downloads = File(System.getProperty("user.home"), "Downloads")
        // If the folder cannot be made, writeBytes later throws and the export is reported as
        // failed.
        downloads.mkdirs()
        val base = business?.name ?: "Business"
        val name = "$base data ${LocalDate.now()}.zip"
        var dest = File(downloads, name)
        // Never overwrite an earlier export: prefix the name with the current Unix time instead.
        if (dest.exists()) dest = File(downloads, "${System.currentTimeMillis() / 1000} $name")
        dest.writeBytes(bytes)
        dest
    }.getOrNull()
}
