package network.imm.citizen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One queued mutation, exactly as it will be submitted.
 */
@Entity(tableName = "pending_ops")
data class PendingOpEntity(
    @PrimaryKey val opId: String,
    /** Operation type. */
    val type: String,
    /** Operation payload as JSON. */
    val payloadJson: String,
    val createdAtMs: Long,
    val attempts: Int = 0,
    val state: String = STATE_PENDING,
    val failureReason: String? = null,
) {
    companion object {
        /**
         * These literals are repeated inside PendingOpDao's SQL. Renaming one here silently breaks
         * those queries.
         */
        const val STATE_PENDING = "PENDING"
        const val STATE_FAILED = "FAILED"
    }
}
