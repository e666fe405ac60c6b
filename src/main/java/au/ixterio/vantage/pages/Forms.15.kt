/*
 * Lays out the body of a project form as a lambda run inside the caller's ColumnScope. Each value
 * is read from, and each edit written back to, one of the three MutableState holders the caller
 * passes in. The name uses LabelledField, the purpose uses a bare BasicTextField with a hint drawn
 * beneath it, and the client is picked from a row of chips.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T

// Body of the project form: its name, what it is for, and an optional client.
@Composable
private fun projectFormContent(
    clients: List<Account>,
    nameState: MutableState<String>,
    aboutState: MutableState<String>,
    clientState: MutableState<Account?>,
): @Composable ColumnScope.() -> Unit = {
    LabelledField(
        "Its name",
        "",
        nameState.value,
        { nameState.value = it },
    )

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The weighted spacer pushes the "optional" tag to the right edge of the row.
        Row { Eyebrow("What it is for"); Spacer(Modifier.weight(1f)); T("optional", Look.inter(11.5f), Look.ink3) }
        Box(
            modifier = Modifier.fillMaxWidth().height(96.dp).background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 13.dp, vertical = 9.dp)
        ) {
            // The hint sits under the text field in the same Box and is drawn only while the text
            // is empty, so it disappears on the first typed character.
            if (aboutState.value.isEmpty()) T("New pages for the spring range, live before the school holidays.", Look.inter(13.5f), Look.ink3)
            // The field fills the padded box, so typed text lands where the hint was, in the same
            // 13.5 size.
            BasicTextField(aboutState.value, { aboutState.value = it }, Modifier.fillMaxSize(), textStyle = Look.inter(13.5f, color = Look.ink), cursorBrush = SolidColor(Look.accent2))
        }
        T("Agents read this too.", Look.inter(11.5f), Look.ink3)
    }

    if (clients.isNotEmpty()) {
        // With no clients the whole section is left out, and clientState keeps whatever value the
        // caller gave it.
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row { Eyebrow("For a client"); Spacer(Modifier.weight(1f)); T("optional", Look.inter(11.5f), Look.ink3) }
            // A null is put first so that "None" is the leading chip and clearing the choice works
            // like any other pick; clients A and B give the chips None, A, B.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf<Account?>(null) + clients).forEach { c ->
                    val label = c?.org ?: "None"
                    // A chip is highlighted when it equals the stored value, so null lights the
                    // None chip, and two accounts that compare equal would light together.
                    val hot = (clientState.value == c)
                    Box(
                        modifier = Modifier.clip(CircleShape)
                            .background(if (hot) Look.ink else Look.surface)
                            .border(1.dp, if (hot) Look.ink else Look.rule2, CircleShape)
                            .clickable { clientState.value = c }.padding(horizontal = 11.dp, vertical = 6.dp)
                    ) { T(label, Look.inter(11.5f), if (hot) Look.page else Look.ink2) }
                }
            }
        }
    }
}
