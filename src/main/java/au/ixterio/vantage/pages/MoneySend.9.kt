package au.ixterio.vantage.pages

object MoneySend {

    /** Payee selected to send to: someone else, or one of the worker's own accounts. */
    sealed class To {
        class ToPayee(val payee: Payee, val way: Way) : To()
        class ToOwn(val own: Acct) : To()

        val name: String get() = when (this) {
            is ToPayee -> payee.name
            is ToOwn -> own.own.name
        }
        val currency: String get() = when (this) {
            is ToPayee -> way.currency
            is ToOwn -> own.own.currency
        }
        /** Secondary detail line: the payee's picked way, or a fixed note for an own account. */
        val detail: String get() = when (this) {
            is ToPayee -> way.shown
            is ToOwn -> "Your own account"
        }
    }

    /**
     * Both parts may be null; a way's PayID is only parsed when its value is present.
     */
    class PayID(val type: String?, val value: String?)

    /** One way a payee can be paid. */
    class Way(
        val id: String,
        val currency: String,
        val label: String,
        val country: String? = null,
        val bank: String? = null,
        val bankFull: String? = null,
        val kind: String? = null,
        val payid: PayID? = null,
        val only: List<String>? = null,
    ) {
        /** A PayID way, by its kind or by an attached PayID. */
        val isPayID: Boolean get() = kind == "payid" || payid != null
        /** An explicit route list wins; otherwise PayID ways go through airwallex only. */
        fun payable(k: String): Boolean =
            only?.contains(k) ?: (if (isPayID) k == "airwallex" else true)
        /** The line that names it: its PayID for PayID ways, else label and bank. */
        val shown: String get() = when {
            // Uses the parsed PayID when readPayID accepts the value. Otherwise it uses the label
            // minus "PayID ", so a label "PayID email" shows as "PayID · email" rather than
            // repeating the prefix.
            isPayID -> "PayID · " + (payid?.value?.let { readPayID(it)?.shown } ?: label.replace("PayID ", ""))
            else -> wayShown(label, bank)
        }
    }

    /** One transfer with its status. */
    class Transfer(
        val id: String,
        val kind: String?,
        val toolName: String?,
        val name: String?,
        val amount: Double?,
        val currency: String?,
        val at: String?,
        val reference: String?,
        val status: String?,
        val statusWords: String? = null,  // shown instead of the words derived from status
        val reason: String? = null,
    ) {
        /**
         * Explicit statusWords win over the STATUS_WORDS lookup; a status with no entry there
         * reads "Processing".
         */
        val words: String get() = statusWords ?: STATUS_WORDS[status ?: ""] ?: "Processing"
        /**
         * Only these four statuses are terminal; a null status or any other value counts as not
         * final.
         */
        val final: Boolean get() = status in setOf("sent", "returned", "failed", "cancelled")
    }
}
