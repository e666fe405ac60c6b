package au.ixterio.vantage.net

/**
 * What a person has to type to reach their own Sumi, and which field each answer belongs to.
 */
object BoxSignIn {

    /** The characters a Sumi secret key is ever written with. No 0/O, no 1/I. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /** Every secret key is this many of them, once the dashes and spaces are gone. */
    const val KEY_LENGTH = 24

    /**
     * What a Sumi answers on, or null when what was typed cannot be a host name or IP.
     * Case, surrounding spaces, an http(s) scheme and trailing slashes are forgiven.
     *
     * `:port` is accepted and passed through unchanged, so the stand-in box can be named too.
     */
    fun address(typed: String): String? {
        var s = typed.trim().lowercase()
        for (p in listOf("https://", "http://")) {
            if (s.startsWith(p)) s = s.removePrefix(p)
        }
        // Only trailing slashes go, so "host/path" still fails the label check.
        while (s.endsWith("/")) s = s.dropLast(1)
        val bits = s.split(":")
        // More than one colon is refused, and that includes an IPv6 literal.
        if (bits.size > 2) return null
        if (bits.size == 2) {
            val port = bits[1]
            // all() is true for an empty string, hence the emptiness test. The digit test also
            // turns away a sign such as "+84" or "-1".
            if (port.isEmpty() || !port.all { it.isDigit() }) return null
            val n = port.toIntOrNull()
            // toIntOrNull is null when the digits overflow an Int, so a very long port is refused
            // here rather than thrown.
            if (n == null || n !in 1..65535) return null
        }
        val bare = bits[0]
        if (bare.isEmpty()) return null
        // An empty label catches "a..b" and a trailing dot. Upper case cannot reach this test
        // because of the lowercase above, and any path left after the host fails on its '/'.
        val ok = bare.split(".").all { l ->
            l.isNotEmpty() && l.all { c -> (c in 'a'..'z') || (c in '0'..'9') || c == '-' }
        }
        // The result keeps its port, so it is s, not bare.
        return if (ok) s else null
    }

    /**
     * The secret key, once its dashes, spaces and case are forgiven, or null while it is not
     * [KEY_LENGTH] characters of [ALPHABET].
     */
    fun secretKey(typed: String): String? {
        val k = typed.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
        return if (k.length == KEY_LENGTH && k.all { it in ALPHABET }) k else null
    }

    /**
     * What was typed, upper case, without spaces or dashes, and no longer than a key.
     */
    fun keyCharacters(typed: String): String = typed.uppercase()
        .filterNot { it.isWhitespace() || it == '-' }
        .take(KEY_LENGTH)

    /**
     * The key in groups of four, with [separator] between them; a single space unless told otherwise.
     */
    fun grouped(key: String, separator: String = " "): String =
        key.chunked(4).joinToString(separator)

    /**
     * The licence, or null, and null is the answer most of the time while you type.
     * Five groups: DSL, a code of two to six letters, and three groups of four key characters.
     * Returned upper case with dashes between the groups.
     */
    fun licence(typed: String): String? {
        // Spaces go before the split, so "DSL - SUMI" still yields clean groups.
        val k = typed.uppercase().filterNot { it.isWhitespace() }
        // Dropping empty pieces lets doubled, leading or trailing dashes through. Any count other
        // than five, including partly dashed input, falls to the dashless reading below.
        val parts = k.split("-").filter { it.isNotEmpty() }
        return when {
            parts.size == 5 -> if (valid(parts)) parts.joinToString("-") else null
            else -> {
                // Typed without dashes: the last twelve characters are the three groups of four.
                val bare = k.filterNot { it == '-' }
                // 17 to 21 is DSL's three, a code of two to six letters, and twelve key
                // characters: 3+2+12 up to 3+6+12.
                if (!bare.startsWith("DSL") || bare.length < 17 || bare.length > 21) return null
                val rest = bare.drop(3)
                // Without dashes the code's length is whatever sits between DSL and the last
                // twelve, e.g. "DSLSUMI4QX7M2PK9HTW" leaves "SUMI4QX7M2PK9HTW", split into SUMI,
                // 4QX7, M2PK and 9HTW.
                val split = listOf("DSL", rest.dropLast(12)) + rest.takeLast(12).chunked(4)
                if (valid(split)) split.joinToString("-") else null
            }
        }
    }

    /** Whether the five groups have the shape of a licence. */
    private fun valid(p: List<String>): Boolean =
        p.size == 5 && p[0] == "DSL" &&
            p[1].length in 2..6 && p[1].all { it in 'A'..'Z' } &&
            p.drop(2).all { it.length == 4 && it.all { c -> c in ALPHABET } }

    /** A business number as written, spaces and all: its eleven digits, or null. */
    fun abn(typed: String): String? {
        // Every non-digit is dropped, letters included. Only the count of digits is checked.
        val d = typed.filter { it.isDigit() }
        return if (d.length == 11) d else null
    }

