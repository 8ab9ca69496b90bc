package network.imm.citizen.data.sync

import network.imm.citizen.data.db.TaskCardEntity

/** Where conflict/rejection [TaskCardEntity]s are written. */
fun interface ConflictSink {
    /**
     * Called synchronously from the drain, once per conflicting or terminally rejected op.
     */
    fun raise(task: TaskCardEntity)
}
