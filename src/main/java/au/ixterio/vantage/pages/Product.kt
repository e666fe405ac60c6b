/*
 * Holds one product's id, title and currency, with an optional thumbnail and price.
 */
package au.ixterio.vantage.pages

class Product(
    val id: String, val title: String, val thumbnail: String?, val price: Double?, val currency: String
)