    /** Where a failure belongs on the screen. */
    enum class Field { Address, Key, Licence, None }

    /** Everything that can stop a sign-in, and what about it reaches the person. */
    enum class Failure(val message: String, val field: Field) {
        /**
         * One sentence for every wrong part, pointing at no field, so it does not say which piece
         * was wrong.
         */
        Refused("Those details didn't work. Check them against your key sheet, or call Contoso.", Field.None),
        Unreachable("This computer cannot reach your box. Check Tailscale is on and connected, then try again.", Field.Address),
        LicenceLapsed("Your Contoso licence has ended. Your box and your data are safe. Call Contoso to renew it.", Field.Licence),
        Offline("Your computer is offline. Connect to the internet and try again.", Field.None),
        NotReady("Boxes cannot be connected yet. Contoso is finishing this part.", Field.None),
        NeedsKey("This box was set up with a secret key. Enter it once, and your account looks after it from then on.", Field.Key),
        LoggedOut("Your login has ended. Log in again, then connect.", Field.None),
        WrongDevice("This device is already connected to another business's box, and a device connects to one business.", Field.None),
    }

    /**
     * Runs the shared cases, prints each failure and a summary, and returns how many failed.
     */
    fun selfTest(): Int {
        var failures = 0
        // Each failed check adds to the shared count, which selfTest returns.
        fun expect(ok: Boolean, what: String) { if (!ok) { failures++; println("FAIL: $what") } }

        expect(
            address(" https://StudySumi-Box.tailnet.example/ ") == "studysumi-box.tailnet.example",
            "full Tailscale name"
        )
        expect(address("studysumi-box") == "studysumi-box", "short machine name")
        expect(address("100.84.125.18") == "100.84.125.18", "Tailscale IP")
        expect(address("study sumi-box") == null, "a space is refused")
        expect(address("studysumi..ts.net") == null, "an empty part is refused")
        expect(address("") == null, "empty is refused")
        expect(address("127.0.0.1:4595") == "127.0.0.1:4595", "a port (the stand-in box)")
        expect(address("studysumi-box:0") == null, "port 0 is not a port")
        expect(address("studysumi-box:84x") == null, "a port is digits")
        expect(address("a:1:2") == null, "one port at most")

        expect(secretKey("ds7k-q4m2-xp9r-w3hn-6tjc-8fvb") == "DS7KQ4M2XP9RW3HN6TJC8FVB", "dashes and case")
        expect(secretKey("DS7K Q4M2 XP9R W3HN 6TJC 8FVB") == "DS7KQ4M2XP9RW3HN6TJC8FVB", "spaces")
        expect(secretKey("DS7K Q4M2 XP9R W3HN 6TJC 8FV") == null, "23 characters")
        expect(secretKey("DS7K Q4M2 XP9R W3HN 6TJC 8FV0") == null, "zero is not in the alphabet")
        expect(secretKey("OS7K Q4M2 XP9R W3HN 6TJC 8FVB") == null, "nor is O")
        expect(
            grouped("DS7KQ4M2XP9RW3HN6TJC8FVB") == "DS7K Q4M2 XP9R W3HN 6TJC 8FVB",
            "six groups of four"
        )

        expect(licence("DSL-SUMI-4QX7-M2PK-9HTW") == "DSL-SUMI-4QX7-M2PK-9HTW", "as issued")
        expect(licence("dsl-sumi-4qx7-m2pk-9htw") == "DSL-SUMI-4QX7-M2PK-9HTW", "lower case")
        expect(licence("DSLSUMI4QX7M2PK9HTW") == "DSL-SUMI-4QX7-M2PK-9HTW", "without dashes")
        expect(licence("DSL-NOOR-8K2P-7QXM-4HWT") == "DSL-NOOR-8K2P-7QXM-4HWT", "another business")
        expect(licence("XYZ-SUMI-4QX7-M2PK-9HTW") == null, "not DSL")
        expect(licence("DSL-SUMI-4QX7-M2PK-9HT0") == null, "zero")
        expect(licence("DSL-S-4QX7-M2PK-9HTW") == null, "code under 2 letters")

        expect(Failure.Refused.field == Field.None, "a refusal points at no field")
        expect(
            Failure.Refused.message ==
                "Those details didn't work. Check them against your key sheet, or call Contoso.",
            "one message for any wrong part"
        )
        expect(Failure.LicenceLapsed.field == Field.Licence, "lapsed under the licence")
        expect(Failure.Offline.field == Field.None, "offline under the button")
        expect(Failure.Unreachable.field == Field.Address, "unreachable under the address")
        expect(Failure.Unreachable.message.contains("This computer"), "Windows says computer")

        println(if (failures == 0) "box sign-in: all shared cases pass" else "box sign-in: $failures failed")
        return failures
    }
}
