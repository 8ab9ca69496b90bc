package network.imm.citizen.ui.record

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.util.Locale
import network.imm.citizen.MainActivity
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CivilDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The record and its access log (job 8), opened from home against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class RecordTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val today: LocalDate = CivilDate.todayInIST().toLocalDateOrNull()!!
    private val offline = "The access log needs a connection"

    @After
    fun close() {
        scenario?.close()
    }

    private fun s(id: Int, vararg args: Any): String = env.app.getString(id, *args)

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text, substring = true) > 0 }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Ravi")
    }

    private fun homeList() = compose.onNode(hasScrollAction())

    /** Opens Ravi's record from the icon on his card and waits for its tabs. */
    private fun openRecord() {
        val icon = hasContentDescription(s(R.string.record_open_for, "Ravi"))
        homeList().performScrollToNode(icon)
        compose.onNode(icon).performClick()
        waitFor(s(R.string.record_tab_access))
        compose.waitForIdle()
    }

    private fun openAccessLog() {
        compose.onNodeWithText(s(R.string.record_tab_access)).performClick()
        compose.waitForIdle()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aGivenDoseShowsWithItsDateAndBadge() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        env.server.seedCourse(ravi, firstDoseOn = today.minusDays(3))
        launch()
        // Opening the course caches it; the record lists the doses of the cached courses.
        homeList().performScrollToNode(hasText("Ravi"))
        compose.onNodeWithText("Ravi").performClick()
        waitFor("Dose 1 · day 0")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(s(R.string.home_report_bite))
        openRecord()

        assertEquals(1, count("Rabies PEP (Essen, 5 doses) — Dose 1 · day 0"))
        assertEquals(0, count("Dose 2 · day 3", substring = true))
        val date = CivilDate.of(today.minusDays(3)).display(Locale.getDefault())
        assertEquals(1, count("$date · IM"))
        // The course projection carries no provenance tier: the dose badge and the legend's own.
        assertEquals(2, count(s(R.string.provenance_not_synced)))
        assertEquals(1, count(s(R.string.record_id_line, ""), substring = true))
        assertEquals(0, count(s(R.string.record_empty_title)))
    }

    @Test
    fun theAccessLogListsTheRecordedAccessesWithDeniedOnesMarked() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        env.server.recordAccess(ravi, actorLabel = "Dr. Anjali Menon")
        env.server.recordAccess(ravi, actorLabel = "Block officer", facilityName = null, purpose = "PROGRAMME_ADMIN",
            legalBasis = "PUBLIC_HEALTH", via = "CONSOLE", outcome = "DENIED")
        launch()
        openRecord()
        openAccessLog()
        waitFor("Block officer")

        assertEquals(1, count(s(R.string.record_access_intro)))
        assertEquals(1, count("Dr. Anjali Menon"))
        assertEquals(1, count("General Hospital Thiruvananthapuram"))
        assertEquals(1, count(" · QR code scan", substring = true))
        assertEquals(1, count(s(R.string.record_access_reason, "To treat you", "Your consent")))
        assertEquals(1, count("Block officer"))
        assertEquals(1, count(" · Health-programme console", substring = true))
        assertEquals(1, count(s(R.string.record_access_reason, "Immunisation programme administration", "Public-health law")))
        assertEquals(1, count(s(R.string.record_access_denied)))
        assertEquals(0, count(s(R.string.record_access_empty)))
        assertEquals(0, count(s(R.string.record_show_earlier)))
    }

    @Test
    fun showEarlierAppendsTheNextPageAndDisappearsAtTheEnd() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        (1..7).forEach { env.server.recordAccess(ravi, actorLabel = "Actor $it") }
        launch()
        openRecord()
        openAccessLog()

        // Newest first, five a page.
        waitFor(s(R.string.record_show_earlier))
        (3..7).forEach { assertEquals(1, count("Actor $it")) }
        assertEquals(0, count("Actor 2"))
        tap(s(R.string.record_show_earlier))
        waitFor("Actor 1")
        compose.waitForIdle()
        (1..7).forEach { assertEquals(1, count("Actor $it")) }
        assertEquals(0, count(s(R.string.record_show_earlier)))
    }

    @Test
    fun offlineTheAccessErrorShowsAndRetryLoadsTheLog() {
        val ravi = env.server.seedMember(env.phone, "Ravi")
        env.server.recordAccess(ravi)
        launch()
        env.server.reachable = false
        openRecord()
        openAccessLog()
        waitFor(offline)
        assertEquals(0, count("Dr. Anjali Menon"))

        env.server.reachable = true
        tap(s(R.string.action_retry))
        waitFor("Dr. Anjali Menon")
        compose.waitForIdle()
        assertEquals(0, count(offline, substring = true))
    }
}
