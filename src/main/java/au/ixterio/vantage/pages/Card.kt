package au.ixterio.vantage.pages

// A card with a heading line and its rows.
class Card(val line: String, val rows: List<CardRow>)
