package network.imm.citizen.data

import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.RecordDoseRequest
import network.imm.citizen.data.repo.RecordDoseOutcome
import network.imm.citizen.data.repo.RefreshOutcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CourseRepository's public calls, through the app's container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CourseRepositoryTest {
    @get:Rule
    val env = StubServerRule(enrolled = true)

    private val container get() = env.container

    private fun seedCourse(): Pair<String, String> {
        val bid = checkNotNull(env.server.beneficiaryOf(env.phone))
        val today = LocalDate.parse(CivilDate.todayInIST().iso)
        return bid to env.server.seedCourse(bid, firstDoseOn = today.minusDays(3), dosesGiven = 1)
    }

    /**
     * Returns a builder keyed by the op id the repository supplies, which is used as the event id,
     * so every call is a new event rather than a replay. administeredAt is now in IST, so the
     * server never sees a future date.
     */
    private fun dose(bid: String, courseId: String) = { opId: String ->
        RecordDoseRequest(
            eventId = opId, beneficiaryId = bid, courseId = courseId, vaccineCode = "RABIES",
            route = "ID", sites = listOf("LEFT_DELTOID", "RIGHT_DELTOID"),
            administeredAt = OffsetDateTime.now(CivilDate.IST).toString(),
        )
    }

    @Test
    fun refreshCourseCachesTheCourseAndKeepsItOffline() {
        val (bid, courseId) = seedCourse()
        runBlocking { container.household.refresh() }
        assertEquals(RefreshOutcome.Fresh, runBlocking { container.courses.refreshCourse(courseId) })
        val cached = checkNotNull(runBlocking { container.courses.course(courseId).first() })
        assertEquals(courseId, cached.response.course.courseId)
        // Filed under the member whose open courses list it, as the record reads it.
        assertEquals(listOf(cached), runBlocking { container.courses.coursesFor(bid).first() })

        env.server.reachable = false
        assertEquals(RefreshOutcome.Offline, runBlocking { container.courses.refreshCourse(courseId) })
        assertEquals(cached, runBlocking { container.courses.course(courseId).first() })
        env.server.reachable = true
        assertTrue(runBlocking { container.courses.refreshCourse("course_missing") } is RefreshOutcome.Failed)
    }

    @Test
    fun recordSelfDoseRecordsQueuesOfflineAndFailsANonRetryableRejection() {
        val (bid, courseId) = seedCourse()
        val recorded = runBlocking { container.courses.recordSelfDose(dose(bid, courseId)) }
        assertTrue(recorded is RecordDoseOutcome.Recorded)
        assertEquals(2, env.server.dosesGiven(courseId))
        assertEquals(0, runBlocking { container.household.pendingOpCount.first() })

        env.server.reachable = false
        val queued = runBlocking { container.courses.recordSelfDose(dose(bid, courseId)) }
        env.server.reachable = true
        assertTrue(queued is RecordDoseOutcome.Queued)
        assertEquals(
            listOf((queued as RecordDoseOutcome.Queued).opId),
            runBlocking { container.db.pendingOps().pendingOrdered() }.map { it.opId },
        )

        // The injected 409 is answered before any other check, so this dose is refused whatever
        // the schedule says.
        env.server.rejectNext("/v1/doses", 409, "COURSE_CLOSED", retryable = false)
        val rejected = runBlocking { container.courses.recordSelfDose(dose(bid, courseId)) }
        assertEquals(RecordDoseOutcome.Rejected("COURSE_CLOSED", null), rejected)
        // One row must be FAILED, with the rejection code as its failureReason (column 1 of the
        // query).
        container.db.query("SELECT state, failureReason FROM pending_ops WHERE state = 'FAILED'", null).use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("COURSE_CLOSED", row.getString(1))
        }
        // The queued dose is still the only pending op.
        assertEquals(listOf(queued.opId), runBlocking { container.db.pendingOps().pendingOrdered() }.map { it.opId })
    }
}
