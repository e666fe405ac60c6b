@file:JvmName("BoxKt")

package au.ixterio.vantage.net

/**
 * Turns what the user typed into a box's https dashboard URL.
 *
 * The input is trimmed and lowercased, a leading "https://" or "http://"
 * and trailing slashes are dropped. What is left must be a host of
 * dot-separated labels, optionally followed by a port from 1 to 65535;
 * otherwise the result is null.
 */
fun dashboardUrl(typed: String): String? {
    val t = typed.trim().lowercase()
    val olive = t.removePrefix("https://").removePrefix("http://").trimEnd('/')

    // limit = 2 keeps any further colon in the port part, so toIntOrNull fails and the input is
    // rejected.
    val parts = olive.split(":", limit = 2)
    val host = parts[0]
    // Each label: letters, digits and inner hyphens, as in home.example or an IPv4.
    val grammar = Regex("""^[a-z0-9]([a-z0-9-]*[a-z0-9])?$""")
    if (host.isEmpty() || host.split('.').any { !grammar.matches(it) }) return null
    if (parts.size == 2) {
        val port = parts[1].toIntOrNull() ?: return null
        if (port !in 1..65535) return null
    }
    return "https://$olive/"
}
