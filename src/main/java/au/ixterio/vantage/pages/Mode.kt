package au.ixterio.vantage.pages

// where we are on the way in

internal enum class Mode {
    /**
     * reordering these changes their ordinals and how they compare to each other
     */
    LogIn, SignUp, Code, EnterCode, Forgot, NewPassword
}
