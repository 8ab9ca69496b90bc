/*
 * Sync result holding accepted and duplicate strings plus conflicts; any list missing from the
 * JSON decodes as empty.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val accepted: List<String> = emptyList(),
    val duplicates: List<String> = emptyList(),
    val conflicts: List<SyncConflictBody> = emptyList(),
)
