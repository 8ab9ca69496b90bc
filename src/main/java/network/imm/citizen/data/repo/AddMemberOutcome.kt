package network.imm.citizen.data.repo

import network.imm.citizen.data.api.Beneficiary

/** Outcome of adding a household member. */
sealed interface AddMemberOutcome {
    /** Added; carries the resulting [Beneficiary]. */
    data class Added(val beneficiary: Beneficiary) : AddMemberOutcome

    /** The add-member request is queued for sync. */
    data object Queued : AddMemberOutcome

    /** The details were rejected; [field] names the offending input when known. */
    data class Rejected(val code: String, val field: String?) : AddMemberOutcome
}
