package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

/** Household payload: the list of its members. */
@Serializable
data class HouseholdResponse(
    val members: List<HouseholdMember> = emptyList(),
)
