/*
 * Runs onboarding and re-enrolment through Compose against the stub server. OnboardingPages wraps
 * the page-by-page clicks: notice, consent, phone, then code, until home's settings icon appears.
 * The tests use it to check language choice, local phone validation, the wrong-then-right code,
 * the consent purposes the server recorded, and recovery after a refused refresh.
 */
package network.imm.citizen.ui.onboarding

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.repo.AuthState
import network.imm.citizen.data.repo.LocalePrefs
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Drives the onboarding pages by their texts. */
class OnboardingPages(private val env: StubServerRule, private val compose: ComposeTestRule) {
    /** Clicks the text [id]; [scroll] when it lies in the page's scrolling content. */
    fun tap(id: Int, scroll: Boolean = false) {
        // Clicks by the localized text, so it works whichever language is active.
        compose.waitForText(env.string(id))
        compose.onNodeWithText(env.string(id)).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Notice → consent (research on when asked) → the phone page. */
    fun noticeAndConsent(research: Boolean) {
        // Research consent is optional and ticked only when asked; affirm and agree are always
        // needed to go on.
        tap(R.string.notice_continue)
        if (research) tap(R.string.consent_optional_research, scroll = true)
        tap(R.string.consent_affirm, scroll = true)
        tap(R.string.consent_agree, scroll = true)
        compose.waitForText(env.string(R.string.phone_title))
    }

    fun enterPhone(number: String) {
        // Each page has a single editable field, so the unlabelled set-text match finds it;
        // replacement discards any earlier entry.
        compose.onNode(hasSetTextAction()).performTextReplacement(number)
        tap(R.string.phone_continue)
    }

    /** The code the stand-in sent to [phone], once the code page shows. */
    fun sentCode(phone: String): String {
        compose.waitForText(env.string(R.string.otp_title))
        // Reads the code the server issued for this phone; !! throws if none was sent.
        return env.server.lastOtp(phone)!!
    }

    fun enterCode(code: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        tap(R.string.otp_verify)
    }

    /**
     * Home counts as reached once a node described by the settings title exists, waiting up to ten
     * seconds.
     */
    fun waitForHome() = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(env.string(R.string.settings_title)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Onboarding as a new user, from the app's start against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    /**
     * Without enrolled = true the app starts unenrolled, at onboarding.
     */
    @get:Rule(order = 0)
    val env = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val pages = OnboardingPages(env, compose)
    /**
     * The number as the server keys it; the spaced or prefixed inputs below must normalise to this
     * form to find the sent code.
     */
    private val phone = "+919876543210"

    @Test
    fun aNewUserEnrolsAndTheConsentIsRecorded() {
        env.launch()
        // Choosing Hindi recreates the activity; the flow resumes at the notice, in Hindi from then on.
        compose.waitForText("हिन्दी")
        compose.onNodeWithText("हिन्दी").performScrollTo().performClick()
        // After the switch env.string resolves a different text from the app's default resources,
        // proving the language changed.
        assertNotEquals(env.app.getString(R.string.notice_title), env.string(R.string.notice_title))
        // An exact match, so only the whole translated title counts.
        compose.waitForText(env.string(R.string.notice_title), substring = false)
        pages.noticeAndConsent(research = true)
        pages.enterPhone("98765 43210")
        val right = pages.sentCode(phone)
        // Picks any code other than the real one to force the invalid-code message.
        pages.enterCode(if (right == "000000") "111111" else "000000")
        compose.waitForText(env.string(R.string.err_otp_invalid))
        pages.enterCode(right)
        pages.waitForHome()
        // RESEARCH is recorded because research consent was ticked.
        assertEquals(
            setOf("CORE_SERVICE", "REMINDERS", "RESEARCH"),
            env.server.consentPurposes(env.server.beneficiaryOf(phone)!!)!!.toSet(),
        )
        // The chosen language is stored, not only applied.
        assertEquals("hi", LocalePrefs.language(env.app))
    }

    @Test
    fun aBadNumberIsRefusedLocallyAndAnOfflineRequestSaysSo() {
        // Presets the language so the strings below resolve in English.
        LocalePrefs.setLanguage(env.app, "en")
        env.launch()
        pages.noticeAndConsent(research = false)
        pages.enterPhone("12345 67890")
        compose.waitForText(env.string(R.string.err_phone_invalid))
        // The invalid number never reached the OTP endpoint.
        assertEquals(0, env.server.calls("/v1/auth/otp/request"))

        env.server.reachable = false
        // A valid number, written with country code and space, reaches the request step, which
        // fails offline and stays on the phone page.
        pages.enterPhone("+91 98765 43210")
        compose.waitForText(env.string(R.string.err_offline))
        compose.onNodeWithText(env.string(R.string.phone_title)).assertExists()
    }

    @Test
    fun aFailedConsentRecordingIsRetriedFromItsOwnPage() {
        LocalePrefs.setLanguage(env.app, "en")
        // The first consent recording fails with a retryable error, so the flow stops on the
        // consent retry page after the code is verified.
        env.server.rejectNext("/v1/consents/processing", 503, "INTERNAL", retryable = true)
        env.launch()
        pages.noticeAndConsent(research = false)
        pages.enterPhone("9876543210")
        pages.enterCode(pages.sentCode(phone))
        compose.waitForText(env.string(R.string.consent_retry_title))
        pages.tap(R.string.consent_retry_button)
        pages.waitForHome()
        // The retried recording holds only the purposes chosen, without RESEARCH.
        assertEquals(
            setOf("CORE_SERVICE", "REMINDERS"),
            env.server.consentPurposes(env.server.beneficiaryOf(phone)!!)!!.toSet(),
        )
    }
}

/** Re-enrolment after the server refuses the session's refresh. */
@RunWith(AndroidJUnit4::class)
class ReEnrolmentTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val pages = OnboardingPages(env, compose)

    @Test
    fun aRefusedRefreshShowsTheReasonAndLeadsBackThroughEnrolment() {
        // Starts enrolled, so home shows without onboarding.
        env.launch()
        pages.waitForHome()
        env.server.revokeSessions()
        // The refresh button makes a call whose token refresh the revoked session refuses.
        compose.onNodeWithContentDescription(env.string(R.string.home_refresh)).performClick()

        compose.waitForText(env.string(R.string.reenrol_title))
        compose.waitForText("AUTH_REFRESH_REUSED")
        // The tokens are gone: a call now fails on the phone, with no second exchange.
        val local = runCatching { runBlocking { env.container.api.household() } }.exceptionOrNull()
        assertEquals("AUTH_REQUIRED", (local as ApiException).error.code)
        assertEquals(1, env.server.refreshCalls)
        // Continuing from the re-enrol page leads back to the notice and the full enrolment.
        pages.tap(R.string.notice_continue)
        compose.waitForText(env.string(R.string.notice_title))
        pages.noticeAndConsent(research = false)
        pages.enterPhone("9876543210")
        pages.enterCode(pages.sentCode(env.phone))
        pages.waitForHome()
        assertTrue(env.container.session.state.value is AuthState.Active)
        // The rule's enrolment recorded the first consent; the fresh enrolment records another.
        assertEquals(2, env.server.calls("/v1/consents/processing"))
    }
}
