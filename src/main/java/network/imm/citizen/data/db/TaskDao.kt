/*
 * Room queries for task cards: insert replaces a card with the same taskId, resolve stamps
 * resolvedAtMs, and openTasks streams unresolved cards newest first, dropping any card once
 * resolved.
 */
package network.imm.citizen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: TaskCardEntity)

    @Query(
        "UPDATE tasks SET resolvedAtMs = :atMs WHERE taskId = :taskId",
    )
    suspend fun resolve(taskId: String, atMs: Long)

    @Query("SELECT * FROM tasks WHERE resolvedAtMs IS NULL ORDER BY createdAtMs DESC")
    fun openTasks(): Flow<List<TaskCardEntity>>
}
