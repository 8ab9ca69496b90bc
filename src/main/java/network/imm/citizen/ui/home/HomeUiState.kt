package network.imm.citizen.ui.home

import network.imm.citizen.data.db.TaskCardEntity
import network.imm.citizen.data.repo.MemberRow

/** Everything the home screen renders, in one object. */
data class HomeUiState(
    val members: List<MemberRow> = emptyList(),
    val selectedBeneficiaryId: String? = null,
    val lastSyncMs: Long? = null,
    val pendingOps: Int = 0,
    val tasks: List<TaskCardEntity> = emptyList(),
    val refreshing: Boolean = false,
    val offline: Boolean = false,
) {
    /** The member matching [selectedBeneficiaryId], falling back to the first. */
    val selected: MemberRow?
        get() = members.firstOrNull { it.member.beneficiary.beneficiaryId == selectedBeneficiaryId }
            ?: members.firstOrNull()
}
