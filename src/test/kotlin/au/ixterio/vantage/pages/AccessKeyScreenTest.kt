package au.ixterio.vantage.pages

import au.ixterio.vantage.net.Failure
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.Screen
import kotlin.test.Test
import kotlin.test.assertFalse

/** Connecting the house hub from the access-key screen. */
class AccessKeyScreenTest {
    @Test
    fun anAddressNothingAnswersAtIsSaidToBeUnreachable() {
        var done = false
        Screen { AccessKeyScreen(done = { done = true }) }.use { s ->
            s.waitForText("Connect with an access key")
            s.type(0, "127.0.0.1:9")
            s.type(1, "a-long-access-key-0001")
            s.press("Connect")
            s.waitForText("This computer cannot reach the hub.")
            assertFalse(done)
            assertFalse(House.on)
            // The words are the failure's own.
            s.waitForText(Failure.Unreachable.words)
        }
    }
}
