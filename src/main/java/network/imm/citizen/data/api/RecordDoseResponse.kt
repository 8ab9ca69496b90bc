/*
 * Models the JSON reply to recording a dose.
 */
package network.imm.citizen.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only event_id is required; every other field takes its default when the JSON omits it.
 */
@Serializable
data class RecordDoseResponse(
    @SerialName("event_id") val eventId: String,
    @SerialName("provenance_tier") val provenanceTier: Int = 0,
    val replayed: Boolean = false,
    val projection: Projection? = null,
    val tasks: List<TaskSummary> = emptyList(),
)
