package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection

@Composable
fun JobPage(b: Business, job: String) {
    // Keyed on job, so switching jobs clears the old result and source; a same-job reload keeps
    // the old result until the new one arrives.
    var got by remember(job) { mutableStateOf<BoxJobs.Got?>(null) }
    var source by remember(job) { mutableStateOf<String?>(null) }
    // Not keyed on job, so the round survives job changes.
    var round by remember { mutableStateOf(0) }
    // Null when no panel section matches the key.
    val section = PanelSection.entries.firstOrNull { it.raw == job }
    // Prefer the panel section's title; fall back to the job's name from the
    // loaded result, then to the raw job key.
    val jobName = section?.title ?: (got as? BoxJobs.Got.Ok)?.job?.name ?: job

    // Reload whenever the job, its source or the round changes.
    LaunchedEffect(job, source, round) {
        got = BoxJobs.load(b, job, source)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        JobContent(b, jobName, job, source, got, round
        )
    }
}
