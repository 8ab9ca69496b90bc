/*
 * Mirrors synced household rows: replaceSynced swaps the synced set in one transaction, while rows
 * tagged with a pending op stay until deletePending removes them.
 */
package network.imm.citizen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface HouseholdDao {
    @Query("SELECT * FROM household_member ORDER BY position ASC")
    fun members(): Flow<List<HouseholdMemberEntity>>

    /**
     * Deletes every synced (pendingOpId == null) row, keeping any row that
     * still has a pending op.
     */
    @Query("DELETE FROM household_member WHERE pendingOpId IS NULL")
    suspend fun deleteSynced()

    /**
     * A new row sharing a beneficiaryId with a kept pending row replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(members: List<HouseholdMemberEntity>)

    @Query("DELETE FROM household_member WHERE pendingOpId = :opId")
    suspend fun deletePending(opId: String)

    @Transaction
    suspend fun replaceSynced(members: List<HouseholdMemberEntity>) {
        // Runs first so synced members absent from the new list disappear.
        deleteSynced()
        insertAll(members)
    }
}
