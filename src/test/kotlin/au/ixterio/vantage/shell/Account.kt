/*
 * Shared helpers for the shell tests that use the account service a Stand serves on port 18790.
 * accountStand starts the service and waits until it answers. emailed and standData read its data
 * file. signedUp and signedOut drive DigiAccount and CloudAccount through a whole sign-up, or back
 * to a clean start. asAnotherDevice makes raw calls with the signed-in token.
 */
package au.ixterio.vantage.shell

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.Http
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The account service's stand-in, where the tests point VANTAGE_ACCOUNT_SITE. The program's
 * client may still hold connections to the stand-in of the test before; it is asked until it
 * answers, so those are let go before the test begins.
 */
fun accountStand(data: String = "{}"): Stand = Stand("account.mjs", 18790, data).also {
    // Polls the version endpoint every 50 ms for up to five seconds. runCatching absorbs each
    // failed send, and once the deadline passes the Stand is returned even if it never answered.
    val until = System.currentTimeMillis() + 5_000
    while (runCatching { runBlocking { Http.send("GET", "http://127.0.0.1:18790/v1/version", emptyMap(), null, 5L) } }.isFailure &&
        System.currentTimeMillis() < until) Thread.sleep(50)
}

/** The last code the stand-in would have emailed to [email] for [kind]. */
fun emailed(stand: Stand, email: String, kind: String): String =
    Json.parseToJsonElement(stand.data()).jsonObject["outbox"]!!.jsonArray.map { it.jsonObject }
        .last { it["to"]?.jsonPrimitive?.content == email && it["kind"]?.jsonPrimitive?.content == kind }["code"]!!
        .jsonPrimitive.content

/** The stand-in's data file as it now stands. */
fun standData(stand: Stand): JsonObject = Json.parseToJsonElement(stand.data()).jsonObject

/** Makes an account for [email] the way a person does, and leaves it signed in. */
fun signedUp(stand: Stand, email: String, password: String = "long-password") = runBlocking {
    DigiAccount.signUp(email, password)
    DigiAccount.verify(email, emailed(stand, email, "signup"), "signup")
}

/** Nobody signed in and the cloud account back at its start. */
fun signedOut() = runBlocking {
    // runCatching lets the cloud account still be reset when logging out throws.
    runCatching { DigiAccount.logOut() }
    CloudAccount.reset()
}

/** One call to the account service as another device of the signed-in account would make it. */
fun asAnotherDevice(method: String, path: String, body: String, device: String? = null): JsonObject = runBlocking {
    val token = DigiAccount.accessToken()
    // The Vantage-Device header is added only when a device is named.
    val ask = HttpRequest.newBuilder(URI("http://127.0.0.1:18790/$path"))
        .header("Authorization", "Bearer $token").header("Content-Type", "application/json")
        .apply { if (device != null) header("Vantage-Device", device) }
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build()
    // A fresh HttpClient sends the call, separate from the program's own Http. The answer must
    // parse as a JSON object, or the parse throws.
    val answer = HttpClient.newHttpClient().send(ask, HttpResponse.BodyHandlers.ofString())
    Json.parseToJsonElement(answer.body()).jsonObject
}
