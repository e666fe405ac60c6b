package au.ixterio.vantage.pages

/** Spend by shop. */
internal class ShopSpend(val name: String, val amount: Double, val count: Int)
