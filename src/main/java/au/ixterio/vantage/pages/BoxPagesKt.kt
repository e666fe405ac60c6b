/*
 * Keeps three remembered states (copy in progress, saved file, failure) that drive both the button
 * label and the messages shown beneath it, with the copy itself run in a coroutine.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch
import java.io.File

// Button that copies the business's data to Downloads, then shows where it went or that it failed.
@Composable
internal fun CopyData(b: Business?) {
    val copying = remember {
        mutableStateOf(false)
    }
    val copied = remember {
        mutableStateOf<File?>(null)
    }
    val failed = remember {
        mutableStateOf(false)
    }
    val scope = rememberCoroutineScope()
    Column(
        verticalArrangement = Arrangement.spacedBy(sdp(8f)),
    ) {
        PillButton(
            label = if (copying.value) "Copying…" else "Get a copy of your data",
            icon = "square.and.arrow.down",
            filled = !copying.value,
        ) {
            // Ignores taps while a copy is running, so only one copy runs at a time.
            if (copying.value) return@PillButton
            copying.value = true
            // Clearing the old result first removes any earlier success or failure message as soon
            // as a new copy starts.
            failed.value = false
            copied.value = null
            // This scope is tied to the composition, so leaving the screen cancels the copy.
            scope.launch {
                val file = Copier.copy(b)
                copied.value = file
                // A null file from Copier.copy is the only failure signal here.
                if (file == null) failed.value = true
                copying.value = false
            }
        }
        // The click handler is remembered per file and passes the file's parent folder to
        // KeySheet.open.
        copied.value?.let { file ->
            val open = remember(file) {
                { KeySheet.open(file.parentFile) }
            }
            T(
                "Saved to Downloads: ${file.name}",
                Look.inter(13f, W.Medium),
                Look.good,
                Modifier.press(onClick = open),
            )
        }
        if (failed.value) {
            T(
                "The copy did not come through. Check this device can reach your box, then try again.",
                Look.inter(13f, W.Medium),
                Look.bad,
            )
        }
    }
}
