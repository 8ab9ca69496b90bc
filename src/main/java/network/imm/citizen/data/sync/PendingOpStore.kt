/*
 * Persists outbox ops that OperationQueue inserts, then deletes, retries or marks failed.
 */
package network.imm.citizen.data.sync

import network.imm.citizen.data.db.PendingOpEntity

/** The outbox storage that [OperationQueue] drains. */
interface PendingOpStore {
    fun insert(op: PendingOpEntity)

    /**
     * OperationQueue sends the first batchSize entries each round.
     */
    fun pendingOrdered(): List<PendingOpEntity>

    fun delete(opIds: List<String>)

    fun bumpAttempts(opIds: List<String>)

    fun markFailed(opId: String, reason: String)
}
