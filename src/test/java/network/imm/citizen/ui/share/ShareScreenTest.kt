/*
 * Tests the share screen. Opening it mints a share token for the account holder and shows it as a
 * QR code with a countdown. A new token is minted when the countdown ends, when 15-minute
 * pre-authorisation is chosen, and on retry after an offline error. Mints are read back from the
 * server by holder id, so each read of minted sees every mint so far. Time only moves when a test
 * moves it, one second at a time on both the main looper and the compose clock.
 */
package network.imm.citizen.ui.share

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.stubs.StubCitizenServer
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Sharing the record by rotating QR code, from home's share action against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ShareScreenTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * This is the holder's beneficiary id; the `!!` fails if the phone has no account.
     */
    private val member: String get() = env.server.beneficiaryOf(env.phone)!!
    /**
     * The getter is re-queried on each read, so waits can poll it.
     */
    private val minted get() = env.server.mintedTokens(member)

    @Before
    fun launch() {
        env.launch()
    }

    /**
     * Polls up to 10 seconds until a node carries the QR content description.
     */
    private fun waitForQr() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription(env.string(R.string.share_qr_description))).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openShare() {
        compose.waitForText(env.string(R.string.home_share_record))
        compose.onNodeWithText(env.string(R.string.home_share_record)).performClick()
        compose.waitForText(env.string(R.string.share_title))
    }

    /**
     * Lets [seconds] pass, one tick at a time: the countdown runs on the main looper, the ring's
     * animation on the compose clock.
     */
    private fun passSeconds(seconds: Int) = repeat(seconds) {
        // Runs whatever the countdown has posted for the next second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Advances the ring animation by the same second.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
    }

    @Test
    fun showsTheMembersQrAndCountsDownEachSecond() {
        openShare()
        waitForQr()
        val token = minted.single()
        // The scope is compared as an ordered list.
        assertEquals(listOf("demographics", "doses", "courses"), token.scope)
        // The first mint carries no pre-authorisation.
        assertNull(token.preauthoriseMinutes)
        // The countdown starts from ROTATE_SECONDS, 60, shown as 1:00.
        compose.onNodeWithText("1:00").assertExists()

        passSeconds(1)
        compose.onNodeWithText("0:59").assertExists()
        passSeconds(1)
        compose.onNodeWithText("0:58").assertExists()
    }

    @Test
    fun whenTheCountdownRunsOutANewCodeIsMinted() {
        openShare()
        waitForQr()
        // After 59 seconds, one second is left.
        passSeconds(StubCitizenServer.ROTATE_SECONDS - 1)
        compose.onNodeWithText("0:01").assertExists()

        passSeconds(1)
        // The 60th second triggers a second mint; the countdown then restarts at 1:00 with a fresh
        // QR.
        compose.waitUntil(10_000) { minted.size == 2 }
        compose.waitForText("1:00")
        waitForQr()
    }

    @Test
    fun fifteenMinutesMintsAgainAndShowsTheUntilTime() {
        openShare()
        waitForQr()
        compose.onNodeWithText(env.string(R.string.share_preauth_15m)).performScrollTo().performClick()

        compose.waitUntil(10_000) { minted.size == 2 }
        // The newest mint asks for 15 minutes.
        assertEquals(15, minted.last().preauthoriseMinutes)
        // Formatting with an empty argument leaves only the note's fixed text to look for.
        compose.waitForText(env.string(R.string.share_preauth_until_note, ""))
        compose.onNodeWithText(env.string(R.string.share_preauth_window_note)).assertExists()
    }

    @Test
    fun aMintAnsweringAfterANewerOneDoesNotReplaceIt() {
        // Delays the first mint's answer by 1.5 seconds. The server records the mint at once but
        // answers late.
        env.server.holdNext("/v1/share/tokens", 1_500)
        openShare()
        // The first mint is counted as soon as it is handled, before its held answer arrives.
        compose.waitUntil(10_000) { minted.size == 1 }
        // The hold applied only once, so this second mint is answered without delay.
        compose.onNodeWithText(env.string(R.string.share_preauth_15m)).performScrollTo().performClick()
        compose.waitForText(env.string(R.string.share_preauth_until_note, ""))

        // Sleeping 2 seconds outlasts the 1.5-second hold, so the older answer has arrived by the
        // check.
        Thread.sleep(2_000)
        compose.waitForIdle()
        // The 15-minute note must still show, so the late, older answer did not replace it.
        compose.onNodeWithText(env.string(R.string.share_preauth_until_note, ""), substring = true).assertExists()
    }

    @Test
    fun offlineShowsTheErrorAndRetryMintsOnceTheServerAnswers() {
        // Home must be loaded before the server is cut, so only the mint fails.
        compose.waitForText(env.string(R.string.home_share_record))
        env.server.reachable = false
        openShare()
        compose.waitForText(ShareErrors.OFFLINE)
        // Dropped connections never reach the server's handler, so nothing is minted.
        assertEquals(0, minted.size)

        env.server.reachable = true
        compose.onNodeWithText(env.string(R.string.action_retry)).performScrollTo().performClick()
        waitForQr()
        // Exactly one mint means the retry made a single request.
        assertEquals(1, minted.size)
        compose.onNodeWithText(ShareErrors.OFFLINE).assertDoesNotExist()
    }
}
