/*
 * Runs a provider login. A Failure's own message, or a generic retry line for any other exception,
 * goes into problem, and busy is cleared after success or a caught exception.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.DigiAccount

internal suspend fun loginPageTapProvider(provider: String, problem: MutableState<String?>, busy: MutableState<Boolean>) {
        try {
            DigiAccount.logIn(provider)
        } catch (failure: DigiAccount.Failure) {
            problem.value = failure.message
        } catch (e: Exception) {
            problem.value = "That didn't finish. Try again."
        }
        busy.value = false
    }
