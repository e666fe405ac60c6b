package au.ixterio.vantage.pages

import java.util.Comparator

/** Orders products by stock, counting an unknown stock as 0. */
internal val byStock: Comparator<BoxStore.Product> = compareBy { it.stock ?: 0 }
