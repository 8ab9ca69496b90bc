/*
 * Writes and observes cached course rows; the two queries return Flows that emit again whenever
 * course_cache changes.
 */
package network.imm.citizen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CourseDao {
    /**
     * REPLACE overwrites the row sharing courseId, so a refetch updates in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(course: CourseCacheEntity)

    @Query("SELECT * FROM course_cache WHERE courseId = :courseId")
    fun course(courseId: String): Flow<CourseCacheEntity?>

    @Query("SELECT * FROM course_cache WHERE beneficiaryId = :beneficiaryId")
    fun coursesFor(beneficiaryId: String): Flow<List<CourseCacheEntity>>
}
