package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Two-column form page: fields on the left, an optional aside on the right, with the
// Save/Cancel(/remove) actions in the top bar.

@Composable
fun FormPage(
  title: String,
  about: String,
  saveTitle: String,
  problem: String?,
  busy: Boolean,
  save: () -> Unit,
  cancel: () -> Unit,
  remove: Pair<String, () -> Unit>? = null,
  aside: (@Composable () -> Unit)? = null,
  hidesCancel: Boolean = false,
  fields: @Composable ColumnScope.() -> Unit,
) {
  // An empty about is passed on as null.
  PageTop(title, about.ifEmpty { null }) {
    remove?.let { (name, run) -> PageButton(name, "archivebox") { run() } }
    if (!hidesCancel) PageButton("Cancel") { cancel() }
    // Taps on the save button are ignored while a save is in progress.
    PageButton(if (busy) "Saving…" else saveTitle, "checkmark", true, remember(busy, save) { { if (!busy) save() } })
  }
  // Shown only for a non-null problem; an empty string still adds its top padding.
  problem?.let { T(it, Look.inter(13.5f, W.Semibold), Look.bad, Modifier.padding(top = sdp(14f))) }
  Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
    // Both children weigh 1f, so the fields get at most half the row after the 40 sdp gap, capped
    // at 600 sdp.
    Column(Modifier.widthIn(max = sdp(600f)).weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(16f)), content = fields)
    // The box is laid out even without an aside, so the fields column keeps the same share of the
    // row either way.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      aside?.invoke()
    }
  }
}
