/*
 * Parses the PDF via BankPdf.parse, passing the file and its name.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.books.BankPdf

import java.io.File

suspend fun readBankPdf(f: File): BankPdf.Read = BankPdf.parse(f, f.name)
