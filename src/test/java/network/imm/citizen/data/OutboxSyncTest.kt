/*
 * Exercises the offline outbox end to end. A member added while the server is unreachable becomes
 * one pending operation. That operation is then drained either through a directly built SyncWorker
 * or through the queue's drain with a chosen transport. Each test flips the stub server's
 * reachability, token state or next rejection between steps. It then checks the worker's Result,
 * the local pending count and rows, and what the server holds.
 */
package network.imm.citizen.data

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.imm.citizen.StubServerRule
import network.imm.citizen.data.api.CivilDate
import network.imm.citizen.data.api.CreateBeneficiaryRequest
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.data.repo.AddMemberOutcome
import network.imm.citizen.data.repo.AuthState
import network.imm.citizen.data.sync.SyncTransport
import network.imm.citizen.data.sync.SyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The outbox drains to /v1/sync/events through [SyncWorker], against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OutboxSyncTest {
    /**
     * The rule starts with an enrolled session, so the sync calls are authorised from the start.
     */
    @get:Rule
    val env = StubServerRule(enrolled = true)

    private val container get() = env.container

    /**
     * Runs one SyncWorker pass to completion on the test thread and returns its Result, so tests
     * can compare it with retry() or success().
     */
    private fun sync(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(env.app).build().doWork() }

    /**
     * Toggles reachability off only around addMember so that it returns Queued, then back on so
     * later calls reach the server. It returns the op's id; single() throws unless exactly one op
     * is pending, so call it only on an empty outbox.
     */
    private fun addOffline(name: String, dob: String? = null): String {
        env.server.reachable = false
        val req = CreateBeneficiaryRequest(fullName = name, dateOfBirth = dob?.let(::CivilDate), relationship = "CHILD")
        assertEquals(AddMemberOutcome.Queued, runBlocking { container.household.addMember(req, "en") })
        env.server.reachable = true
        // pendingOrdered lists only ops still waiting, so this id is the one just queued.
        return runBlocking { container.db.pendingOps().pendingOrdered() }.single().opId
    }

    /**
     * Pairs each listed member's name with its pendingSync flag: true marks a queued local
     * placeholder, false a member the server returned.
     */
    private fun memberNames() = runBlocking { container.household.members.first() }.map { it.member.beneficiary.fullName to it.pendingSync }

    @Test
    fun queuedAddMemberWaitsOutANetworkFailureThenDrainsToTheServer() {
        addOffline("Asha")
        assertEquals(listOf("Asha" to true), memberNames().filter { it.first == "Asha" })

        // Still unreachable: the op stays queued with one more attempt, and the worker asks for a retry.
        env.server.reachable = false
        // A network failure yields retry(), not failure(), so WorkManager reschedules the pass and
        // the op is kept.
        assertEquals(ListenableWorker.Result.retry(), sync())
        val kept = runBlocking { container.db.pendingOps().pendingOrdered() }.single()
        assertEquals(1, kept.attempts)

        env.server.reachable = true
        // Once reachable, the same op is sent and acknowledged, so the pass succeeds and the
        // outbox empties.
        assertEquals(ListenableWorker.Result.success(), sync())
        assertTrue("Asha" in env.server.householdNames(env.phone))
        assertEquals(0, runBlocking { container.household.pendingOpCount.first() })
        // The re-pulled household holds the synced member once, with no pending placeholder left.
        assertEquals(listOf("Asha" to false), memberNames().filter { it.first == "Asha" })
        // A successful drain records a sync time, which stays null until then.
        assertTrue(runBlocking { container.household.lastSyncAtMs.first() } != null)
    }

    @Test
    fun anEventSentAgainAfterALostAckCountsAsADuplicate() {
        addOffline("Meera")
        val deviceId = checkNotNull(container.session.deviceId())
        // The server applies the batch but the answer never arrives.
        val lostAck = SyncTransport { req -> container.api.syncEvents(req); throw IOException("connection reset") }
        // Drains the queue directly rather than through the worker, so the first and second sends
        // can use different transports.
        val first = runBlocking { container.queue.drain(deviceId, lostAck, container.conflictSink) }
        assertTrue(first.retryNeeded)
        assertEquals(1, runBlocking { container.household.pendingOpCount.first() })

        val second = runBlocking {
            container.queue.drain(deviceId, SyncTransport(container.api::syncEvents), container.conflictSink)
        }
        // Resending the same event is counted by the server as a duplicate, not a new acceptance,
        // yet it still clears the op. The server therefore ends with a single member of that name.
        assertEquals(1, second.duplicates)
        assertEquals(0, second.accepted)
        assertEquals(0, runBlocking { container.household.pendingOpCount.first() })
        assertEquals(1, env.server.householdNames(env.phone).count { it == "Meera" })
    }

    @Test
    fun queuedChangesWaitOutAnUnusableSessionAndAreDeliveredAfterReEnrolment() {
        addOffline("Lata")
        // An expired access token whose refresh fails, then a dead session: the change waits.
        env.server.expireAccessTokens()
        // The expired token forces a refresh, and the retryable 503 on it makes the pass end in
        // retry.
        env.server.rejectNext("/v1/auth/refresh", 503, "INTERNAL", retryable = true)
        assertEquals(ListenableWorker.Result.retry(), sync())
        env.server.revokeSessions()
        // Any API call now tries a refresh that the revoked session refuses; runCatching swallows
        // the expected exception, and only the resulting session state matters.
        runCatching { runBlocking { container.api.household() } }
        assertEquals(AuthState.ReEnrolRequired("AUTH_REFRESH_REUSED"), container.session.state.value)
        assertEquals(ListenableWorker.Result.retry(), sync())
        // Neither auth-blocked pass delivered the op, and together they leave its attempt count at
        // 1.
        assertEquals(1, runBlocking { container.db.pendingOps().pendingOrdered() }.single().attempts)

        // Re-enrolment must begin before env.enrol() can enrol again; afterwards the held op goes
        // out on the new session exactly once.
        container.session.beginReEnrolment()
        env.enrol()
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(1, env.server.householdNames(env.phone).count { it == "Lata" })
        assertEquals(listOf("Lata" to false), memberNames().filter { it.first == "Lata" })
    }

    @Test
    fun aBatchRejectionRetriesWhenRetryableAndOtherwiseFailsTheOpsWithACard() {
        val opId = addOffline("Kiran")
        // A retryable batch rejection behaves like a network failure: retry, and the op stays
        // pending.
        env.server.rejectNext("/v1/sync/events", 503, "INTERNAL", retryable = true)
        assertEquals(ListenableWorker.Result.retry(), sync())
        assertEquals(1, runBlocking { container.household.pendingOpCount.first() })

        // A non-retryable rejection ends the pass as success because nothing is left to retry. The
        // op leaves the pending count and is turned into a task card.
        env.server.rejectNext("/v1/sync/events", 422, "VALIDATION_FAILED", retryable = false)
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(0, runBlocking { container.household.pendingOpCount.first() })
        // single() also proves exactly one card was opened for the one rejected op.
        val card = runBlocking { container.household.openTasks.first() }.single()
        assertEquals(TaskCardEntity.KIND_SYNC_REJECTED, card.kind)
        assertEquals(opId, card.relatedEventId)
        // The rejected op stays in pending_ops as a FAILED row carrying the server's error code,
        // but it no longer counts as pending.
        container.db.query("SELECT state, failureReason FROM pending_ops WHERE opId = ?", arrayOf(opId)).use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("FAILED", row.getString(0))
            assertEquals("VALIDATION_FAILED", row.getString(1))
        }
        assertTrue("Kiran" !in env.server.householdNames(env.phone))
    }
}
