package au.ixterio.vantage.pages

import androidx.compose.ui.text.AnnotatedString

// A display block of a parsed email: a paragraph (optionally a heading), a bullet item, or a
// horizontal rule.

sealed class EmailBlock {
  class Para(val text: AnnotatedString, val heading: Boolean = false) : EmailBlock()
  class Bullet(val text: AnnotatedString) : EmailBlock()
  /**
   * Carries no data, so one shared object serves every horizontal rule.
   */
  object Rule : EmailBlock()
}
