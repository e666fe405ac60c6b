package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business

import kotlinx.serialization.json.buildJsonObject

// Ask to hang up the live call, and mark it ended if the request was accepted.
suspend fun liveCallHangup(b: Business, callId: String, hanging: MutableState<Boolean>, ended: MutableState<Boolean>, sure: MutableState<Boolean>) {
    hanging.value = true
    // ended changes only on an accepted request; the busy flag and confirmation clear either way.
    if (Phone.post(b, "calls/live/$callId/hangup", buildJsonObject { })) ended.value = true
    hanging.value = false
    sure.value = false
}
