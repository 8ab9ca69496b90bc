package network.imm.citizen.data.sync

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.SyncEventBody
import network.imm.citizen.data.api.SyncRequest
import network.imm.citizen.data.api.SyncResponse
import network.imm.citizen.data.db.PendingOpEntity
import network.imm.citizen.data.db.TaskCardEntity

/**
 * The outbox engine. Mints a UUIDv7 per op at enqueue time. [drain] sends batches in chunks of
 * [batchSize], parses `type`+`payload` into a [SyncEventBody], and acts on the ack:
 *  - **accepted / duplicates** → delete.
 *  - **conflicts** → delete the op; raise a [network.imm.citizen.data.db.TaskCardEntity].
 *  - **batch rejection** → `retryable` ⇒ bump attempts + signal retry; otherwise mark the ops failed
 *    and raise a card.
 *  - **IOException** → bump attempts + [DrainOutcome.retryNeeded] (leave the queue intact).
 */
class OperationQueue(
    private val store: PendingOpStore,
    private val mintId: () -> String = { Uuid7.generate() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val batchSize: Int = 50,
) {
    fun enqueue(type: String, payloadFor: (opId: String) -> JsonObject): PendingOpEntity {
        // The id is minted before the payload so payloadFor can embed it.
        val opId = mintId()
        // mintId is injectable; a non-UUIDv7 id throws here and nothing is inserted.
        require(Uuid7.isValid(opId)) { "operation ids must be UUIDv7" }
        val op =
            PendingOpEntity(
                opId = opId,
                type = type,
                payloadJson = payloadFor(opId).toString(),
                createdAtMs = clock(),
            )
        store.insert(op)
        return op
    }

    /**
     * Drain until the queue is empty, a batch is rejected or a batch signals retry. A batch smaller
     * than [batchSize] ends the drain (no extra empty round-trip). [deviceId] is threaded into every
     * [SyncRequest].
     */
    suspend fun drain(deviceId: String, transport: SyncTransport, conflicts: ConflictSink): DrainOutcome {
        var outcome = DrainOutcome()
        while (true) {
            // Unresolved ops stay in the store, so the next pass re-reads them.
            val batch = store.pendingOrdered().take(batchSize)
            if (batch.isEmpty()) return outcome
            // A stored payload that is not a JSON object throws here, before anything is sent.
            val events = batch.map { SyncEventBody(eventId = it.opId, type = it.type, payload = parsePayload(it.payloadJson)) }
            val resp: SyncResponse
            try {
                resp = transport.sync(SyncRequest(deviceId, events))
            } catch (e: IOException) {
                // Network drop: keep the queue intact, bump attempts and signal a retry.
                store.bumpAttempts(batch.map { it.opId })
                // Counts from batches already sent are kept in the returned outcome.
                return outcome.copy(retryNeeded = true)
            } catch (e: ApiException) {
                return outcome + handleBatchRejection(batch, e, conflicts)
            }
            outcome = outcome + apply(batch, resp, conflicts)
            // A short batch means the store held no more ops when read.
            if (batch.size < batchSize) return outcome
        }
    }

    private fun apply(batch: List<PendingOpEntity>, resp: SyncResponse, sink: ConflictSink): DrainOutcome {
        val byId = batch.associateBy { it.opId }
        val resolved = ArrayList<String>()
        // Acks for ids outside this batch are ignored, so they never delete other ops.
        val accepted = resp.accepted.filter { byId.containsKey(it) }
        resolved += accepted
        resp.duplicates.filter { byId.containsKey(it) }.let { resolved += it }

        var conflictCount = 0
        for (conflict in resp.conflicts) {
            // A conflict naming an unknown id raises no card and is not counted.
            val op = byId[conflict.eventId] ?: continue
            resolved += op.opId
            // An empty server taskId falls back to the op id for the card.
            conflictCount++
            sink.raise(
                TaskCardEntity(
                    taskId = conflict.taskId.ifEmpty { op.opId },
                    kind = TaskCardEntity.KIND_SYNC_CONFLICT,
                    severity = "HIGH",
                    relatedEventId = conflict.eventId,
                    detail = conflict.reason,
                    createdAtMs = clock(),
                ),
            )
        }
        // Deletion runs only after every conflict card has been raised.
        if (resolved.isNotEmpty()) store.delete(resolved)

        // Anything the response did not mention stays queued for retry.
        val unresolved = batch.map { it.opId } - resolved.toSet()
        // Ops the response omitted get an extra attempt and remain queued.
        if (unresolved.isNotEmpty()) store.bumpAttempts(unresolved)

        return DrainOutcome(
            accepted = accepted.size,
            duplicates = resp.duplicates.count { byId.containsKey(it) },
            conflicts = conflictCount,
        )
    }

    private fun handleBatchRejection(
        batch: List<PendingOpEntity>,
        e: ApiException,
        sink: ConflictSink,
    ): DrainOutcome {
        // Retryable ⇒ bump attempts and signal a retry for the whole batch.
        if (e.error.retryable) {
            // Nothing is deleted; retryNeeded makes drain return after this batch.
            store.bumpAttempts(batch.map { it.opId })
            return DrainOutcome(retryNeeded = true)
        }
        // Terminal rejection: mark failed + raise a card for the whole batch.
        for (op in batch) {
            // Every op in the batch gets the same error code; the "failed:" prefix keeps these
            // card ids apart from conflict cards.
            store.markFailed(op.opId, e.error.code)
            sink.raise(
                TaskCardEntity(
                    taskId = "failed:${op.opId}",
                    kind = TaskCardEntity.KIND_SYNC_REJECTED,
                    severity = "HIGH",
                    relatedEventId = op.opId,
                    detail = e.error.code,
                    createdAtMs = clock(),
                ),
            )
        }
        return DrainOutcome(failed = batch.size)
    }

    // Malformed JSON or a non-object value throws instead of producing a payload.
    private fun parsePayload(raw: String): JsonObject =
        Json.parseToJsonElement(raw) as JsonObject

    // retryNeeded is OR-ed so a retry signal from any batch survives.
    private operator fun DrainOutcome.plus(o: DrainOutcome) =
        DrainOutcome(accepted + o.accepted, duplicates + o.duplicates, conflicts + o.conflicts, failed + o.failed, retryNeeded || o.retryNeeded)
}
