/*
 * Sends up to four actions in this order. Each is skipped if its part of u is null or an earlier
 * step failed, and went counts the ones that landed. The result is then reported through flash and
 * recorded in undo, said and warning. spend is cleared and round is bumped on every outcome.
 */
package au.ixterio.vantage.pages

// Puts a card back the way it was before a save: name, purpose, controls and
// cap, one at a time, stopping at the first step that fails.
internal suspend fun CS.undoSave(u: CS.Undo, c: AirwallexCards.Card) {
    var went = 0                                        // how many landed, for the words
    var bad: String? = null
    var note: String? = null
    if (u.name != null) when (val r = AirwallexCards.act("rename", mapOf("card" to c.id, "name" to u.name), c.src)) {
        is AirwallexCards.Answer.Ok -> went++
        is AirwallexCards.Answer.No -> bad = r.message }
    if (bad == null && u.purpose != null) when (val r = AirwallexCards.act("purpose", mapOf("card" to c.id, "purpose" to u.purpose), c.src)) {
        is AirwallexCards.Answer.Ok -> if (r.value.problem != null) bad = r.value.problem else went++
        is AirwallexCards.Answer.No -> bad = r.message }
    if (bad == null && u.controls != null) when (val r = AirwallexCards.act("controls", mapOf("card" to c.id), c.src, mapOf("controls" to u.controls))) {
        is AirwallexCards.Answer.Ok -> { went++; note = r.value.problem }
        is AirwallexCards.Answer.No -> bad = r.message }
    if (bad == null && u.cap != null) when (val r = AirwallexCards.act("limit", u.cap, c.src)) {
        is AirwallexCards.Answer.Ok -> { went++; note = note ?: r.value.problem }
        is AirwallexCards.Answer.No -> bad = r.message }
    busy = false
    when {
        // If rename landed and then purpose failed, went is 1. The undo entry is dropped and the
        // message shows the failure after the prefix.
        bad != null && went > 0 -> { undo.remove(c.id); said.remove(c.id)
            flash("Part of it was put back. Then: $bad") }
        bad != null             -> flash(bad!!)
        else -> { undo.remove(c.id)
            when {
                note != null -> { warning[c.id] = note!!; said.remove(c.id); flash(note!!) }
                else -> {
                    val line = if (u.perStays)
                        "The cap is back as it was. The limit on each charge stays: take it off in ${AirwallexCards.nameOf(c.src)}."
                    else "Put back the way it was."
                    warning.remove(c.id); said[c.id] = line; flash(line) }
            } }
    }
    spend.clear(); round++
}
