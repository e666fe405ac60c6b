/*
 * Wraps the openConnect call in a singleton no-argument function object.
 */
package au.ixterio.vantage.pages

private object ConnectRowOpenConnect : () -> Unit {
        override fun invoke() {
            openConnect()
        }
}
