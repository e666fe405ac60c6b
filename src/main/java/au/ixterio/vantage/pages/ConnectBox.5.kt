package au.ixterio.vantage.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

//  Connect-step labels.

private val CONNECT_STEPS = listOf(
    "Reaching the phone box",
    "Checking its identity",
    "Sending Wi-Fi credentials",
    "Joining the capture network",
)

//  Connect step indicator — the vertical list of done check / active spinner
//  / pending ring steps, with the first step carrying the target address.
