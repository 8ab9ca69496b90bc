/*
 * Drives the course schedule screen end to end. Each test seeds a member and a rabies PEP course
 * on env's server, launches the app, opens the member from home and waits for the schedule's as-of
 * line, then counts texts. Rule order 0 wraps order 1, so the server environment surrounds the
 * compose rule. Every expected date is derived from today, the IST civil date. The server computes
 * dose states against that same date, so the expected states follow from the seeded first-dose
 * date.
 */
package network.imm.citizen.ui.schedule

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import network.imm.citizen.R
import network.imm.citizen.StubServerRule
import network.imm.citizen.countText
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Schedule of a course, opened from home against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class ScheduleTest {
    @get:Rule(order = 0)
    val env = StubServerRule(enrolled = true)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The `!!` fails construction if the IST date cannot be read as a LocalDate.
     */
    private val today: LocalDate = CivilDate.todayInIST().toLocalDateOrNull()!!
    private val title = "Rabies PEP (Essen, 5 doses)"

    /** Seeds Ravi with a course whose first dose was given three days ago; returns the course id. */
    private fun seed(): String = env.server.seedCourse(env.server.seedMember(env.phone, "Ravi"), firstDoseOn = today.minusDays(3))

    /** Starts the app and opens Ravi's course from home; [beforeOpen] runs once home lists him. */
    private fun openCourse(beforeOpen: () -> Unit = {}) {
        env.launch()
        compose.waitForText("Ravi")
        // Runs after home has listed Ravi but before his course opens. Anything changed here, such
        // as cutting the server, affects only the schedule's own fetch.
        beforeOpen()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Ravi"))
        compose.onNodeWithText("Ravi").performClick()
        // Home is taken as left once its report-bite label disappears; the wait gives up after 10
        // seconds.
        compose.waitUntil(10_000) { compose.countText(env.string(R.string.home_report_bite)) == 0 }
    }

    private fun waitForSchedule(asOf: LocalDate = today) {
        // The schedule counts as loaded once its as-of line shows asOf. A stale course passes an
        // earlier date, because the server reports as_of that many days back.
        compose.waitForText(env.string(R.string.schedule_as_of, formatDay(asOf)))
        compose.waitForIdle()
    }

    @Test
    fun aCourseShowsItsTitleProgressAndEachDoseWithStateAndDates() {
        seed()
        openCourse()
        waitForSchedule()
        assertEquals(1, compose.countText(title))
        assertEquals(1, compose.countText(env.string(R.string.course_progress, 1, 5)))
        // Labels come from the protocol offsets 0, 3, 7, 14 and 28, and each must appear exactly
        // once.
        listOf(0, 3, 7, 14, 28).forEachIndexed { i, day -> assertEquals(1, compose.countText("Dose ${i + 1} · day $day")) }
        // Dose 1 was given three days ago; dose 2 is due today in its window; the rest are upcoming.
        assertEquals(1, compose.countText(env.string(R.string.dose_state_administered)))
        assertEquals(1, compose.countText(formatDay(today.minusDays(3))))
        assertEquals(1, compose.countText(env.string(R.string.dose_state_due_today)))
        // Dose 2 is due today. Its nominal date is anchor + 3, and dose 1 (given on the anchor,
        // today − 3) plus the 3-day gap also lands on today.
        assertEquals(1, compose.countText(env.string(R.string.next_due_on, formatDay(today))))
        // A later dose's window runs from one day before to two days after its due date, here
        // today − 1 to today + 2.
        assertEquals(1, compose.countText(env.string(R.string.schedule_window, formatWindow(today.minusDays(1), today.plusDays(2)))))
        assertEquals(1, compose.countText(env.string(R.string.dose_helper_due_today)))
        // Doses 3 to 5 are due today + 4, + 11 and + 25, so each window still starts after today.
        assertEquals(3, compose.countText(env.string(R.string.dose_state_scheduled)))
        // Dose 5 falls on anchor today − 3 plus 28 days, which is today + 25.
        assertEquals(1, compose.countText(env.string(R.string.next_due_on, formatDay(today.plusDays(25)))))
        assertEquals(0, compose.countText(env.string(R.string.schedule_stale_banner)))
        assertEquals(0, compose.countText(env.string(R.string.course_provisional)))
    }

    @Test
    fun aCourseComputedBeforeTodayShowsTheStaleBanner() {
        // With 2 stale days the server answers as_of two days back, which the wait below expects.
        env.server.makeStale(seed(), days = 2)
        openCourse()
        waitForSchedule(asOf = today.minusDays(2))
        assertEquals(1, compose.countText(env.string(R.string.schedule_stale_banner)))
        assertEquals(0, compose.countText(env.string(R.string.course_provisional)))
    }

    @Test
    fun aProvisionalCourseShowsTheProvisionalBanner() {
        // The server flags both course and projection provisional, and adds a course_provisional
        // warning to the projection.
        env.server.makeProvisional(seed())
        openCourse()
        waitForSchedule()
        assertEquals(1, compose.countText(env.string(R.string.course_provisional)))
        assertEquals(0, compose.countText(env.string(R.string.schedule_stale_banner)))
    }

    @Test
    fun offlineWithNothingCachedShowsTheMessageAndRetryLoadsTheCourse() {
        val course = seed()
        // Home has already loaded when the server is cut, so only the course fetch fails.
        openCourse(beforeOpen = { env.server.reachable = false })
        compose.waitForText("You are offline")
        assertEquals(0, compose.countText(title))
        env.server.reachable = true
        compose.onNodeWithText(env.string(R.string.action_retry)).performClick()
        waitForSchedule()
        assertFalse(compose.countText("You are offline", substring = true) > 0)
        assertEquals(1, compose.countText(title))
        // The server counts only requests that reached it while reachable, so a positive count
        // shows the retry's fetch got through.
        assertTrue(env.server.calls("/v1/courses/$course") > 0)
    }
}
