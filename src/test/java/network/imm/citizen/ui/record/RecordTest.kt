/*
 * Checks the record screen and its access log, opened from the record icon on a member's card on
 * home. Each test seeds a member named Ravi on the server, because launch() waits for that name.
 * It then adds a course or recorded accesses, counts the texts shown, and covers paging and the
 * offline error with retry.
 */
package network.imm.citizen.ui.record

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.util.Locale
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.countText
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The record and its access log, opened from home against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class RecordTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val today: LocalDate = CivilDate.todayInIST().toLocalDateOrNull()!!
    /**
     * Matched as literal English text, not through a string resource.
     */
    private val offline = "The access log needs a connection"

    /**
     * Waits for Ravi, so every test must seed that member before calling it.
     */
    private fun launch() {
        env.launch()
        compose.waitForText("Ravi")
    }

    /**
     * onNode expects exactly one scrollable node, the home list.
     */
    private fun homeList() = compose.onNode(hasScrollAction())

    /** Opens Ravi's record from the icon on his card and waits for its tabs. */
    private fun openRecord() {
        val icon = hasContentDescription(env.string(R.string.record_open_for, "Ravi"))
        homeList().performScrollToNode(icon)
        compose.onNode(icon).performClick()
        // The access tab's label marks the record as open.
        compose.waitForText(env.string(R.string.record_tab_access))
        compose.waitForIdle()
    }

    private fun openAccessLog() {
        compose.onNodeWithText(env.string(R.string.record_tab_access)).performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls the text into view before clicking it.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aGivenDoseShowsWithItsDateAndBadge() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        // First dose three days back, so dose 2 (day 3) falls due today.
        env.server.seedCourse(ravi, firstDoseOn = today.minusDays(3))
        launch()
        // Opening the course caches it; the record lists the doses of the cached courses.
        homeList().performScrollToNode(hasText("Ravi"))
        compose.onNodeWithText("Ravi").performClick()
        compose.waitForText("Dose 1 · day 0")
        env.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(env.string(R.string.home_report_bite))
        openRecord()

        // Only dose 1 is listed; dose 2, although due today, does not appear.
        assertEquals(1, compose.countText("Rabies PEP (Essen, 5 doses) — Dose 1 · day 0"))
        assertEquals(0, compose.countText("Dose 2 · day 3", substring = true))
        val date = CivilDate.of(today.minusDays(3)).display(Locale.getDefault())
        // The dose's date line, in the device locale, followed by the route.
        assertEquals(1, compose.countText("$date · IM"))
        // The course projection carries no provenance tier: the unknown-source badge, not "not synced"
        // (which only the legend shows).
        assertEquals(1, compose.countText(env.string(R.string.provenance_unknown)))
        assertEquals(1, compose.countText(env.string(R.string.provenance_not_synced)))
        // One record id line is shown, matched by its fixed text with an empty id.
        assertEquals(1, compose.countText(env.string(R.string.record_id_line, ""), substring = true))
        assertEquals(0, compose.countText(env.string(R.string.record_empty_title)))
    }

    @Test
    fun theAccessLogListsTheRecordedAccessesWithDeniedOnesMarked() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        env.server.recordAccess(ravi, actorLabel = "Dr. Anjali Menon")
        // A second access through the console, marked denied and without a facility.
        env.server.recordAccess(ravi, actorLabel = "Block officer", facilityName = null, purpose = "PROGRAMME_ADMIN",
            legalBasis = "PUBLIC_HEALTH", via = "CONSOLE", outcome = "DENIED")
        launch()
        openRecord()
        openAccessLog()
        compose.waitForText("Block officer")

        // Each label, channel and reason appears exactly once, with one denied marker. Two entries
        // fit on one page, so neither the empty message nor show-earlier appears.
        assertEquals(1, compose.countText(env.string(R.string.record_access_intro)))
        assertEquals(1, compose.countText("Dr. Anjali Menon"))
        assertEquals(1, compose.countText("General Hospital Thiruvananthapuram"))
        assertEquals(1, compose.countText(" · QR code scan", substring = true))
        assertEquals(1, compose.countText(env.string(R.string.record_access_reason, "To treat you", "Your consent")))
        assertEquals(1, compose.countText("Block officer"))
        assertEquals(1, compose.countText(" · Health-programme console", substring = true))
        assertEquals(1, compose.countText(env.string(R.string.record_access_reason, "Immunisation programme administration", "Public-health law")))
        assertEquals(1, compose.countText(env.string(R.string.record_access_denied)))
        assertEquals(0, compose.countText(env.string(R.string.record_access_empty)))
        assertEquals(0, compose.countText(env.string(R.string.record_show_earlier)))
    }

    @Test
    fun showEarlierAppendsTheNextPageAndDisappearsAtTheEnd() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        (1..7).forEach { env.server.recordAccess(ravi, actorLabel = "Actor $it") }
        launch()
        openRecord()
        openAccessLog()

        // Newest first, five a page.
        compose.waitForText(env.string(R.string.record_show_earlier))
        (3..7).forEach { assertEquals(1, compose.countText("Actor $it")) }
        // The first page holds actors 3 to 7, so actor 2 is not yet shown.
        assertEquals(0, compose.countText("Actor 2"))
        tap(env.string(R.string.record_show_earlier))
        compose.waitForText("Actor 1")
        compose.waitForIdle()
        (1..7).forEach { assertEquals(1, compose.countText("Actor $it")) }
        // After the second page, all seven show and the button is gone because nothing earlier
        // remains.
        assertEquals(0, compose.countText(env.string(R.string.record_show_earlier)))
    }

    @Test
    fun offlineTheAccessErrorShowsAndRetryLoadsTheLog() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        env.server.recordAccess(ravi)
        launch()
        // Unreachable only after home has loaded, so only the access log fails.
        env.server.reachable = false
        openRecord()
        openAccessLog()
        compose.waitForText(offline)
        assertEquals(0, compose.countText("Dr. Anjali Menon"))

        env.server.reachable = true
        // Retry refetches the log once the server is reachable again.
        tap(env.string(R.string.action_retry))
        compose.waitForText("Dr. Anjali Menon")
        compose.waitForIdle()
        // The offline message is replaced by the loaded log.
        assertEquals(0, compose.countText(offline, substring = true))
    }
}
