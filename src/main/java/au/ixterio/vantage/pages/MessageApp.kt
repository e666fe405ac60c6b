package au.ixterio.vantage.pages

// an entry in the directory of things to connect. `gives` says what
// connecting it lets it do

internal class MessageApp(
    val id: String,
    val name: String,
    val gives: String,
    val symbol: String? = null,
)
