/*
 * Turns a JSON status report into a ClaudeLoginStatus and works out from it whether a sign-in or
 * an upgrade is due. parseClaudeLoginStatus reads signed_in, reason and days_left, and the two
 * computed properties compare daysLeft with ClaudeLogin.REFRESH_WITHIN_DAYS.
 */
package au.ixterio.vantage.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.WinChrome
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

class ClaudeLoginStatus(
    val signedIn: Boolean,
    val capable: Boolean,
    val daysLeft: Int?,
    val refused: Boolean = false,
) {
    /**
     * Equality covers all four fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ClaudeLoginStatus) return false
        return signedIn == other.signedIn && capable == other.capable && daysLeft == other.daysLeft && refused == other.refused
    }

    override fun hashCode(): Int {
        // A null daysLeft hashes like 0. Equal statuses share the same daysLeft, so hashes stay
        // consistent with equals.
        return signedIn.hashCode() * 31 + capable.hashCode() * 31 + (daysLeft ?: 0).hashCode() * 31 + refused.hashCode()
    }

    fun copy(signedIn: Boolean = this.signedIn, capable: Boolean = this.capable, daysLeft: Int? = this.daysLeft, refused: Boolean = this.refused) = ClaudeLoginStatus(signedIn, capable, daysLeft, refused)

    override fun toString() = "ClaudeLoginStatus(signedIn=$signedIn, capable=$capable, daysLeft=$daysLeft, refused=$refused)"


    /**
     * True when a capable account is signed out, or is signed in with fewer than
     * REFRESH_WITHIN_DAYS days left. A null daysLeft never counts as expiring.
     */
    val needsSignIn: Boolean
        get() = capable && (!signedIn || (daysLeft != null && daysLeft < ClaudeLogin.REFRESH_WITHIN_DAYS))

    /**
     * Uses the same expiry test as needsSignIn, but only for an account that is signed in and not
     * marked refused.
     */
    val upgrade: Boolean
        get() = signedIn && capable && !refused && (daysLeft != null && daysLeft < ClaudeLogin.REFRESH_WITHIN_DAYS)
}

fun parseClaudeLoginStatus(out: String): ClaudeLoginStatus? {
    return try {
        // Returns null when the input is not a JSON object or has no signed_in primitive.
        // Malformed JSON or a non-boolean signed_in throws, and the catch below turns that into
        // null.
        val j = Json.parseToJsonElement(out) as? JsonObject ?: return null
        val signedIn = (j["signed_in"] as? JsonPrimitive)?.boolean ?: return null
        val reason = (j["reason"] as? JsonPrimitive)?.content ?: ""
        val refused = !signedIn && reason.contains("typed N")
        // An account counts as capable unless it is signed out and its reason mentions "needs
        // claude" in any case. For days_left, a value like 12 or "12" parses, while 12.5 becomes
        // null.
        ClaudeLoginStatus(
            signedIn = signedIn,
            capable = signedIn || !reason.lowercase(JvmLocale.debugLocale()).contains("needs claude"),
            daysLeft = (j["days_left"] as? JsonPrimitive)?.content?.toIntOrNull(),
            refused = refused,
        )
    } catch (_: Exception) {
        null
    }
}
