package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object MoneySend{
    suspend fun payees(kind: String, tool: String): Answer<Payees> {
        // In sample mode the canned set is chosen by kind after a short delay; any kind other than
        // "airwallex" or "wise" gets the generic payees.
        if (sample) {
            delay(150)
            return Answer.Ok(
                when (kind) {
                    "airwallex" -> Sample.airwallex
                    "wise" -> Sample.wise
                    else -> Sample.payees
                })
        }
        return try {
            val r = call("GET", "connectors/$kind/money/payees/all") ?: return Answer.No(noBox)
            val code = r.first
            val body = json(r.second)
            // Success needs both a 200 status and a body that parses; anything else is turned into
            // a message from the body's error and detail fields.
            if (code == 200 && body != null) Answer.Ok(parse(body))
            else Answer.No(plain(body.str("error"), body.str("detail"), kind, tool))
        } catch (_: Exception) {
            Answer.No(AirwallexCards.unreachable("Try again in a moment."))
        }
    }

    /** The connected payee book with the leftovers the server still remembers. */
    suspend fun book(kind: String, tool: String): Answer<Shelf> {
        if (sample) {
            delay(150)
            return Answer.Ok(Shelf(Sample.book.sortedBy { it.name }, Sample.leftovers.toList()))
        }
        return try {
            val r = call("GET", "connectors/payees") ?: return Answer.No(noBox)
            val code = r.first
            val body = json(r.second)
            if (code == 200 && body != null) {
                Answer.Ok(Shelf(
                    payees = body.list("payees").map { p ->
                        Payee(p.str("id") ?: "", p.str("name") ?: "Payee",
                            p.bool("business") ?: (p.str("business") == "true"),
                            p.list("ways").map { w -> way(w) },
                            p.str("email")?.ifBlank { null }, p.strings("in"))
                    },
                    leftovers = body.list("leftovers").mapNotNull { l ->
                        val lk = l.str("kind"); val pid = l.str("payee")
                        // A leftover needs both a kind and a payee id; entries missing either are
                        // dropped rather than failing the whole book.
                        if (lk.isNullOrEmpty() || pid.isNullOrEmpty()) null
                        else Leftover(lk, l.str("toolName"), pid, l.str("name"), l.str("label"))
                    }))
            } else Answer.No(plain(body.str("error"), body.str("detail"), kind, tool))
        } catch (_: Exception) {
            Answer.No(AirwallexCards.unreachable("Try again in a moment."))
        }
    }

    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    class Shelf(val payees: List<Payee>, val leftovers: List<Leftover>)

    /** Looks a BSB up; any failure answers a bank that was not found. */
    suspend fun bank(bsb: String): Bank {
        if (sample) {
            delay(200)
            return when (bsb) {
                "062000" -> Bank(true, "062-000", "Commonwealth Bank of Australia",
                    "48 Martin Place Sydney", "NSW", takesTransfers = true)
                "012003" -> Bank(true, "012-003",
                    "Australia and New Zealand Banking Group Limited",
                    merged = true, movedTo = "012-019", takesTransfers = true)
                else -> Bank(false, bsb.take(3) + "-" + bsb.takeLast(3))
            }
        }
        return try {
            val r = call("GET", "connectors/bsb/$bsb") ?: return Bank(false)
            val body = json(r.second)
            if (r.first != 200 || body == null) return Bank(false)
            Bank(
                found = body.bool("found") == true,
                bsb = body.str("bsb"), bank = body.str("bank"), branch = body.str("branch"),
                state = body.str("state"), merged = body.bool("merged"),
                movedTo = body.str("movedTo"),
                takesTransfers = body.bool("takesTransfers"))
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so a cancelled lookup stops its
            // coroutine instead of being reported as a bank that was not found.
            throw e
        } catch (_: Exception) {
            Bank(false)
        }
    }

}
