/*
 * Sorts payees by name, ignoring case, using the natural order of the lowercased strings.
 */
package au.ixterio.vantage.pages

import java.util.Comparator

import kotlin.comparisons.compareValues

class PayeeNameComparator : Comparator<MoneySend.Payee> {
	override
	/**
	 * Names that differ only in case, such as "Ann" and "ann", compare as equal and return 0.
	 */
	fun compare(a: MoneySend.Payee, b: MoneySend.Payee): Int =
		compareValues(a.name.lowercase(), b.name.lowercase())
}
