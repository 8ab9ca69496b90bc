package network.imm.citizen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached course response, stored as raw JSON per course. */
@Entity(tableName = "course_cache")
data class CourseCacheEntity(
    @PrimaryKey val courseId: String,
    val beneficiaryId: String,
    val responseJson: String,
    val asOf: String,
    val fetchedAtMs: Long,
)
