package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object MoneySend {
    /**
     * How often a scheduled pay repeats (`every`), until when (`until`) and
     * how many payments in all (`count`). Any of them may be missing.
     */
    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    // What one of the user's own accounts can send from, and how much it holds.
    class Own(val id: String, val name: String, val currency: String, val balance: Double)

    /**
     * Carries out an action through the connector, or on the sample data in
     * sample mode. When no answer comes back, the outcome is reported as
     * unknown rather than failed: the action may already have gone through.
     */
    suspend fun act(
        kind: String,
        tool: String,
        name: String,
        body: Map<String, String>,
        path: String? = null,
    ): Answer<Done> {
        if (sample) {
            delay(550)
            // The sample step "nokey" answers as a refused key.
            if (step == "nokey") {
                return Answer.No(plain("key-refused", null, kind, tool))
            }
            // Change a sample scheduled payment the way the server would.
            if (path != null && path.startsWith("schedules/")) {
                // "schedules/abc/pause" gives id "abc" and action "pause". Any last segment other
                // than pause, resume or skip cancels, including "schedules/abc" with no action.
                val id = path.split("/").getOrNull(1).orEmpty()
                val i = Sample.schedules.indexOfFirst { it.id == id }
                if (i < 0) return Answer.No("That scheduled payment isn't there any more.")
                val s = Sample.schedules[i]
                when (path.substringAfterLast("/")) {
                    "pause" -> {
                        Sample.schedules[i] = actWith(s, paused = true)
                        return Answer.Ok(Done("paused", id, null, "Paused. Nothing is paid until you resume it.", null))
                    }
                    "resume" -> {
                        // Resuming also drops any pending skip.
                        Sample.schedules[i] = actWith(s, paused = false, skipping = null)
                        // The message uses the date read before the change.
                        return Answer.Ok(Done("resumed", id, null, "Resumed. Next payment ${day(s.next)}.", null))
                    }
                    "skip" -> {
                        // Only the next date is skipped; the date itself stays as next.
                        Sample.schedules[i] = actWith(s, skipping = s.next)
                        return Answer.Ok(Done("skipped", id, null, "Skipping ${day(s.next)}. The one after keeps its date.", null))
                    }
                    else -> {
                        Sample.schedules.removeAt(i)
                        return Answer.Ok(Done("cancelled", id, null, "Stopped. Nothing more will be paid.", null))
                    }
                }
            }
            // Remove an old payee that one of the tools still holds.
            if (path != null && path.startsWith("payees/leftovers/")) {
                // "payees/leftovers/wise/<encoded id>" gives tool "wise" and the decoded payee id.
                // Without a tool segment the caller's kind is used.
                val parts = path.split("/")
                val k = parts.getOrNull(2) ?: kind
                val pid = URLDecoder.decode(parts.getOrNull(3).orEmpty(), "UTF-8")
                Sample.leftovers.removeAll { it.kind == k && it.payee == pid }
                val human = Sample.names[k] ?: k
                return Answer.Ok(Done("removed", pid, null, "Taken out of ${short(k, human)}.", null))
            }
            // A payment dated after today, or one that repeats, is scheduled,
            // not made: record it in the sample schedules.
            val whenS = body["when"]
            val repeatS = body["repeat"]
            // Dates are compared as strings, so this holds only while both sides use the same
            // fixed-width year-month-day form. A pay dated today that doesn't repeat falls through
            // and is paid at once.
            if (name == "pay" && whenS != null && (whenS > today().toString() || repeatS != null)) {
                // A repeat that won't parse leaves the schedule with no repeat; it is still
                // scheduled.
                val ev = repeatS?.let { runCatching { every(Json.parseToJsonElement(it).obj) }.getOrNull() }
                val payeeName = body["book"]?.let { id -> Sample.book.find { it.id == id }?.name ?: "them" } ?: "them"
                val fromId = body["from"]
                val fromName = when (kind) {
                    "wise" -> Sample.wise.accounts.find { it.id == fromId }?.name
                    "airwallex" -> Sample.airwallex.accounts.find { it.id == fromId }?.name
                    else -> Sample.payees.accounts.find { it.id == fromId }?.name
                }
                // The number comes from the list size: with 3 schedules the new id is "sch_new4".
                val newId = "sch_new${Sample.schedules.size + 1}"
                Sample.schedules.add(Schedule(
                    id = newId, kind = kind, tool = tool, payee = payeeName,
                    amount = body["amount"]?.toDoubleOrNull(),
                    currency = body["currency"],
                    from = fromName,
                    reference = body["reference"],
                    next = whenS, every = ev,
                    remit = body["remit"] == "yes",
                ))
                val saved = body["remit"] == "yes"
                return Answer.Ok(Done("scheduled", newId, null, null, null,
                    remitTo = if (saved) body["email"] else null,
                    remitState = if (saved) "waiting" else null, next = whenS, repeat = ev))
            }
            // An edit or a forget of a payee. The sample keeps the book itself,
            // so the next read in the session reflects what was just done.
            if (path != null) {
                // Read before any delete, so the message can still name the tools that held the
                // payee.
                val id = path.split("/").getOrNull(1).orEmpty()
                val gone = Sample.book.find { it.id == id }?.held ?: emptyList()
                val box = gone.map { Sample.names[it] ?: it }.joinToString(" and ")
                if (path.endsWith("/delete")) {
                    Sample.book.removeAll { it.id == id }
                    val note = if (box.isEmpty()) "Taken off your payees." else "Taken off your payees and out of $box."
                    return Answer.Ok(Done("payeedelete", id, null, note, null))
                }
                val i = Sample.book.indexOfFirst { it.id == id }
                val bsbS = body["bsb"]
                val accountS = body["account"]
                val idS = body["payid"]
                val pidRead = idS?.let { readPayID(it) }
                // Full bank details win over a PayID. If the payee isn't found, or neither full
                // details nor a readable PayID came, the book is left as it was and the same
                // answer is given.
                if (i >= 0 && bsbS != null && accountS != null) {
                    val current = Sample.book[i]
                    Sample.book[i] = Payee(
                        id = id,
                        name = body["name"] ?: current.name,
                        business = body["business"] == "true",
                        ways = listOf(
                            Way(
                                id = current.ways.firstOrNull()?.id ?: "vw-$id",
                                type = "AUD",
                                detail = "BSB ${bsbS.take(3)}-${bsbS.takeLast(3)}, account ending ${accountS.takeLast(4)}",
                                countryCode = "AU",
                                bank = current.ways.firstOrNull()?.bank,
                            ),
                        ),
                        email = current.email,
                        held = current.held,
                    )
                } else if (i >= 0 && pidRead != null) {
                    val current = Sample.book[i]
                    Sample.book[i] = Payee(
                        id = id,
                        name = body["name"] ?: current.name,
                        business = body["business"] == "true",
                        ways = listOf(Sample.payidWay(current.ways.firstOrNull()?.id ?: "vw-$id", pidRead)),
                        email = current.email,
                        held = current.held,
                    )
                }
                val note = if (box.isEmpty()) "Changed in your payees." else "Changed in your payees and in $box."
                return Answer.Ok(Done("payeeedit", id, null, note, null))
            }
            // Paying a payee the tool doesn't hold yet asks first; addTo=yes
            // is the yes, and adds them to the tool.
            val bookId = body["book"]
            if (name == "pay" && bookId != null) {
                val payee = Sample.book.find { it.id == bookId }
                val holds = payee?.held ?: emptyList()
                // A tool listed in held still counts as not holding the payee while "<payee>
                // <tool>" is in stale.
                val realHold = kind in holds && ("$bookId $kind" !in Sample.stale)
                if (!realHold) {
                    if (body["addTo"] != "yes") {
                        return Answer.No("${tool} doesn't have them yet.", tool = tool)
                    }
                    // Once the user says yes, the stale mark goes, so the next pay counts the
                    // payee as held.
                    Sample.stale.remove("$bookId $kind")
                    val i = Sample.book.indexOfFirst { it.id == bookId }
                    // A stale tool is already in holds, so only a tool not listed is appended.
                    if (i >= 0 && kind !in holds) {
                        val b = Sample.book[i]
                        Sample.book[i] = Payee(b.id, b.name, b.business, b.ways, b.email, holds + kind)
                    }
                }
                val emailed = body["remit"] == "yes"
                return Answer.Ok(Done("pay", "tx-sample", "on its way", null, null,
                    remitTo = if (emailed) body["email"] else null,
                    remitState = if (emailed) "waiting" else null, addedTo = !realHold))
            }
            // This PayID branch runs before the bank-details one, so a body with both a name and a
            // readable PayID becomes a PayID payee.
            val idField = body["payid"]
            val payidInBody = idField?.let { readPayID(it) }
            // Only Airwallex adds a payee by PayID, and only once the user
            // ticked that the PayID is theirs.
            if (name == "payee" && body["name"] != null && payidInBody != null) {
                if (kind != "airwallex") {
                    return Answer.No("Only Airwallex can pay a PayID.")
                }
                if (body["noCheck"] != "confirmed") {
                    return Answer.No("Something's missing: your tick that this PayID is theirs.")
                }
                // Both sizes are read before add runs, so with 4 payees the ids are "vp-new-5" and
                // "vw-new-5".
                val paid = "vp-new-${Sample.book.size + 1}"
                Sample.book.add(Payee(paid, body["name"] ?: "", body["business"] == "true",
                    listOf(Sample.payidWay("vw-new-${Sample.book.size + 1}", payidInBody)),
                    null, listOf(kind)))
                return Answer.Ok(Done("payee", "ben-new", null, null, "ben-new", payeeId = paid))
            }
            // A PayID can't be name-checked.
            if (name == "check" && body["payid"] != null) {
                return Answer.Ok(Done("check", "vc_sample1", null, "Airwallex can't show whose name a PayID is in", null,
                    checked = "cannot_be_checked", payid = true))
            }
            val detail = body["name"]
            val bsb = body["bsb"]
            val account = body["account"]
            if (name == "payee" && detail != null && bsb != null && account != null) {
                val paid = "vp-new-${Sample.book.size + 1}"
                Sample.book.add(Payee(paid, detail, body["business"] == "true",
                    listOf(Way("vw-new-${Sample.book.size + 1}", "AUD",
                        "BSB ${bsb.take(3)}-${bsb.takeLast(3)}, account ending ${account.takeLast(4)}",
                        countryCode = "AU")),
                    null, listOf(kind)))
                return Answer.Ok(Done("payee", "cpa-new", null, null, "cpa-new", payeeId = paid))
            }
            // A name check answers according to the sample step.
            if (name == "check") {
                val r = when (step) {
                    "check-none" -> "temporarily_unavailable"
                    "check-close" -> "close_match"
                    "check-no" -> "not_matched"
                    else -> "matched"
                }
                // "check-backup" reports the check as made through Revolut
                // Business, unless Revolut Business was the one asked.
                val backup = step == "check-backup" && kind != "revolutcards"
                return Answer.Ok(Done("check", "a1b2c3d4-e5f6-7890-abcd-ef1234567890", null, null, null,
                    checked = r,
                    reason = if (r == "not_matched") "not_matched" else null,
                    matchedName = if (r == "close_match") "Joanne Smith" else null,
                    by = if (backup) "revolutcards" else null,
                    byName = if (backup) "Revolut Business" else null))
            }
            // Anything else succeeds; a pay may ask for a remittance email.
            val wanted = name == "pay" && body["remit"] == "yes"
            return Answer.Ok(Done(name,
                if (name == "payeedelete") body["payee"] else "tx-sample",
                if (name == "move") "arrived" else "on its way",
                null,
                if (name == "payee" || name == "payeeedit") "cpa-new" else null,
                remitTo = if (wanted) body["email"] else null,
                remitState = if (wanted) "waiting" else null))
        }
        // A PayID is sent as its type and value.
        return try {
            // Only a "payid" value that readPayID accepts becomes a type and value object; every
            // other value, a PayID that won't read among them, is sent as a string.
            val elems = body.mapValues { (k, v) ->
                val p = if (k == "payid") readPayID(v) else null
                if (p != null) buildJsonObject {
                    put("type", p.type)
                    put("value", p.value)
                } as JsonElement else JsonPrimitive(v) as JsonElement
            }
            val filtered = JsonObject(elems)
            val verb = if (path != null) "connectors/$path" else "connectors/$kind/act/$name"
            // No response at all comes back as null rather than an exception, and is reported as
            // unreachable without the outcome wording below.
            val (code, b) = call("POST", verb, filtered) ?: return Answer.No(noBox, unreachable = true)
            val j = json(b)
            // A 200 whose body isn't JSON is not a success; it falls to the error branch.
            if (code == 200 && j != null) {
                Answer.Ok(Done(
                    done = j.str("done"),
                    id = j.str("id"),
                    state = j.str("state"),
                    note = j.str("note"),
                    to = j.str("to"),
                    checked = j.str("result"),
                    reason = j.str("reason"),
                    matchedName = j.str("name"),
                    remitTo = j.o("remit").str("to"),
                    remitState = j.o("remit").str("state"),
                    addedTo = j.bool("added") == true,
                    payeeId = j.str("book"),
                    next = j.str("next"),
                    repeat = every(j.o("repeat")),
                    by = j.str("by"),
                    byName = j.str("byName"),
                    payid = j.bool("payid") == true,
                ))
            } else if (code == 409 && j.str("error") == "payee-not-in-tool") {
                // The tool named in detail is trimmed for the tool field; a blank detail falls
                // back to the tool asked.
                Answer.No("${j.str("detail") ?: tool} doesn't have them yet.",
                    tool = j.str("detail")?.trim()?.takeIf { it.isNotEmpty() } ?: tool)
            } else {
                Answer.No(plain(j.str("error"), j.str("detail"), kind, tool))
            }
        } catch (e: Exception) {
            // No answer came back, so the outcome is unknown: each message
            // says what to look at before trying again.
            if (name == "check") {
                // Nothing a check does is saved or paid, so this message can say so outright.
                Answer.No(AirwallexCards.unreachable("The name wasn't checked. Nothing was saved or paid. Try again in a moment."),
                    unreachable = true)
            } else if (path != null && path.startsWith("schedules/")) {
                // Checked before the dated pay below, since a schedule action may also carry a
                // body.
                val verb = when (path.substringAfterLast("/")) {
                    "pause" -> "paused"
                    "resume" -> "resumed"
                    "skip" -> "skipped"
                    else -> "stopped"
                }
                Answer.No(AirwallexCards.unreachable("It may or may not have been $verb. "
                    + "Look at your scheduled payments before you try again."), unreachable = true)
            } else if (name == "pay" && body["when"] != null) {
                Answer.No(AirwallexCards.unreachable("It may or may not have been scheduled. "
                    + "Look at your scheduled payments before you try again."), unreachable = true)
            } else if (path != null && path.startsWith("payees/leftovers/")) {
                Answer.No(AirwallexCards.unreachable("It may or may not have been removed. "
                    + "Look at your old payees before you try again."), unreachable = true)
            } else if (name == "payeedelete" || name == "payeeedit") {
                // Any exception in the try block, not only a lost connection, ends in one of these
                // "may or may not" messages.
                Answer.No(AirwallexCards.unreachable("It may or may not have changed. "
                    + "Look at your payees before you try again."), unreachable = true)
            } else {
                Answer.No(AirwallexCards.unreachable("It may or may not have gone. "
                    + "Check your transactions before you send it again."), unreachable = true)
            }
        }
    }

}
