/*
 * Produces canned JSON answers to the console's API requests inside the process, chosen by HTTP
 * method and by path with the query string removed. answer tries a fixed list of cases in order
 * and returns one of three things: parsed literal JSON, numbers generated by searchAnswer, or a
 * thrown Cloud.Failure for requests that would make or register something. Two answers read
 * Cloud.step, so device trust and the phone line change with the screen being shown. searchAnswer
 * decodes the query, then bends four fixed digit tails until they match the requested filters.
 */
package au.ixterio.vantage.net

import java.net.URLDecoder
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Sample answers to the console's requests, made locally so every screen can be
 * walked through without a real account. Requests that would make or register
 * something are refused.
 */
object CloudSample {
    /**
     * The single business has the same id and name as the business in the v1/me answer.
     */
    val businesses = listOf(
        CloudBiz("sample-winner", "Winner Chicken", "Restaurant", "2026-11-29T09:00:00Z"),
    )

    /**
     * Each pair is a phone number and a name; the first two numbers also appear as callers in the
     * v1/records answer.
     */
    val clients = listOf(
        "+61491571266" to "Maya Chen",
        "+61491570156" to "Tom Barker",
        "+61491570159" to "Priya Nair",
    )

    val waiting = listOf(
        CloudWaiting(
            "w1",
            "mac",
            "Office Mac",
            listOf("47", "12", "83"),
        ),
    )

    /**
     * If the parsed top element gives no object through obj, the result is an empty JsonObject.
     * Malformed text still throws from parseToJsonElement.
     */
    private fun parseJsonObject(s: String): JsonObject =
        Json.parseToJsonElement(s).obj ?: JsonObject(emptyMap())

    // The phone line has no number while the number picker screens are up.
    private val picking get() = Cloud.step == "cloud-numbers" || Cloud.step == "cloud-numbers-search"

