package au.ixterio.vantage.pages

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import au.ixterio.vantage.net.BoxSignIn

// Shows the key in groups, either as typed or masked per character.
internal class GroupedKey(val show: Boolean) : VisualTransformation {
        override fun filter(text: AnnotatedString): TransformedText {
            val digits = text.text
            // Masking keeps one dot per character, so the same offset mapping fits both modes.
            val grouped = BoxSignIn.grouped(if (show) digits else "•".repeat(digits.length))
            // Every group of four characters is followed by one separator.
            val map = object : OffsetMapping {
                // Offset 4 stays 4, before the separator; offset 5 becomes 6, past it.
                override fun originalToTransformed(offset: Int) =
                    (offset + if (offset > 0) (offset - 1) / 4 else 0).coerceAtMost(grouped.length)
                // Transformed 5 maps back to 4 and 10 to 8, clamped to the typed length.
                override fun transformedToOriginal(offset: Int) =
                    (offset - offset / 5).coerceIn(0, digits.length)
            }
            return TransformedText(AnnotatedString(grouped), map)
        }
    }
