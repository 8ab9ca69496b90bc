/*
 * Room queries over the pending_ops queue: rows are inserted, read oldest first while PENDING,
 * then deleted, given another attempt, or set FAILED, which removes them from the replay list and
 * the count.
 */
package network.imm.citizen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingOpDao {
    /**
     * A duplicate opId throws instead of replacing the queued row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(op: PendingOpEntity)

    /** Replay order: strictly by enqueue time. */
    @Query(
        "SELECT * FROM pending_ops WHERE state = 'PENDING' ORDER BY createdAtMs ASC",
    )
    suspend fun pendingOrdered(): List<PendingOpEntity>

    @Query("DELETE FROM pending_ops WHERE opId IN (:opIds)")
    suspend fun delete(opIds: List<String>)

    @Query(
        "UPDATE pending_ops SET attempts = attempts + 1 WHERE opId IN (:opIds)",
    )
    suspend fun bumpAttempts(opIds: List<String>)

    @Query(
        "UPDATE pending_ops SET state = 'FAILED', failureReason = :reason WHERE opId = :opId",
    )
    suspend fun markFailed(opId: String, reason: String)

    /**
     * The Flow emits a new count whenever pending_ops changes.
     */
    @Query("SELECT COUNT(*) FROM pending_ops WHERE state = 'PENDING'")
    fun pendingCount(): Flow<Int>
}
