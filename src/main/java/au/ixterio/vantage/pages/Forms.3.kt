package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.ui.Eyebrow

// Stacks an eyebrow label above a house field.
@Composable
fun LabelledField(
  label: String,
  hint: String,
  text: String,
  set: (String) -> Unit,
  modifier: Modifier = Modifier,
  onSubmit: () -> Unit = {},
) = Column(
  modifier = modifier,
  verticalArrangement = Arrangement.spacedBy(5.dp),
  horizontalAlignment = Alignment.Start,
) {
  // Declared first so the label renders above the field.
  Eyebrow(label)
  // The caller's modifier goes to the column, not the field; onSubmit does nothing unless passed.
  HouseField(hint = hint, text = text, set = set, onSubmit = onSubmit)
}
