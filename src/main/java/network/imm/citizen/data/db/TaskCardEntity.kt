package network.imm.citizen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A to-do card, such as a sync conflict or rejection; open until resolvedAtMs is set.
 */
@Entity(tableName = "tasks")
data class TaskCardEntity(
    @PrimaryKey val taskId: String,
    val kind: String,
    val severity: String,
    val relatedEventId: String? = null,
    val detail: String? = null,
    val createdAtMs: Long,
    val resolvedAtMs: Long? = null,
) {
    /**
     * Kinds are stored as plain strings. Changing a value leaves existing rows with the old one.
     */
    companion object {
        const val KIND_SYNC_CONFLICT = "SYNC_CONFLICT"
        const val KIND_SYNC_REJECTED = "SYNC_REJECTED"
    }
}