    // Answers a number search with sample numbers shaped to match the
    // contains / starts / ends filters of the query string.
    private fun searchAnswer(path: String): JsonObject {
        // Pieces without '=' are dropped, values are URL-decoded as UTF-8, and a repeated key
        // keeps its last value. A path with no '?' splits to one empty piece, so the map ends up
        // empty.
        val q = path.substringAfter('?', "").split('&').mapNotNull {
            val kv = it.split('=', limit = 2)
            if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], Charsets.UTF_8) else null
        }.toMap()
        // Any type other than "local", including a missing one, is searched as mobile.
        val local = q["type"] == "local"
        val st = q["state"] ?: "VIC"
        // A filter that keypad turns into an empty string counts as absent, so blank filters do
        // not narrow the search.
        val contains = q["contains"]?.let { NumberSearch.keypad(it) }?.takeIf { it.isNotEmpty() }
        val starts = q["starts"]?.let { NumberSearch.keypad(it) }?.takeIf { it.isNotEmpty() }
        val ends = q["ends"]?.let { NumberSearch.keypad(it) }?.takeIf { it.isNotEmpty() }

        // Every candidate is this two-digit prefix plus an eight-digit tail, making ten digits.
        // The prefix is 04 for mobile and a state prefix for local; VIC, TAS and unknown states
        // get 03.
        val area = if (local) when (st) {
            "NSW", "ACT" -> "02"; "QLD" -> "07"; "SA", "NT", "WA" -> "08"; else -> "03"
        } else "04"
        val town = mapOf("NSW" to "Sydney", "VIC" to "Melbourne", "QLD" to "Brisbane",
            "WA" to "Perth", "SA" to "Adelaide", "TAS" to "Hobart", "ACT" to "Canberra", "NT" to "Darwin")
        // Four places, one per sample number.
        val towns = if (st == "VIC") listOf("Melbourne", "Geelong", "Ballarat", "Bendigo")
        else List(4) { town[st] ?: "Melbourne" }
        // The first two mobile numbers report the searched state, and the last two report NSW and
        // QLD.
        val mobileStates = listOf(st, st, "NSW", "QLD")

        val made = listOf("85881299", "85117302", "91620475", "88340216")
            .mapIndexedNotNull { i, rest ->
                var digits = area + rest
                if (starts != null) {
                    // A prefix must fit in ten digits and agree with the area code on its first
                    // two characters. For example, "041" passes for mobile (04), while "07" drops
                    // every mobile candidate.
                    if (starts.length > 10 || !area.startsWith(starts.take(2))) return@mapIndexedNotNull null
                    digits = starts + digits.drop(starts.length)
                }
                if (ends != null) {
                    // The tail overwrites the last ends.length digits and may not reach into the
                    // area code.
                    if (ends.length > 8) return@mapIndexedNotNull null
                    digits = digits.dropLast(ends.length) + ends
                }
                if (contains != null) {
                    if (contains.length > 8) return@mapIndexedNotNull null
                    // The % is evaluated before the +, so the offset cycles within the eight
                    // digits after the area code. With a three-digit contains, 9 - 3 = 6 and the
                    // positions are 2, 4, 6, 2; the end (at + 3) never passes ten.
                    val at = 2 + i * 2 % (9 - contains.length)
                    digits = digits.take(at) + contains + digits.drop(at + contains.length)
                }
                // Later steps overwrite earlier ones, for example contains replacing part of the
                // starts prefix. Each candidate is therefore re-checked against all three filters,
                // and one that no longer matches is dropped.
                if (contains != null && !digits.contains(contains)) return@mapIndexedNotNull null
                if (starts != null && !digits.startsWith(starts)) return@mapIndexedNotNull null
                if (ends != null && !digits.endsWith(ends)) return@mapIndexedNotNull null
                // A local number takes its town by index in the searched state. A mobile number
                // takes the capital of its entry in mobileStates, falling back to Melbourne.
                Triple(digits, if (local) towns[i] else town[mobileStates[i]] ?: "Melbourne",
                    if (local) st else mobileStates[i])
            }
            .distinctBy { it.first }
            .sortedBy { it.first }

        // Surviving numbers are unique and sorted, because the distinctBy and sortedBy above run
        // before this JSON is built. For example, an eight-digit ends makes all four candidates
        // identical, leaving one number.
        return buildJsonObject {
            putJsonArray("numbers") {
                made.forEach { (digits, city, state) -> addJsonObject {
                    // "0385881299" formats as "(03) 8588 1299", and "0485881299" formats as "0485
                    // 881 299".
                    put("number", if (local) "(${digits.take(2)}) ${digits.substring(2, 6)} ${digits.substring(6)}"
                        else "${digits.take(4)} ${digits.substring(4, 7)} ${digits.substring(7)}")
                    put("type", if (local) "local" else "mobile")
                    put("state", state); put("city", city)
                    // Monthly price depends only on type: 10 for local, 12 for mobile. Setup is
                    // always 0.
                    put("monthly", if (local) 10 else 12); put("setup", 0)
                } }
            }
            // The filters that were applied and the size of the searched pool.
            putJsonObject("search") {
                if (contains != null) put("contains", contains)
                if (starts != null) put("starts", starts)
                if (ends != null) put("ends", ends)
                // These pool figures are fixed and depend only on whether the search is local or
                // mobile.
                put("places", if (local) 36 else 1)
                put("of", if (local) 36 else 1)
                put("looked", if (local) 360 else 10)
            }
        }
    }

    /**
     * The query string is used only by the number and record branches; every other branch matches
     * on the bare path.
     */
    fun answer(method: String, path: String, body: JsonElement?): JsonObject {
        val p = path.substringBefore('?')
        // now is read once, so every ago timestamp in one answer is measured from the same moment.
        val now = System.currentTimeMillis()

        // A quoted timestamp `ms` milliseconds before now.
        fun ago(ms: Long): String = "\"" + Instant.ofEpochMilli(now - ms) + "\""

        // The first matching branch wins, so order matters. The filtered number search must come
        // before the plain one, and the customer records branch before the general records one. A
        // path with no match falls through to {"ok":true}.
        return when {
            // The device counts as trusted once the sign-in step is past.
            method == "POST" && p == "v1/devices" -> parseJsonObject(
                """{"device":{"id":"sample-device","trusted":${Cloud.step != "cloud-signin"}}}"""
            )

            // Any method on v1/me gets the same user and its one business.
            p == "v1/me" -> parseJsonObject(
                """{"user":{"id":"sample"},"businesses":[{"id":"sample-winner","name":"Winner Chicken","trade":"Restaurant"}]}"""
            )
            // Off the picker screens, the line is ready with 0485 881 299, the first mobile number
            // of the unfiltered search. ${'$'} writes a literal dollar sign inside the raw string.
            method == "GET" && p == "v1/phone" -> parseJsonObject(
                """{"line":{"status":"${if (picking) "none" else "ready"}","number":${if (picking) "null" else "\"0485 881 299\""}},
                "settings":{"on":true,"greeting":"Thanks for calling Winner Chicken. How can I help?","about":"Charcoal chicken, chips and salads. Family meals for four from A${'$'}39.",
                "hours":"Every day 11 am to 9 pm.","address":"214 Sydney Road, Brunswick VIC 3056","menu":"Whole chicken A${'$'}22\nHalf chicken A${'$'}12.50\nFamily meal A${'$'}39",
                "instructions":"Take pick-up orders and read them back. Text a pay link once the caller agrees the total.","transferTo":"0491 570 110","voiceId":"sample","speed":1.0,"payWith":"stripe"}}"""
            )
            // Settings are answered with ok for any method and are not stored, so the next GET
            // v1/phone returns the same settings.
            p == "v1/phone/settings" -> parseJsonObject("""{"ok":true}""")
            // Tools are reported as already connected.
            method == "GET" && p == "v1/tools" -> parseJsonObject(
                """{"tools":[{"tool":"stripe","name":"Stripe","kind":"oauth","status":"connected","account":"Winner Chicken Pty Ltd"}]}"""
            )
            // Starting a connection for any tool returns a blank page, a 900-second wait and a
            // fixed ticket.
            method == "POST" && p.startsWith("v1/tools/") && p.endsWith("/connect") ->
                parseJsonObject("""{"url":"about:blank","wait_seconds":900,"ticket":"sample"}""")
            // A connection is never finished in the sample.
            method == "POST" && p.endsWith("/connect/finish") ->
                parseJsonObject("""{"status":"waiting"}""")
            // A search with filters gets numbers that match them.
            p == "v1/phone/numbers" &&
                Regex("[?&](contains|starts|ends)=").containsMatchIn(path) ->
                searchAnswer(path)
            // Without filters, a query containing type=local returns two fixed local numbers;
            // every other query returns three fixed mobile numbers.
            p == "v1/phone/numbers" -> parseJsonObject(
                if (path.contains("type=local"))
                    """{"numbers":[{"number":"(03) 9000 4127","type":"local","state":"VIC","city":"Melbourne","monthly":10,"setup":0},{"number":"(03) 5550 0167","type":"local","state":"VIC","city":"Geelong","monthly":10,"setup":0}]}"""
                else """{"numbers":[{"number":"0485 881 299","type":"mobile","state":"VIC","city":"Melbourne","monthly":12,"setup":0},{"number":"0485 881 317","type":"mobile","state":"VIC","city":"Melbourne","monthly":12,"setup":0},{"number":"0485 882 040","type":"mobile","state":"VIC","city":"Melbourne","monthly":12,"setup":0}]}"""
            )
            // Making a business or registering a line is refused.
            p == "v1/businesses" -> throw Cloud.Failure(
                400, "sample", "Pictures only: nothing is made from a sample.")
            // Like v1/businesses, this path throws instead of returning an answer, using status
            // 400 and the "sample" tag for any method.
            p == "v1/phone/register" -> throw Cloud.Failure(
                400, "sample", "Pictures only: nothing is registered from a sample.")
            // The sample has no customers.
            p == "v1/records" && path.contains("kind=customer") ->
                parseJsonObject("""{"records":[],"cursor":"1","more":false}""")
            // One live call and two ended ones.
            p == "v1/records" -> parseJsonObject(
                """{"records":[
                {"kind":"call","id":"c-live","data":{"id":"c-live","status":"live","at":${ago(38_000L)},"from":"+61491571266"}},
                {"kind":"call","id":"c-1042","data":{"id":"c-1042","status":"ended","at":${ago(420_000L)},"from":"+61491571266","seconds":125,"recording":{"seconds":125},"title":"Family meal for pick-up",
                  "summary":"Maya ordered a family meal and two garlic sauces for pick-up at 6:30. She paid by the link while still on the call.","transferred":false,"handled":false,
                  "transcript":[{"who":"agent","said":"Thanks for calling Winner Chicken. I'm an AI assistant and this call is recorded. How can I help?","sec":0},{"who":"caller","said":"Hi, it's Maya. Can I get a family meal for pick-up around 6:30?","sec":7}],
                  "order":{"code":"o-1042","number":"#1042","lines":[{"name":"Family meal","qty":1,"price":39},{"name":"Garlic sauce","qty":2,"price":2}],"total":43,"name":"Maya Chen","mobile":"0491 571 266"},
                  "payLink":{"url":"https://pay.sample.example/k7m2p","provider":"stripe","status":"paid","sentAt":${ago(360_000L)},"paidAt":${ago(300_000L)},"receiptSent":true}}},
                {"kind":"call","id":"c-1040","data":{"id":"c-1040","status":"ended","at":${ago(10_800_000L)},"from":"+61491570156","seconds":50,"title":"Opening hours","summary":"Asked if you're open on Monday night.","handled":true}}],"cursor":"1","more":false}"""
            )
            // No sign-in requests are ever pending.
            p == "v1/sign-in/requests" -> parseJsonObject(
                """{"requests":[]}"""
            )
            // Any single sign-in request stays waiting, so it is never approved here.
            p.startsWith("v1/sign-in/requests/") -> parseJsonObject(
                """{"status":"waiting"}"""
            )
            // Every other request gets a plain success.
            else -> parseJsonObject("""{"ok":true}""")
        }
    }
}
