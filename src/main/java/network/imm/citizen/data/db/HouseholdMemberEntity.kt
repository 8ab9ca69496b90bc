package network.imm.citizen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * position sets display order; members() sorts ascending by it.
 */
@Entity(tableName = "household_member")
data class HouseholdMemberEntity(
    @PrimaryKey val beneficiaryId: String,
    val fullName: String,
    val memberJson: String,
    val position: Int,
    /** Non-null = a pending op, not yet synced, is driving this row. */
    val pendingOpId: String? = null,
)
