/*
 * Stores strings by key; get reads once, while watch re-emits on every table change.
 */
package network.imm.citizen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KvDao {
    /**
     * Putting an existing key overwrites its value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: KvEntity)

    /**
     * Returns null when no row has the key.
     */
    @Query("SELECT v FROM kv_store WHERE k = :key")
    suspend fun get(key: String): String?

    @Query("SELECT v FROM kv_store WHERE k = :key")
    fun watch(key: String): Flow<String?>
}
