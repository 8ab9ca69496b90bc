package network.imm.citizen.data.sync

import kotlinx.coroutines.runBlocking
import network.imm.citizen.data.db.PendingOpDao
import network.imm.citizen.data.db.PendingOpEntity

/**
 * The [PendingOpStore] over [PendingOpDao].
 *
 * [PendingOpStore]'s calls are not suspend functions, so each DAO call is bridged with
 * [runBlocking], as [RoomConflictSink] does.
 */
class RoomPendingOpStore(private val dao: PendingOpDao) : PendingOpStore {
    override fun insert(op: PendingOpEntity) {
        runBlocking { dao.insert(op) }
    }

    override fun pendingOrdered(): List<PendingOpEntity> = runBlocking { dao.pendingOrdered() }

    override fun delete(opIds: List<String>) {
        runBlocking { dao.delete(opIds) }
    }

    override fun bumpAttempts(opIds: List<String>) {
        runBlocking { dao.bumpAttempts(opIds) }
    }

    override fun markFailed(opId: String, reason: String) {
        runBlocking { dao.markFailed(opId, reason) }
    }
}
