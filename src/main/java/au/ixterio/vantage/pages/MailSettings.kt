package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import kotlinx.serialization.json.JsonObject

/**
 * A null or unrecognised provider falls back to a generic phrase.
 */
private fun providerName(p: String?): String = when (p) {
    "gmail" -> "Gmail"; "microsoft" -> "Microsoft 365"; "icloud" -> "iCloud Mail"; else -> "your email"
}

private fun kind(a: JsonObject, main: String?): String {
    val addr = str(a, "address"); val mbx = str(a, "mailbox"); val route = str(a, "route")
    return when {
        // Checked first, so an account with a mailbox reads as Imported even when its address is
        // the main one or it routes through Resend.
        mbx != null -> "Imported"
        // When both the address and main are null they compare equal, so the account is labelled
        // as the main inbox.
        addr == main -> if (route == "resend") "Main inbox · sends through Resend" else "Main inbox"
        route == "resend" -> "Into the main inbox · sends through Resend"
        else -> "Into the main inbox"
    }
}

@Composable private fun SetLink(title: String, color: androidx.compose.ui.graphics.Color = Look.ink2, onClick: () -> Unit) =
    T(title, Look.inter(12.5f, W.Semibold), color, Modifier.press(onClick = onClick), maxLines = 1, softWrap = false)

@Composable private fun Boxed(label: String, hint: String, text: String, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Eyebrow(label)
        Box(
            Modifier.fillMaxWidth().heightIn(min = 36.dp).background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint shows only while the text is empty and acts as a placeholder. The field is
            // drawn after it in the same Box, so the field stays on top and takes input.
            if (text.isEmpty()) T(hint, Look.inter(13.5f), Look.ink3, maxLines = 1)
            BasicTextField(text, set, Modifier.fillMaxWidth(), textStyle = Look.inter(13.5f, color = Look.ink),
                singleLine = true, cursorBrush = SolidColor(Look.accent2))
        }
    }
}
