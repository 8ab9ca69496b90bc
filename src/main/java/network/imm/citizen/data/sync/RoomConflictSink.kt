package network.imm.citizen.data.sync

import kotlinx.coroutines.runBlocking
import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.data.db.TaskDao

/**
 * The [ConflictSink] that writes conflict/rejection cards through [TaskDao].
 *
 * [ConflictSink.raise] is not a suspend function, so the insert is bridged with [runBlocking].
 */
class RoomConflictSink(private val dao: TaskDao) : ConflictSink {
    override fun raise(task: TaskCardEntity) {
        // Blocks the caller until the insert finishes, so each card is written before drain
        // continues.
        runBlocking { dao.insert(task) }
    }
}
