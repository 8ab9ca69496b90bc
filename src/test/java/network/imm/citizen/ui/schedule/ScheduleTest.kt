package network.imm.citizen.ui.schedule

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import network.imm.citizen.MainActivity
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CivilDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Schedule of a course (job 5), opened from home against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class ScheduleTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val today: LocalDate = CivilDate.todayInIST().toLocalDateOrNull()!!
    private val title = "Rabies PEP (Essen, 5 doses)"

    @After
    fun close() {
        scenario?.close()
    }

    private fun s(id: Int, vararg args: Any): String = env.app.getString(id, *args)

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text, substring = true) > 0 }

    /** Seeds Ravi with a course whose first dose was given three days ago; returns the course id. */
    private fun seed(): String = env.server.seedCourse(env.server.seedMember(env.phone, "Ravi"), firstDoseOn = today.minusDays(3))

    /** Starts the app and opens Ravi's course from home; [beforeOpen] runs once home lists him. */
    private fun openCourse(beforeOpen: () -> Unit = {}) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Ravi")
        beforeOpen()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Ravi"))
        compose.onNodeWithText("Ravi").performClick()
        compose.waitUntil(10_000) { count(s(R.string.home_report_bite)) == 0 }
    }

    private fun waitForSchedule(asOf: LocalDate = today) {
        waitFor(s(R.string.schedule_as_of, formatDay(asOf)))
        compose.waitForIdle()
    }

    @Test
    fun aCourseShowsItsTitleProgressAndEachDoseWithStateAndDates() {
        seed()
        openCourse()
        waitForSchedule()
        assertEquals(1, count(title))
        assertEquals(1, count(s(R.string.course_progress, 1, 5)))
        listOf(0, 3, 7, 14, 28).forEachIndexed { i, day -> assertEquals(1, count("Dose ${i + 1} · day $day")) }
        // Dose 1 was given three days ago; dose 2 is due today in its window; the rest are upcoming.
        assertEquals(1, count(s(R.string.dose_state_administered)))
        assertEquals(1, count(formatDay(today.minusDays(3))))
        assertEquals(1, count(s(R.string.dose_state_due_today)))
        assertEquals(1, count(s(R.string.next_due_on, formatDay(today))))
        assertEquals(1, count(s(R.string.schedule_window, formatWindow(today.minusDays(1), today.plusDays(2)))))
        assertEquals(1, count(s(R.string.dose_helper_due_today)))
        assertEquals(3, count(s(R.string.dose_state_scheduled)))
        assertEquals(1, count(s(R.string.next_due_on, formatDay(today.plusDays(25)))))
        assertEquals(0, count(s(R.string.schedule_stale_banner)))
        assertEquals(0, count(s(R.string.course_provisional)))
    }

    @Test
    fun aCourseComputedBeforeTodayShowsTheStaleBanner() {
        env.server.makeStale(seed(), days = 2)
        openCourse()
        waitForSchedule(asOf = today.minusDays(2))
        assertEquals(1, count(s(R.string.schedule_stale_banner)))
        assertEquals(0, count(s(R.string.course_provisional)))
    }

    @Test
    fun aProvisionalCourseShowsTheProvisionalBanner() {
        env.server.makeProvisional(seed())
        openCourse()
        waitForSchedule()
        assertEquals(1, count(s(R.string.course_provisional)))
        assertEquals(0, count(s(R.string.schedule_stale_banner)))
    }

    @Test
    fun offlineWithNothingCachedShowsTheMessageAndRetryLoadsTheCourse() {
        val course = seed()
        openCourse(beforeOpen = { env.server.reachable = false })
        waitFor("You are offline")
        assertEquals(0, count(title))
        env.server.reachable = true
        compose.onNodeWithText(s(R.string.action_retry)).performClick()
        waitForSchedule()
        assertFalse(count("You are offline", substring = true) > 0)
        assertEquals(1, count(title))
        assertTrue(env.server.calls("/v1/courses/$course") > 0)
    }
}
