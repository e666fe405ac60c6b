package au.ixterio.vantage.pages

import java.text.Normalizer

/** Lowercase letters and digits of a name, a hyphen where other characters stood between them,
 *  at most 32 characters. An empty name has no slug. */
object AgentSlug {
    fun of(name: String): String {
        val kept = StringBuilder()
        var gap = false
        Normalizer.normalize(name.lowercase(), Normalizer.Form.NFKD).forEach { ch ->
            // Accents split off by NFKD are dropped, not treated as a gap.
            if (Character.getType(ch) == Character.NON_SPACING_MARK.toInt()) return@forEach
            if (ch in 'a'..'z' || ch in '0'..'9') {
                // A hyphen is written only when a kept character follows a gap after something
                // kept, so "  Élan--Bot! " gives "elan-bot".
                if (gap && kept.isNotEmpty()) kept.append('-')
                gap = false
                kept.append(ch)
            } else {
                gap = true
            }
        }
        return kept.toString().take(32)
    }
}
