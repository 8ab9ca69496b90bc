package network.imm.citizen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Generic key/value store for small strings like `last_sync_ms`. */
@Entity(tableName = "kv_store")
data class KvEntity(
    @PrimaryKey val k: String,
    val v: String,
) {
    companion object {
        /**
         * v is a String, so the millisecond count is stored as text.
         */
        const val KEY_LAST_SYNC_MS = "last_sync_ms"
    }
}
