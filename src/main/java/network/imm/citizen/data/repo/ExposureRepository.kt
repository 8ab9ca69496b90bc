/*
 * Sends an exposure report to the API and, when the call cannot finish now, hands it to the
 * operation queue for later sync. `report` tries the live call first and returns Rejected for
 * non-retryable API errors. For retryable errors or an IOException it enqueues a JSON copy of the
 * request and returns Queued.
 */
package network.imm.citizen.data.repo

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.ApiException
import network.imm.citizen.data.api.CreateExposureRequest
import network.imm.citizen.data.sync.OpTypes
import network.imm.citizen.data.sync.OperationQueue
import network.imm.citizen.data.sync.Uuid7

/**
 * Reporting an exposure. A retryable rejection or a network failure queues it
 * (`CREATE_EXPOSURE`); a non-retryable rejection is returned as [ReportExposureOutcome.Rejected].
 */
class ExposureRepository(
    private val api: ApiClient,
    private val json: Json,
    private val queue: OperationQueue,
) {
    suspend fun report(req: CreateExposureRequest): ReportExposureOutcome {
        try {
            // Each attempt passes a new id from Uuid7.generate().
            return ReportExposureOutcome.Reported(api.createExposure(req, Uuid7.generate()))
        } catch (ex: ApiException) {
            if (!ex.error.retryable) return ReportExposureOutcome.Rejected(ex.error.code)
        } catch (_: IOException) {
            // fall through to queueing
        }
        // The request is encoded with its serializer, then parsed back into the JsonObject that
        // the queue's payload lambda returns.
        queue.enqueue(OpTypes.CREATE_EXPOSURE) { _ ->
            json.parseToJsonElement(json.encodeToString(CreateExposureRequest.serializer(), req)) as JsonObject
        }
        return ReportExposureOutcome.Queued
    }
}
