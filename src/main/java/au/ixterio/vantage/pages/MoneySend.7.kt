package au.ixterio.vantage.pages

object MoneySend {

    /** The same plan with its paused or skipping field changed. */
    private fun with(
        o: Schedule,
        paused: Boolean = o.paused,
        skipping: String? = o.skipping,
    ) = Schedule(
        o.id, o.kind, o.toolName, o.name, o.amount, o.currency, o.fromName,
        o.reference, o.next, o.every, o.remit, paused, skipping,
    )

    /* ─── Types ─── */

    /** One of the operator's own accounts that can send money. */
    class Acct(
        val kind: String,
        /** The tool this account lives in. */
        val tool: String,
        val own: Own,
    ) {
        /** Key made of the kind and the account's id. */
        val id: String get() = "$kind|${own.id}"

        /** The account's name followed by the tool's short name. */
        val named: String get() = "${own.name}, ${short_(kind, tool)}"
    }

    class Leftover(val kind: String, val toolName: String?, val payee: String,
                   val name: String?, val label: String?) {
        /**
         * Same "kind|id" shape as Acct.id, so one payee id under two kinds gives two distinct
         * keys.
         */
        val id: String get() = "$kind|$payee"
    }

    /**
     * A payee. `held` lists the kinds whose book holds this payee; `null` means it is in
     * no book.
     */
    class Payee(val id: String, val name: String, val business: Boolean,
                val ways: List<Way>, val email: String? = null,
                val held: List<String>? = null) {
        /**
         * Only null means outside the books; an empty held list still counts as in a book yet
         * fails every isIn check.
         */
        val inBook: Boolean get() = held != null
        /**
         * A payee with held null counts as held by every kind, so payees in no book pass any kind
         * filter.
         */
        fun isIn(kind: String) = held?.contains(kind) ?: true
    }

    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    /** Details looked up for a BSB. */
    class Bank(val found: Boolean = false, val bsb: String? = null, val bank: String? = null,
               val branch: String? = null, val state: String? = null,
               val merged: Boolean? = null, val movedTo: String? = null,
               val takesTransfers: Boolean? = null)

    class Client(val id: String, val name: String? = null, val company: String? = null,
                 val email: String? = null, val phone: String? = null) {
        /**
         * A phone is kept only when readPayID reads it as type "phone"; any other reading gives
         * null.
         */
        val byPhone: ReadPayID?
            get() = phone?.let { readPayID(it) }?.takeIf { it.type == "phone" }

        val byEmail: ReadPayID?
            get() = email?.let { readPayID(it) }?.takeIf { it.type == "email" }

        /**
         * The phone PayID wins over the email one when both read.
         */
        val first: ReadPayID? get() = byPhone ?: byEmail

        /** The company, else the name, else a plain fallback. */
        val title: String
            get() = listOfNotNull(company, name).map { it.trim() }
                .firstOrNull { it.isNotEmpty() } ?: "Client"

        /**
         * Empty string when neither phone nor email reads; with both, phone comes first, joined by
         * a middle dot.
         */
        val reach: String
            get() = listOfNotNull(byPhone?.shown, byEmail?.shown).joinToString(" \u00b7 ")
    }

    class Attach(val name: String, val bytes: ByteArray)

    class Own(val id: String, val name: String, val currency: String, val balance: Double)
    class PayID(val type: String?, val value: String?)
    class PayState(val state: String?, val at: String?)
    class Done(val done: String?, val id: String?, val state: String?, val note: String?,
               val to: String?, val result: String? = null, val reason: String? = null,
               val name: String? = null, val remitTo: String? = null,
               val remitState: String? = null, val added: Boolean = false,
               val book: String? = null, val next: String? = null,
               val every: Every? = null, val by: String? = null,
               val byName: String? = null, val payid: Boolean = false)

    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    /** A result: a value, or the words saying why not. */
    sealed class Answer<out T> {
        class Ok<T>(val value: T) : Answer<T>()
        class No(val words: String, val notIn: String? = null, val lost: Boolean = false)
            : Answer<Nothing>()
    }
}
