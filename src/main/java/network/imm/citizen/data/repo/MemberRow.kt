package network.imm.citizen.data.repo

import network.imm.citizen.data.api.HouseholdMember

/** A household member row: [member] plus a sync marker ([pendingSync]). */
data class MemberRow(val member: HouseholdMember, val pendingSync: Boolean)
