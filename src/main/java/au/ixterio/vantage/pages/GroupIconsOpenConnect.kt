/*
 * Forwards each invocation to openConnect, so it fits wherever a () -> Unit is expected.
 */
package au.ixterio.vantage.pages

private object GroupIconsOpenConnect : () -> Unit {
        override fun invoke() {
            openConnect()
        }
}
