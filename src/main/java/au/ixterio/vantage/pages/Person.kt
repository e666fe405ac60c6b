/*
 * Display text falls back to the email whenever name is null.
 */
package au.ixterio.vantage.pages

class Person(val name: String?, val email: String) {
	val shown get() = name ?: email
}
