package au.ixterio.vantage.pages

/**
 * Period is a plain class, not a data class. Two Card values with equal-looking period or limits
 * entries are therefore unequal unless they share the same Period instances.
 */
class AirwallexCards {

    /** One spend limit. */
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null,
    )

    /** Card brand. */
    data class Brand(val id: String, val name: String, val logo: String? = null)

    /** Full card record. */
    data class Card(
        val id: String,
        val name: String,
        val last4: String? = null,
        val brand: String? = null,
        val status: String,
        val currency: String? = null,
        val perCharge: Double? = null,
        val period: Period? = null,
        val used: Double? = null,
        val locked: Boolean? = null,
        val cashBlocked: Boolean? = null,
        val singleUse: Boolean? = null,
        val purpose: String? = null,
        val personal: Boolean? = null,
        val holder: String? = null,
        val at: String? = null,
        val formFactor: String? = null,
        val employee: Boolean? = null,
        val source: String? = null,
        val limits: List<Period>? = null,
        val from: String? = null,
        val to: String? = null,
        val merchantIds: List<String>? = null,
        val categories: List<String>? = null,
        val types: Types? = null,
        val more: List<String>? = null,
        val contacts: List<String>? = null,
        val temp: Temp? = null,
        val expiry: String? = null,
) {
        /**
         * True only for the exact, case-sensitive string "physical". A null form factor, or any
         * other value, counts as not physical.
         */
        val physical get() = formFactor == "physical"

        // Falls back to "airwallex" when no source is set.
        val src get() = source ?: "airwallex"
    }
}
