package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.StateProject
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T

// Preview of how the task will read in Work: title, a summary line and the non-blank steps.
@Composable
private fun TaskPreview(
  steps: SnapshotStateList<String>,
  projects: List<StateProject>,
  startNow: MutableState<Boolean>,
  title: MutableState<String>,
  projectId: MutableState<Int?>,
) {
  // Steps are trimmed and blank ones dropped, so ["Draft", "  ", " Send "] shows as "Draft" and
  // "Send" and is counted as 2.
  val shown = steps.map { it.trim() }.filter { it.isNotEmpty() }
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Eyebrow("In Work it will read")
    Column(
      Modifier
        .fillMaxWidth()
        .background(Look.sunk, RoundedCornerShape(12.dp))
        .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The dot uses the live colour only when startNow is set.
        Box(
          Modifier
            .size(7.dp)
            .background(if (startNow.value) Look.live else Look.ink3, CircleShape)
        )
        // Only an exactly empty title gets the muted placeholder. A whitespace-only title is shown
        // as typed.
        T(
          title.value.ifEmpty { "The outcome" },
          Look.inter(14f, W.Semibold),
          if (title.value.isEmpty()) Look.ink3 else Look.ink,
        )
      }
      // Missing parts drop out via listOfNotNull: a project id with no match, or no steps. Project
      // "Site", two steps and startNow give "Site · 0 of 2 steps · running". The count always
      // starts at 0.
      T(
        listOfNotNull(
          projects.firstOrNull { it.id == projectId.value }?.name,
          if (shown.isEmpty()) null else "0 of ${shown.size} steps",
          if (startNow.value) "running" else "not started",
        ).joinToString(" \u00b7 "),
        Look.inter(12f),
        Look.ink3,
      )
      shown.forEach { st ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          SF("circle", 11f, Look.ink3)
          T(st, Look.inter(13f), Look.ink2)
        }
      }
    }
  }
}

// Picks the given project for the task.
private fun selectProject(p: StateProject, projectId: MutableState<Int?>) {
  projectId.value = p.id
}
