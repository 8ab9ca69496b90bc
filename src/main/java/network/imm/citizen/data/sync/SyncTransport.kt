package network.imm.citizen.data.sync

import network.imm.citizen.data.api.SyncRequest
import network.imm.citizen.data.api.SyncResponse

/**
 * Sends one outbox batch and returns the server's ack; the app hands it `ApiClient.syncEvents`.
 * An IOException or ApiException it throws is handled by [OperationQueue.drain].
 */
fun interface SyncTransport {
    suspend fun sync(req: SyncRequest): SyncResponse
}
