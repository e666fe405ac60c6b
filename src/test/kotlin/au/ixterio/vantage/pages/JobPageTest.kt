/*
 * Tests BoxJobs.load against a hub server, with one test per outcome: a job the hub has comes back
 * Ok with its sources, and a job it lacks comes back Failed with missing set. Each test starts its
 * own server on its own port and saves its address and key with House before loading.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A job page reads its job from the box (here the hub, for a business that is not a box). */
class JobPageTest {
    private val key = "k-jobs-0123456789abcd"
    private val biz = Business("ixterio", "IxteRio", "")

    @Test
    fun `a job's figures and sources come back`() = Stand("hub.mjs", 18615, """{"key":"$key","connectors/jobs/sales":{
        "job":"sales","name":"Sales","kind":"money","sources":[{"kind":"stripe","name":"Stripe","health":"ok","count":2}],
        "today":{"AUD":120},"week":{"AUD":480},"waiting":1,"failed":0,"items":[]}}""").use {
        House.save("http://127.0.0.1:18615/", key)
        val got = assertIs<BoxJobs.Got.Ok>(runBlocking { BoxJobs.load(biz, "sales", null) })
        assertEquals(listOf("stripe"), got.job.sources.map { it.kind })
    }

    @Test
    fun `a job the box does not have is not set up yet`() = Stand("hub.mjs", 18616, """{"key":"$key"}""").use {
        House.save("http://127.0.0.1:18616/", key)
        // This hub holds only the key, so the marketing job comes back Failed with missing true
        // rather than as some other failure.
        val got = assertIs<BoxJobs.Got.Failed>(runBlocking { BoxJobs.load(biz, "marketing", null) })
        assertTrue(got.missing)
    }
}
