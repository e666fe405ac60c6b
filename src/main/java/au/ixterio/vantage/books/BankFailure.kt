/*
 * Signals a failure to read a bank statement, carrying a reason that also serves as the exception
 * message.
 */
package au.ixterio.vantage.books

class BankFailure(val why: String) : Exception(why)
