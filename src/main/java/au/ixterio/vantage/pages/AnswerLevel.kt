package au.ixterio.vantage.pages

// The levels of answer depth.
enum class AnswerLevel(val word: String) {
    Jev("jev"), Light("light"), Quick("quick"), Deep("deep");

    // The next depth up. Null at the top: there is no level above Deep.
    val next: AnswerLevel?
        get() = when (this) {
            // Jev and Light both step to Quick, so Light never follows Jev.
            Jev, Light -> Quick
            Quick -> Deep
            Deep -> null
        }
}
